// Stand-in for the platform's search form: fields, a title, more criteria behind a switch, tabs, values kept in a buffer.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import jakarta.servlet.http.HttpServletRequest;

public class UIFormSearch extends UIAbstractForm {
    private MemoryBuffer buffer;
    private String searchTitle;
    private UIComponent expender;

    public UIFormSearch(UIComponent owner) {
        super(owner);
    }

    public UIFormSearch(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    public UIFormSearch setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public UIFormSearch setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
        return this;
    }

    /** More criteria: hidden until the title's switch is clicked. */
    public UIComponent getExpender() {
        if (expender == null) {
            expender = new UIComponent(this);
            expender.setCssStyle("display:none");
            expender.getId();
        }
        return expender;
    }

    /** Tabs whose chosen key the form posts in the tab field (setTabField). */
    public FormTabs addTabs(java.util.Map<String, String> items) {
        return new FormTabs(this, items);
    }

    /** A heading in the form; the fields made after it follow it. */
    public UIComponent addGroup(String title) {
        return FormGroup.add(this, title);
    }

    @Override
    public UIFormSearch setAction(String action) {
        super.setAction(action);
        return this;
    }

    @Override
    public UIFormSearch setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIFormSearch setEnctype(String enctype) {
        super.setEnctype(enctype);
        return this;
    }

    @Override
    public UIFormSearch setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIFormSearch setRecord(DataRow record) {
        super.setRecord(record);
        return this;
    }

    /**
     * Reads the posted value of every field; a field the request does not give takes the value kept in the
     * buffer. Read values are kept in the buffer for the next request. Returns the button that posted the form,
     * or null.
     */
    public ButtonField readAll() {
        HttpServletRequest request = getRequest();
        DataRow row = current();
        for (AbstractField field : getFields()) {
            String code = field.getField();
            if (code == null || code.isEmpty())
                continue;
            String value = request == null ? null : request.getParameter(code);
            if (value != null) {
                field.readValue(row, value);
                if (buffer != null)
                    buffer.setValue(code, row.getValue(code));
            } else if (buffer != null && buffer.getRecord().exists(code)) {
                row.setValue(code, buffer.getRecord().getValue(code));
            }
        }
        for (UIComponent item : getComponents()) {
            if (item instanceof FormTabs tabs) {
                String value = request == null ? null : request.getParameter(tabs.getTabField());
                if (value != null) {
                    row.setValue(tabs.getTabField(), value);
                    if (buffer != null)
                        buffer.setValue(tabs.getTabField(), value);
                } else if (buffer != null && buffer.getRecord().exists(tabs.getTabField()))
                    row.setValue(tabs.getTabField(), buffer.getRecord().getValue(tabs.getTabField()));
            }
        }
        return getSubmitButton();
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        if (searchTitle != null && !searchTitle.isEmpty()) {
            html.print("<div class=\"search-title\">");
            html.print(escape(searchTitle));
            if (expender != null && !expender.getComponents().isEmpty())
                html.print(" <a href=\"javascript:displaySwitchID('" + expender.getId() + "')\">&#9662;</a>");
            html.print("</div>");
        } else if (expender != null && !expender.getComponents().isEmpty()) {
            html.print("<div><a href=\"javascript:displaySwitchID('" + expender.getId() + "')\">&#9662;</a></div>");
        }
        super.outputChildren(html);
    }
}
