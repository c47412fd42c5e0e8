// Stand-in for the framework's form: <form method="post"> whose fields show and read back its current row.
package cn.cerc.ui.vcl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

public class UIForm extends UIComponent implements IDataRowSource {
    private DataRow current = new DataRow();
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private String action;
    private String method = "post";
    private String enctype;
    private HttpServletRequest request;
    private UIComponent buttons;

    public UIForm() {
        this(null);
    }

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    @Override
    public DataRow current() {
        return current;
    }

    public UIForm setRecord(DataRow record) {
        this.current = record;
        return this;
    }

    public DataRow getRecord() {
        return current;
    }

    public String getAction() {
        return action;
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public UIForm setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getEnctype() {
        return enctype;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getHiddens() {
        return hiddens;
    }

    /** The buttons, written at the end of the form. */
    public UIComponent getButtons() {
        if (buttons == null) {
            buttons = new UIDiv(this);
            buttons.setCssClass("buttons");
        }
        return buttons;
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIForm setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIForm setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    /** The request read by readAll: one set here, else the one of the form the page was built for. */
    public HttpServletRequest getRequest() {
        if (request != null)
            return request;
        Object origin = getOrigin();
        return origin instanceof IForm form ? form.getRequest() : null;
    }

    public UIForm setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    /** The fields below this form whose row is this form's row. */
    public List<AbstractField> getFields() {
        List<AbstractField> list = new ArrayList<>();
        collect(this, list);
        return list;
    }

    private void collect(UIComponent owner, List<AbstractField> list) {
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof AbstractField field) {
                if (field.getSource() == this)
                    list.add(field);
            } else if (!(item instanceof IDataRowSource))
                collect(item, list);
        }
    }

    /**
     * Reads the posted value of every field of this form into current() (absent ones stay as they are) and
     * returns the button that posted the form, or null. The type is Object so that subclasses can narrow it:
     * a search form returns the ButtonField, an edit form the posted "opera".
     */
    public Object readAll() {
        readFields();
        return getPressedButton();
    }

    /** Reads the posted value of every field of this form into current(); absent ones stay as they are. */
    public UIForm readFields() {
        HttpServletRequest req = getRequest();
        if (req == null)
            return this;
        for (AbstractField field : getFields())
            if (field.getField() != null && !field.getField().isEmpty())
                field.readValue(current, req.getParameter(field.getField()));
        return this;
    }

    /** The button of this form whose name was posted with its value (the pressed one), or null. */
    public ButtonField getPressedButton() {
        HttpServletRequest req = getRequest();
        if (req == null)
            return null;
        for (AbstractField field : getFields()) {
            if (field instanceof ButtonField button && button.getField() != null) {
                String[] values = req.getParameterValues(button.getField());
                if (values == null)
                    continue;
                for (String value : values)
                    if (button.getData() == null || button.getData().equals(value))
                        return button;
            }
        }
        return null;
    }

    @Override
    public void outputPropertys(HtmlWriter html) {
        getId();
        html.print(" method=\"" + escape(method) + "\"");
        if (action != null)
            html.print(" action=\"" + escape(action) + "\"");
        if (enctype != null)
            html.print(" enctype=\"" + escape(enctype) + "\"");
        super.outputPropertys(html);
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.print("<input type=\"hidden\" name=\"" + escape(item.getKey()) + "\" id=\""
                    + escape(item.getKey()) + "\" value=\"" + escape(item.getValue()) + "\">");
        for (UIComponent item : new ArrayList<>(getComponents()))
            if (item != buttons)
                item.output(html);
        if (buttons != null)
            buttons.output(html);
    }
}
