// Stand-in for the platform's workflow of a document type: check tells whether a document may take effect now.
package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataRow;

public interface WorkflowImpl {

    /** True when the document needs no (more) approval; false when its approval has been started or is pending. */
    boolean check(DataRow tranH);
}
