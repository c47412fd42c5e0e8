// Stand-in for the platform's grid column setting: a column of a grid and whether the user shows it.
package site.diteng.common.pdm.forms;

public class ColumnDefine {
    private final String code;
    private final String name;
    private final boolean visible;

    public ColumnDefine(String code, String name, boolean visible) {
        this.code = code;
        this.name = name;
        this.visible = visible;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
