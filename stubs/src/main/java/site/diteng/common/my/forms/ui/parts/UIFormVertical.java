// Stand-in for the platform's edit form: fields one under another, groups, buttons, values read from the post.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.fields.AbstractField;
import jakarta.servlet.http.HttpServletRequest;

public class UIFormVertical extends UIAbstractForm {
    private MemoryBuffer buffer;
    private UIComponent expender;

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("vertical");
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public UIFormVertical setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    /** A heading in the form; the fields made after it follow it. */
    public UIComponent addGroup(String title) {
        return FormGroup.add(this, title);
    }

    /** More fields: hidden until switched on with displaySwitchID. */
    public UIComponent getExpender() {
        if (expender == null) {
            expender = new UIComponent(this);
            expender.setCssStyle("display:none");
            expender.getId();
        }
        return expender;
    }

    /** A submit button named name among the form's buttons. */
    public UIButton getButton(String text, String name) {
        UIButton button = new UIButton(getButtons());
        button.setText(text);
        button.setName(name);
        return button;
    }

    @Override
    public UIFormVertical setAction(String action) {
        super.setAction(action);
        return this;
    }

    @Override
    public UIFormVertical setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIFormVertical setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIFormVertical setRecord(DataRow record) {
        super.setRecord(record);
        return this;
    }

    @Override
    public UIFormVertical setEnctype(String enctype) {
        super.setEnctype(enctype);
        return this;
    }

    /**
     * Reads the posted value of every field into current() (absent ones stay as they are). Returns the opera the
     * page posted (submitForm), else the name of the button that posted the form, else null.
     */
    public String readAll() {
        HttpServletRequest request = getRequest();
        if (request == null)
            return null;
        for (AbstractField field : getFields())
            if (field.getField() != null && !field.getField().isEmpty())
                field.readValue(current(), request.getParameter(field.getField()));
        String opera = request.getParameter("opera");
        if (opera != null && !opera.isEmpty())
            return opera;
        return getSubmitButton() != null ? getSubmitButton().getField() : null;
    }
}
