// Stand-in for the framework's field: a titled value bound to a field code of the row its owner supplies.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

public abstract class AbstractField extends UIComponent {
    /** Keeps the column in view when the grid scrolls sideways. */
    public enum StickyRow {
        left, right;
    }

    private String name;
    private String field;
    private int width;
    private String shortName;
    private Boolean readonly;
    private boolean required;
    private boolean autofocus;
    private boolean hidden;
    private boolean showStar;
    private String placeholder;
    private String onclick;
    private String oninput;
    private String align;
    private String pattern;
    private String dialog;
    private String title;
    private String value;
    private String htmlType = "text";
    private BiConsumer<DataRow, UIUrl> urlBuilder;
    private BiConsumer<DataRow, HtmlWriter> textBuilder;
    private DataRow record;
    private GridEditor editor;
    private StickyRow stickyRow;

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return name;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    /** Readonly as set, else as the owner that supplies the row says (grids show text, forms inputs). */
    public boolean isReadonly() {
        if (readonly != null)
            return readonly;
        IDataRowSource source = getSource();
        return source != null && source.isReadonly();
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** True only when setReadonly(true) was called (a form writes such inputs readonly). */
    protected boolean isReadonlySet() {
        return readonly != null && readonly;
    }

    public boolean isRequired() {
        return required;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isAutofocus() {
        return autofocus;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isShowStar() {
        return showStar;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public String getPattern() {
        return pattern;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public String getDialog() {
        return dialog;
    }

    public AbstractField setDialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    public AbstractField setDialog(String dialog, String... params) {
        this.dialog = params.length == 0 ? dialog : dialog + "," + String.join(",", params);
        return this;
    }

    /** A fixed value: the link text of an opera field, or the value shown when the row has none. */
    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getHtmType() {
        return htmlType;
    }

    /** The input type (text, number, radio ...); a radio posts the field's fixed value. */
    public AbstractField setHtmType(String htmType) {
        this.htmlType = htmType;
        return this;
    }

    /** The cell editor settings (script on change, fields it edits). */
    public GridEditor getEditor() {
        if (editor == null)
            editor = new GridEditor();
        return editor;
    }

    public StickyRow getStickyRow() {
        return stickyRow;
    }

    public AbstractField setStickyRow(StickyRow stickyRow) {
        this.stickyRow = stickyRow;
        return this;
    }

    /** Makes the field's text a link; the callback fills the url from the record. */
    public AbstractField createUrl(BiConsumer<DataRow, UIUrl> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    public BiConsumer<DataRow, UIUrl> getUrlBuilder() {
        return urlBuilder;
    }

    /** Replaces the field's cell with what the callback writes for the record. */
    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        this.textBuilder = textBuilder;
        return this;
    }

    public BiConsumer<DataRow, HtmlWriter> getTextBuilder() {
        return textBuilder;
    }

    /** The owner up the chain that supplies the row. */
    public IDataRowSource getSource() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof IDataRowSource source)
                return source;
            item = item.getOwner();
        }
        return null;
    }

    /** The row this field shows: one set with setRecord, else the source's current row. */
    public DataRow current() {
        if (record != null)
            return record;
        IDataRowSource source = getSource();
        return source == null ? null : source.current();
    }

    public AbstractField setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    /** The raw value of the field in a row, as text ("" when absent). */
    public String getString(DataRow row) {
        if (row == null || field == null || !row.exists(field))
            return value == null ? "" : value;
        Object data = row.getValue(field);
        return data == null ? "" : row.getString(field);
    }

    /** The value as it is shown (fields that format override this). */
    public String getText(DataRow row) {
        return getString(row);
    }

    public String getText() {
        return getText(current());
    }

    /** The value of the field in the current row (e.g. the form's row after readAll). */
    public String getString() {
        return getString(current());
    }

    public int getInt(int def) {
        String text = getString();
        try {
            return text.isEmpty() ? def : (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Reads the posted value of this field into the row (absent parameters leave the row as it is). */
    public void readValue(DataRow row, String param) {
        if (param != null && field != null)
            row.setValue(field, param);
    }

    /** Writes the cell content for a row: the createText output, a link, the text or an input. */
    public void outputCell(HtmlWriter html, DataRow row) {
        if (textBuilder != null) {
            textBuilder.accept(row, html);
            return;
        }
        if (isReadonly())
            outputText(html, row);
        else
            outputInput(html, row, false);
    }

    /** Writes the shown text, as a link when createUrl was given. */
    public void outputText(HtmlWriter html, DataRow row) {
        String text = escape(getText(row));
        if (urlBuilder != null) {
            UIUrl url = new UIUrl();
            urlBuilder.accept(row, url);
            if (url.getText() != null && text.isEmpty())
                text = url.getText();
            if (url.getSite() == null)
                html.print(text);
            else
                html.print(url.setText(text).toString());
        } else if (onclick != null)
            html.print("<span onclick=\"" + escape(onclick) + "\">" + text + "</span>");
        else
            html.print(text);
    }

    /** Writes the input of the field (named by the field code) holding the row's value. */
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        html.print("<input type=\"" + (hidden ? "hidden" : htmlType) + "\"");
        if (withId && !"radio".equals(htmlType))
            html.print(" id=\"" + escape(field) + "\"");
        if ("radio".equals(htmlType) && !hidden) {
            String current = row != null && row.exists(field) ? row.getString(field) : "";
            html.print(" name=\"" + escape(field) + "\" value=\"" + escape(value) + "\"");
            if (value != null && value.equals(current))
                html.print(" checked");
        } else
            html.print(" name=\"" + escape(field) + "\" value=\"" + escape(getString(row)) + "\"");
        if (editor != null && editor.getOnUpdate() != null)
            html.print(" onchange=\"" + escape(editor.getOnUpdate()) + "\"");
        outputInputAttributes(html);
        html.print(">");
    }

    protected void outputInputAttributes(HtmlWriter html) {
        if (isReadonlySet())
            html.print(" readonly");
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        if (placeholder != null)
            html.print(" placeholder=\"" + escape(placeholder) + "\"");
        if (pattern != null)
            html.print(" pattern=\"" + escape(pattern) + "\"");
        if (onclick != null)
            html.print(" onclick=\"" + escape(onclick) + "\"");
        if (oninput != null)
            html.print(" oninput=\"" + escape(oninput) + "\"");
        if (dialog != null)
            html.print(" data-dialog=\"" + escape(dialog) + "\"");
        if (editor != null && !editor.getDataField().isEmpty())
            html.print(" data-field=\"" + escape(String.join(",", editor.getDataField())) + "\"");
    }

    /** Standing alone (in a form): a line with the title and the input, or the text when readonly. */
    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        DataRow row = current();
        if (hidden) {
            outputInput(html, row, true);
            return;
        }
        html.print("<div class=\"field\"");
        if (getCssClass() != null)
            html.print(" data-class=\"" + escape(getCssClass()) + "\"");
        html.print(">");
        html.print("<label for=\"" + escape(field) + "\">" + name);
        if (showStar)
            html.print("<font color=\"red\">*</font>");
        html.print("</label>");
        if (textBuilder != null)
            textBuilder.accept(row, html);
        else if (readonly != null && readonly && urlBuilder != null)
            outputText(html, row);
        else
            outputInput(html, row, true);
        html.print("</div>");
    }
}
