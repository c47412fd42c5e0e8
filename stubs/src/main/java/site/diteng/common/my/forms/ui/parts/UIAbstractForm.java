// Stand-in for the platform's base of its forms: <form method="post"> whose fields show and read back its current row.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIDiv;
import jakarta.servlet.http.HttpServletRequest;

public abstract class UIAbstractForm extends UIComponent implements IDataRowSource {
    private DataRow current = new DataRow();
    private DataSet dataSet;
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private String action;
    private String enctype;
    private UIComponent buttons;

    public UIAbstractForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    @Override
    public DataRow current() {
        return dataSet != null && dataSet.current() != null ? dataSet.current() : current;
    }

    /** The rows of the form, made on first use with the current row's values; its current row is then the one shown. */
    @Override
    public DataSet dataSet() {
        if (dataSet == null) {
            dataSet = new DataSet();
            dataSet.append().current().copyValues(current);
        }
        return dataSet;
    }

    /** The row the fields show and read into. */
    public DataRow dataRow() {
        return current();
    }

    public UIAbstractForm setRecord(DataRow record) {
        this.current = record;
        this.dataSet = null;
        return this;
    }

    public DataRow getRecord() {
        return current();
    }

    public String getAction() {
        return action;
    }

    public UIAbstractForm setAction(String action) {
        this.action = action;
        return this;
    }

    public String getEnctype() {
        return enctype;
    }

    public UIAbstractForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIAbstractForm addHidden(String name, String value) {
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

    public HttpServletRequest getRequest() {
        Object origin = getOrigin();
        return origin instanceof IForm form ? form.getRequest() : null;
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

    /** The button among the buttons whose name the request posts (with its value when it has one), or null. */
    public ButtonField getSubmitButton() {
        HttpServletRequest request = getRequest();
        if (request == null || buttons == null)
            return null;
        for (UIComponent item : buttons.getComponents()) {
            if (item instanceof ButtonField button && button.getField() != null) {
                String value = request.getParameter(button.getField());
                if (value != null && (button.getData() == null || button.getData().equals(value)))
                    return button;
            }
        }
        return null;
    }

    @Override
    public void outputPropertys(HtmlWriter html) {
        getId();
        html.print(" method=\"post\"");
        if (action != null)
            html.print(" action=\"" + escape(action) + "\"");
        if (enctype != null)
            html.print(" enctype=\"" + escape(enctype) + "\"");
        super.outputPropertys(html);
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.print("<input type=\"hidden\" name=\"" + escape(item.getKey()) + "\" id=\"" + escape(item.getKey())
                    + "\" value=\"" + escape(item.getValue()) + "\">");
        for (UIComponent item : new ArrayList<>(getComponents()))
            if (item != buttons)
                item.output(html);
        if (buttons != null)
            buttons.output(html);
    }
}
