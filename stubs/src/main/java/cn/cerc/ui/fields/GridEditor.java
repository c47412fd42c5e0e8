// Stand-in for the framework's cell editor settings: the script run when an edited cell changes.
package cn.cerc.ui.fields;

public class GridEditor {
    private String onUpdate;
    private final java.util.List<String> dataField = new java.util.ArrayList<>();

    /** Further fields of the row the editor works on (written as data-field). */
    public java.util.List<String> getDataField() {
        return dataField;
    }

    public String getOnUpdate() {
        return onUpdate;
    }

    public GridEditor setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }
}
