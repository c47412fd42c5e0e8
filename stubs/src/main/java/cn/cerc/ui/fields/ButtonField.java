// Stand-in for the framework's button field: a submit <button name=field value=value>.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field, 0);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /** The value the button posts under its field code. */
    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    /** The class the button takes on phones. */
    public ButtonField setCSSClass_phone(String cssClass) {
        setCssProperty("data-phone-class", cssClass);
        return this;
    }

    public String getType() {
        return type;
    }

    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public ButtonField setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public ButtonField setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ButtonField setOnclick(String onclick) {
        super.setOnclick(onclick);
        return this;
    }

    @Override
    public void readValue(DataRow row, String param) {
        // a button posts which one was pressed; it is not a value of the row
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        output(html);
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<button type=\"" + escape(type) + "\"");
        if (hasId())
            html.print(" id=\"" + escape(getId()) + "\"");
        // with no field code the id names the posted value (e.g. exportTemplate=true)
        String postName = getField() != null ? getField() : hasId() ? getId() : null;
        if (postName != null)
            html.print(" name=\"" + escape(postName) + "\"");
        if (data != null)
            html.print(" value=\"" + escape(data) + "\"");
        if (getCssClass() != null)
            html.print(" class=\"" + escape(getCssClass()) + "\"");
        if (getCssProperty("data-phone-class") != null)
            html.print(" data-phone-class=\"" + escape(getCssProperty("data-phone-class")) + "\"");
        if (getOnclick() != null)
            html.print(" onclick=\"" + escape(getOnclick()) + "\"");
        html.print(">" + escape(getName()) + "</button>");
    }
}
