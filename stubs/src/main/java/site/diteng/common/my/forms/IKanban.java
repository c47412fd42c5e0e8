// Stand-in for the platform's kanban mark: a form that can be shown as a full-screen board, under this name.
package site.diteng.common.my.forms;

public interface IKanban {

    String getKanbanName();
}
