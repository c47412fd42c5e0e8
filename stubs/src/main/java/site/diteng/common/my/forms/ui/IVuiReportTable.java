// Stand-in for the platform's card kind IVuiReportTable: a data card service whose rows are shown as a table.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportTable extends IVuiReport {
}
