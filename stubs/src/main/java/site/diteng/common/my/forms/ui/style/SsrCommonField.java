// Stand-in for the platform's common phone-block fields: text made from the row (document links, users, names and specs).
package site.diteng.common.my.forms.ui.style;

import java.util.function.Function;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.ssr.core.VuiField;

public class SsrCommonField extends VuiField<SsrCommonField> {
    private Function<DataRow, String> text;
    private Function<DataRow, String> link;
    private Supplier<String> html;
    private boolean hideEmpty;
    private String descField = "Desc_";
    private String specField = "Spec_";

    public SsrCommonField(String title, String field) {
        super(Kind.string, title, field);
    }

    /** The shown text, made from the record. */
    public SsrCommonField text(Function<DataRow, String> text) {
        this.text = text;
        return this;
    }

    /** The link of the text, made from the record. */
    public SsrCommonField link(Function<DataRow, String> link) {
        this.link = link;
        return this;
    }

    /** HTML written as it is in place of the text. */
    public SsrCommonField html(Supplier<String> html) {
        this.html = html;
        return this;
    }

    /** Nothing is shown for a record whose text is empty. */
    public SsrCommonField hideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
        return this;
    }

    public String descField() {
        return descField;
    }

    public SsrCommonField descField(String descField) {
        this.descField = descField;
        return this;
    }

    public String specField() {
        return specField;
    }

    public SsrCommonField specField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    public String text(IDataRowSource source) {
        if (text == null)
            return super.text(source);
        DataRow row = current(source);
        return row == null ? "" : text.apply(row);
    }

    @Override
    protected String linkText(IDataRowSource source) {
        if (html != null) {
            String value = html.get();
            return value == null ? "" : value;
        }
        if (link == null)
            return super.linkText(source);
        DataRow row = current(source);
        String value = esc(text(source));
        String href = row == null ? null : link.apply(row);
        if (href == null || href.isEmpty())
            return value;
        return "<a href=\"" + esc(href) + "\">" + value + "</a>";
    }

    @Override
    protected String blockItem(IDataRowSource source) {
        if (hideEmpty && text(source).isEmpty())
            return "";
        return super.blockItem(source);
    }
}
