// Stand-in for the platform's card kind IVuiReportGroup: a data card service whose rows are shown as a group of values.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportGroup extends IVuiReport {
}
