// Stand-in for the framework's style fields: a titled field that writes itself as a grid column, a form input or a phone block item.
package cn.cerc.ui.ssr.core;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.editor.ISsrBoard;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.ISupportGrid;
import cn.cerc.ui.ssr.grid.VuiGrid;

@SuppressWarnings("unchecked")
public abstract class VuiField<T extends VuiField<T>> extends VuiControl implements ISupportGrid {
    /** What the field shows: the text of a field, a number, a check box, a row number, a link ... */
    public enum Kind {
        string, number, bool, date, datetime, dateRange, codeName, it, opera, checkboxIt, searchText, tabs, submit,
        hidden, custom
    }

    private final SsrBlock block = new SsrBlock();
    private Kind kind;
    private String title;
    private String field;
    private String field2;
    private int width;
    private AlginEnum align;
    private Supplier<String> url;
    private String target;
    private Supplier<String> value;
    private String linkText;
    private boolean hideTitle;
    private boolean readonly;
    private boolean required;
    private boolean autofocus;
    private boolean row;
    private String placeholder;
    private String pattern;
    private String dialog;
    private String maxRecord;
    private String trueText = "是";
    private String falseText = "否";
    private DatetimeKindEnum datetimeKind;

    protected VuiField(Kind kind, String title, String field) {
        this.kind = kind;
        this.title = title;
        this.field = field;
    }

    protected T self() {
        return (T) this;
    }

    public Kind kind() {
        return kind;
    }

    public T kind(Kind kind) {
        this.kind = kind;
        return self();
    }

    @Override
    public SsrBlock block() {
        return block;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public T title(String title) {
        this.title = title;
        return self();
    }

    @Override
    public String field() {
        return field;
    }

    /** The field code; "code,name" for a code/name field. */
    @Override
    public T field(String field) {
        this.field = field;
        return self();
    }

    public String field2() {
        return field2;
    }

    public T field2(String field2) {
        this.field2 = field2;
        return self();
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public T width(int width) {
        this.width = width;
        return self();
    }

    public T align(AlginEnum align) {
        this.align = align;
        return self();
    }

    public T url(Supplier<String> url) {
        this.url = url;
        return self();
    }

    public T url(String target, Supplier<String> url) {
        this.target = target;
        this.url = url;
        return self();
    }

    /** A fixed link target. */
    public T href(String href) {
        this.url = () -> href;
        return self();
    }

    /** The text of the link (opera). */
    public T text(String text) {
        this.linkText = text;
        return self();
    }

    /** Text computed for the current record instead of the field's value. */
    public T value(Supplier<String> value) {
        this.value = value;
        return self();
    }

    public T hideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return self();
    }

    public T hideTitle() {
        return hideTitle(true);
    }

    /** Takes a whole line in a phone block. */
    public T row() {
        this.row = true;
        return self();
    }

    public T readonly(boolean readonly) {
        this.readonly = readonly;
        return self();
    }

    public T required(boolean required) {
        this.required = required;
        return self();
    }

    public T autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return self();
    }

    public T placeholder(String placeholder) {
        this.placeholder = placeholder;
        return self();
    }

    public T pattern(String pattern) {
        this.pattern = pattern;
        return self();
    }

    public T dialog(String... dialog) {
        this.dialog = String.join(",", dialog);
        return self();
    }

    public String dialog() {
        String value = block.option("_dialog");
        return value != null ? value : dialog;
    }

    /** The field holding how many records a search loads. */
    public T maxRecord(String maxRecord) {
        this.maxRecord = maxRecord;
        return self();
    }

    public T trueText(String trueText) {
        this.trueText = trueText;
        return self();
    }

    public T falseText(String falseText) {
        this.falseText = falseText;
        return self();
    }

    public T setKind(DatetimeKindEnum datetimeKind) {
        this.datetimeKind = datetimeKind;
        return self();
    }

    public T toMap(String key, String text) {
        block.toMap(key, text);
        return self();
    }

    public T toMap(Map<String, String> items) {
        block.toMap(items);
        return self();
    }

    /** Enum constants: the ordinal is the key. */
    public T toList(Enum<?>[] items) {
        for (Enum<?> item : items)
            block.toMap(String.valueOf(item.ordinal()), item.toString());
        return self();
    }

    /** Texts whose keys are their positions. */
    public T toList(String... items) {
        for (int i = 0; i < items.length; i++)
            block.toMap(String.valueOf(i), items[i]);
        return self();
    }

    public T toList(List<String> items) {
        for (int i = 0; i < items.size(); i++)
            block.toMap(String.valueOf(i), items.get(i));
        return self();
    }

    /** The field codes this field reads and writes. */
    public String[] fields() {
        if (field == null || field.isEmpty())
            return new String[0];
        if (kind == Kind.dateRange && field2 != null)
            return new String[] { field, field2 };
        if (kind == Kind.codeName)
            return new String[] { codeField(), nameField() };
        if (kind == Kind.searchText && maxRecord != null)
            return new String[] { field, maxRecord };
        return field.split(",");
    }

    public String codeField() {
        return field == null ? "" : field.split(",")[0];
    }

    public String nameField() {
        if (field != null && field.contains(","))
            return field.split(",")[1];
        return codeField() + "_name";
    }

    @Override
    public SsrBlock request(ISsrBoard owner) {
        IDataRowSource source = owner instanceof IDataRowSource item ? item : null;
        block.dataSource(source);
        if (owner instanceof VuiGrid) {
            String id = title != null && !title.isEmpty() ? title : field;
            owner.addBlock("head." + id, new SsrBlock().renderer(this::gridHead));
            owner.addBlock("body." + id, block.renderer(() -> gridCell(source)));
        } else if (owner instanceof VuiForm) {
            block.renderer(() -> formItem(source));
            owner.addBlock(field == null ? title : field, block);
        } else {
            block.renderer(() -> blockItem(source));
            owner.addBlock(field == null ? title : field, block);
        }
        return block;
    }

    protected DataRow current(IDataRowSource source) {
        return source == null ? null : source.current();
    }

    protected int recNo(IDataRowSource source) {
        DataSet dataSet = source == null ? null : source.dataSet();
        return dataSet == null ? 0 : dataSet.recNo();
    }

    /** The raw value of a field of the row, as text (enum values by ordinal). */
    protected static String raw(DataRow row, String code) {
        if (row == null || code == null || !row.exists(code))
            return "";
        Object data = row.getValue(code);
        if (data == null)
            return "";
        if (data instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        return row.getString(code);
    }

    /** The shown text of the field for the current row. */
    public String text(IDataRowSource source) {
        if (value != null)
            return value.get();
        DataRow row = current(source);
        switch (kind) {
        case it:
            return String.valueOf(recNo(source));
        case opera:
            return linkText != null ? linkText : "内容";
        case bool: {
            String key = raw(row, field);
            return "true".equals(key) || "1".equals(key) ? trueText : falseText;
        }
        case dateRange:
            return raw(row, field) + " ~ " + raw(row, field2);
        case codeName: {
            String name = raw(row, nameField());
            return name.isEmpty() ? raw(row, codeField()) : name;
        }
        default:
        }
        String key = raw(row, field);
        Map<String, String> items = block.map();
        if (!items.isEmpty() && items.containsKey(key))
            return items.get(key);
        if (kind == Kind.number && !key.isEmpty()) {
            try {
                return new BigDecimal(key).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return key;
            }
        }
        if (kind == Kind.date && key.length() > 10 && key.charAt(4) == '-')
            return key.substring(0, 10);
        return key;
    }

    /** The text, as a link when url was given. */
    protected String linkText(IDataRowSource source) {
        String text = escape(text(source));
        if (kind == Kind.checkboxIt)
            return "<input type=\"checkbox\" name=\"" + escape(field) + "\" value=\""
                    + escape(value != null ? value.get() : raw(current(source), field2 != null ? field2 : field)) + "\">";
        Supplier<String> url = this.url != null ? this.url : block.callback("url");
        if (url == null)
            return text;
        String href = url.get();
        if (href == null || href.isEmpty())
            return text;
        return "<a href=\"" + escape(href) + "\"" + (target != null ? " target=\"" + escape(target) + "\"" : "")
                + ">" + text + "</a>";
    }

    protected String gridHead() {
        if (block.display() == 0)
            return "";
        return "<th" + (width > 0 ? " style=\"width:" + width + "em\"" : "") + ">" + escape(title) + "</th>";
    }

    protected String gridCell(IDataRowSource source) {
        if (block.display() == 0)
            return "";
        String style = align != null ? " style=\"text-align:" + align.name() + "\"" : "";
        return "<td" + style + ">" + linkText(source) + "</td>";
    }

    /** A phone block item: title and text (a whole line when row() or a row style). */
    protected String blockItem(IDataRowSource source) {
        if (block.display() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        String tag = row ? "div" : "span";
        sb.append("<").append(tag).append(" class=\"vui-item\">");
        if (!hideTitle && title != null && !title.isEmpty() && kind != Kind.it && kind != Kind.opera
                && kind != Kind.checkboxIt)
            sb.append("<span class=\"title\">").append(escape(title)).append("：</span>");
        sb.append(linkText(source));
        sb.append("</").append(tag).append(">");
        return sb.toString();
    }

    /** A form line: the title and the input(s) holding the row's values. */
    protected String formItem(IDataRowSource source) {
        if (block.display() == 0)
            return "<div style=\"display:none\">" + formInput(source) + "</div>";
        return formInput(source);
    }

    private String formInput(IDataRowSource source) {
        DataRow row = current(source);
        StringBuilder sb = new StringBuilder();
        switch (kind) {
        case hidden:
            return input("hidden", field, raw(row, field));
        case submit:
            return "<div class=\"vui-item\"><button type=\"submit\" name=\"submit\" value=\"submit\">"
                    + escape(title == null ? "查询" : title) + "</button></div>";
        case tabs: {
            sb.append("<div class=\"vui-tabs\">").append(input("hidden", field, raw(row, field)));
            String current = raw(row, field);
            for (Map.Entry<String, String> item : block.map().entrySet()) {
                sb.append("<button type=\"submit\" name=\"submit\" value=\"tabs\"")
                        .append(item.getKey().equals(current) ? " class=\"active\"" : "")
                        .append(" onclick=\"this.form.elements['").append(escape(field)).append("'].value='")
                        .append(escape(item.getKey())).append("'\">").append(escape(item.getValue()))
                        .append("</button>");
            }
            return sb.append("</div>").toString();
        }
        default:
        }
        sb.append("<div class=\"vui-item\">");
        if (title != null && !title.isEmpty() && kind != Kind.searchText) {
            sb.append("<label for=\"").append(escape(codeField())).append("\">").append(escape(title));
            if (required)
                sb.append("<font color=\"red\">*</font>");
            sb.append("</label>");
        }
        switch (kind) {
        case bool: {
            String key = raw(row, field);
            sb.append("<input type=\"checkbox\" id=\"").append(escape(field)).append("\" name=\"")
                    .append(escape(field)).append("\" value=\"true\"")
                    .append("true".equals(key) || "1".equals(key) ? " checked" : "")
                    .append(readonly ? " onclick=\"return false\"" : "").append(">")
                    .append(input("hidden", field, "false"));
            break;
        }
        case dateRange:
            sb.append(input(htmlType(), field, raw(row, field))).append(" ~ ")
                    .append(input(htmlType(), field2, raw(row, field2)));
            break;
        case codeName:
            sb.append(input("text", codeField(), raw(row, codeField())));
            sb.append("<input type=\"text\" name=\"").append(escape(nameField())).append("\" value=\"")
                    .append(escape(raw(row, nameField()))).append("\" readonly>");
            break;
        case searchText:
            sb.append(input("text", field, raw(row, field)));
            if (maxRecord != null)
                sb.append(" <input type=\"number\" name=\"").append(escape(maxRecord)).append("\" value=\"")
                        .append(escape(raw(row, maxRecord))).append("\" style=\"width:6em\">");
            sb.append(" <button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
            break;
        default:
            if (!block.map().isEmpty()) {
                String key = raw(row, field);
                sb.append("<select id=\"").append(escape(field)).append("\" name=\"").append(escape(field))
                        .append("\"").append(readonly ? " disabled" : "").append(required ? " required" : "")
                        .append(">");
                for (Map.Entry<String, String> item : block.map().entrySet())
                    sb.append("<option value=\"").append(escape(item.getKey())).append("\"")
                            .append(item.getKey().equals(key) ? " selected" : "").append(">")
                            .append(escape(item.getValue())).append("</option>");
                sb.append("</select>");
                if (readonly)
                    sb.append(input("hidden", field, key));
            } else
                sb.append(input(htmlType(), field, text(source)));
        }
        String dialogName = dialog();
        if (dialogName != null && !dialogName.isEmpty())
            sb.append("<span class=\"dialog\" data-dialog=\"").append(escape(dialogName)).append("\"></span>");
        sb.append("</div>");
        return sb.toString();
    }

    private String htmlType() {
        if (kind == Kind.date || kind == Kind.dateRange) {
            if (datetimeKind == DatetimeKindEnum.YearMonth)
                return "text";
            return pattern == null ? "date" : "text";
        }
        return "text";
    }

    protected String input(String type, String name, String text) {
        StringBuilder sb = new StringBuilder("<input type=\"").append(type).append("\" id=\"").append(escape(name))
                .append("\" name=\"").append(escape(name)).append("\" value=\"").append(escape(text)).append("\"");
        if (!"hidden".equals(type)) {
            if (readonly)
                sb.append(" readonly");
            if (required)
                sb.append(" required");
            if (autofocus)
                sb.append(" autofocus");
            if (placeholder != null)
                sb.append(" placeholder=\"").append(escape(placeholder)).append("\"");
            if (pattern != null)
                sb.append(" pattern=\"").append(escape(pattern)).append("\"");
        }
        return sb.append(">").toString();
    }

    /** Reads the posted values of this field's codes into the row (absent ones stay). */
    public void readValues(DataRow row, java.util.function.Function<String, String> params) {
        for (String code : fields()) {
            String param = params.apply(code);
            if (param == null)
                continue;
            if (kind == Kind.bool && code.equals(field))
                row.setValue(code, "true".equals(param));
            else
                row.setValue(code, param);
        }
    }

    protected static Map<String, String> newMap() {
        return new LinkedHashMap<>();
    }

    @Override
    public void output(cn.cerc.db.core.HtmlWriter html) {
        // written by the board it was given to
    }

    protected static String esc(Object value) {
        return UIComponent.escape(value);
    }
}
