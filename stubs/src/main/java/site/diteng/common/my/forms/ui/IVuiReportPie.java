// Stand-in for the platform's card kind IVuiReportPie: a data card service whose rows are shown as a pie chart.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportPie extends IVuiReport {
}
