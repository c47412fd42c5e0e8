// Stand-in for the platform's warehouse list item: a warehouse code with its display name, and whether it is the chosen one.
package site.diteng.common.stock.other;

public class CWCode_Recoder {
    private final String code;
    private final String name;
    private boolean selected;

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
