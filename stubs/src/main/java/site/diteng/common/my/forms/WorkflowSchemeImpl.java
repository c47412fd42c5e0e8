// Stand-in for the platform's workflow scheme: a way a document's approval may be routed, offered by a flow.
package site.diteng.common.my.forms;

public interface WorkflowSchemeImpl {
}
