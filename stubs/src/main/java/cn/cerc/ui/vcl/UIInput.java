// Stand-in for the framework's input: <input> with type, name, value and the usual attributes.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_HIDDEN = "hidden";
    public static final String TYPE_CHECKBOX = "checkbox";
    private String caption;

    public UIInput() {
        this(null);
    }

    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setCssProperty("type", "text");
    }

    public UIInput setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public String getName() {
        Object name = getCssProperty("name");
        return name == null ? null : name.toString();
    }

    public UIInput setValue(String value) {
        setCssProperty("value", value == null ? "" : value);
        return this;
    }

    public String getValue() {
        Object value = getCssProperty("value");
        return value == null ? null : value.toString();
    }

    public UIInput setInputType(String inputType) {
        setCssProperty("type", inputType);
        return this;
    }

    public String getInputType() {
        return String.valueOf(getCssProperty("type"));
    }

    public UIInput setHidden(boolean hidden) {
        if (hidden)
            setCssProperty("type", "hidden");
        return this;
    }

    public UIInput setReadonly(boolean readonly) {
        setCssProperty("readonly", readonly);
        return this;
    }

    public UIInput setRequired(boolean required) {
        setCssProperty("required", required);
        return this;
    }

    public UIInput setAutofocus(boolean autofocus) {
        setCssProperty("autofocus", autofocus);
        return this;
    }

    public UIInput setChecked(boolean checked) {
        setCssProperty("checked", checked);
        return this;
    }

    public UIInput setPlaceholder(String placeholder) {
        setCssProperty("placeholder", placeholder);
        return this;
    }

    public UIInput setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UIInput setOnchange(String onchange) {
        setCssProperty("onchange", onchange);
        return this;
    }

    public UIInput setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIInput setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIInput setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIInput setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        if (caption != null)
            html.print("<label for=\"" + escape(getId()) + "\">" + caption + "</label>");
        html.print("<input");
        outputPropertys(html);
        html.print(">");
    }
}
