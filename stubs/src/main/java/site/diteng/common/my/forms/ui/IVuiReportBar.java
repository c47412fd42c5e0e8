// Stand-in for the platform's card kind IVuiReportBar: a data card service whose rows are shown as a bar chart.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportBar extends IVuiReport {
}
