// Stand-in for the platform's page footer: the page's buttons (links or script calls) and an operation area.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.ext.UIBottom;

public class UIFooter extends UIComponent {
    private final UIComponent operation;
    private final List<UIComponent> buttons = new ArrayList<>();
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
        setCssClass("page-footer");
        operation = new UIComponent(this);
        operation.setRootLabel("span");
        operation.setCssClass("operation");
    }

    /** Where the page puts its own inputs beside the buttons. */
    public UIComponent getOperation() {
        return operation;
    }

    public List<UIComponent> getButtons() {
        return buttons;
    }

    /** A button that opens the url (a form relative to /forms/ or a javascript: call). */
    public UIBottom addButton(String caption, String url) {
        return addButton().setCaption(caption).setUrl(url);
    }

    /** A button whose caption and url the caller sets. */
    public UIBottom addButton() {
        UIBottom button = new UIBottom(this);
        buttons.add(button);
        return button;
    }

    /** Shows a check box that checks or clears all the check boxes of that name. */
    public UIFooter setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
        return this;
    }

    public String getCheckAllTargetId() {
        return checkAllTargetId;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        if (buttons.isEmpty() && checkAllTargetId == null && operation.getComponents().isEmpty()
                && getComponents().size() == 1)
            return;
        beginOutput(html);
        if (checkAllTargetId != null) {
            html.print("<label><input type=\"checkbox\" onclick=\"checkAllBox(this, '");
            html.print(escape(checkAllTargetId));
            html.print("')\">全选</label>");
        }
        outputChildren(html);
        endOutput(html);
    }
}
