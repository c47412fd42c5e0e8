// Stand-in for the platform's workflow record: one approval step of a document (table s_workflow_h) and its states.
package site.diteng.common.my.entity;

public class WorkflowHeadEntity {
    public static final String TABLE = "s_workflow_h";

    /** Status_ of a step: waiting for its user, agreed, refused. */
    public enum WorkFlowStatusEnum {
        待签核,
        已同意,
        已拒签;
    }
}
