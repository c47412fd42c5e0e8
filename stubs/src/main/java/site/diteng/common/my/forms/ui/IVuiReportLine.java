// Stand-in for the platform's card kind IVuiReportLine: a data card service whose rows are shown as a line chart.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportLine extends IVuiReport {
}
