// Stand-in for the platform's search button of a search form: a field (and a record limit) followed by the search button.
package site.diteng.common.my.forms.ui.style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.VuiField;
import cn.cerc.ui.ssr.editor.ISsrBoard;

public class SsrSearchButtonField extends VuiField<SsrSearchButtonField> {
    private final VuiField<?> inner;
    private final String tabsField;
    private final String searchField;
    private final String maxRecordField;

    /**
     * inner: a field written before (null for none); tabsField: tabs (null for none); searchField: a search
     * text after the tabs (null for none).
     */
    public SsrSearchButtonField(VuiField<?> inner, String tabsField, String searchField, String maxRecordField) {
        super(Kind.custom, "", tabsField != null ? tabsField : inner != null ? inner.field() : searchField);
        this.inner = inner;
        this.tabsField = tabsField;
        this.searchField = searchField;
        this.maxRecordField = maxRecordField;
    }

    @Override
    public SsrBlock request(ISsrBoard owner) {
        if (inner == null)
            return super.request(owner);
        // both blocks are named after the inner field: the inner one keeps that name, the button comes after it
        SsrBlock innerBlock = inner.request(owner);
        SsrBlock block = super.request(owner);
        owner.addBlock(inner.field(), innerBlock);
        owner.addBlock(inner.field() + ".search", block);
        return block;
    }

    @Override
    public String[] fields() {
        List<String> list = new ArrayList<>();
        if (tabsField != null)
            list.add(tabsField);
        if (searchField != null)
            list.add(searchField);
        if (inner != null)
            list.addAll(Arrays.asList(inner.fields()));
        if (maxRecordField != null)
            list.add(maxRecordField);
        return list.toArray(new String[0]);
    }

    @Override
    public void readValues(DataRow row, Function<String, String> params) {
        if (inner != null)
            inner.readValues(row, params);
        for (String code : new String[] { tabsField, searchField, maxRecordField }) {
            if (code == null)
                continue;
            String value = params.apply(code);
            if (value != null)
                row.setValue(code, value);
        }
    }

    @Override
    protected String formItem(IDataRowSource source) {
        DataRow row = current(source);
        StringBuilder sb = new StringBuilder("<div class=\"vui-item\">");
        if (tabsField != null) {
            String current = raw(row, tabsField);
            sb.append(input("hidden", tabsField, current));
            for (Map.Entry<String, String> item : block().map().entrySet())
                sb.append("<button type=\"submit\" name=\"submit\" value=\"tabs\"")
                        .append(item.getKey().equals(current) ? " class=\"active\" style=\"font-weight:bold\"" : "")
                        .append(" onclick=\"this.form.elements['").append(esc(tabsField)).append("'].value='")
                        .append(esc(item.getKey())).append("'\">").append(esc(item.getValue())).append("</button>");
        }
        if (searchField != null)
            sb.append(" ").append(input("text", searchField, raw(row, searchField)));
        if (maxRecordField != null)
            sb.append(" <label>载入笔数</label><input type=\"number\" name=\"").append(esc(maxRecordField))
                    .append("\" value=\"").append(esc(raw(row, maxRecordField))).append("\" style=\"width:6em\">");
        sb.append(" <button type=\"submit\" name=\"submit\" value=\"search\">查询</button></div>");
        return sb.toString();
    }
}
