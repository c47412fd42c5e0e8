// Stand-in for the platform's common style of phone blocks: document numbers, users, names and specs, custom HTML.
package site.diteng.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;

public class SsrChunkStyleCommon extends SsrBlockStyleDefault {

    /** Name and spec of the part: the record's Desc_ and Spec_ (see descField/specField), else its field. */
    public SsrCommonField getDescSpecField(DataSet dataSet, String field) {
        return getDescSpecField(dataSet, "品名规格", field, field);
    }

    public SsrCommonField getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        SsrCommonField item = new SsrCommonField(title, field);
        return item.text(row -> {
            String desc = row.getString(item.descField());
            String spec = row.getString(item.specField());
            if (desc.isEmpty() && spec.isEmpty())
                return row.getString(field);
            return spec.isEmpty() ? desc : desc + "，" + spec;
        });
    }

    /** A whole line whose content is the HTML the supplier gives for the record. */
    public SsrCommonField getCustomRowString(String title, String field, Supplier<String> html) {
        return new SsrCommonField(title, field).html(html).row();
    }

    public SsrCommonField getCustomString(String title, String field, Supplier<String> html) {
        return new SsrCommonField(title, field).html(html);
    }

    /** The document number with its status, linked to the url the supplier gives. */
    public SsrCommonField getTBNo(DataSet dataSet, String title, String field, String statusField,
            Supplier<String> url) {
        return new SsrCommonField(title, field).text(row -> {
            String text = row.getString(field);
            if (statusField != null && row.exists(statusField))
                text += "（" + TBNoField.getStatusText(row.getInt(statusField)) + "）";
            return text;
        }).link(row -> url.get());
    }

    /** The document number (and line) linked to the edit screen of its document type. */
    public SsrCommonField getTBLinkField(String title, String field) {
        return getTBLinkField(title, field, null);
    }

    public SsrCommonField getTBLinkField(String title, String field, String itField) {
        return new SsrCommonField(title, field).text(row -> {
            String text = row.getString(field);
            if (itField != null && row.exists(itField) && !"0".equals(row.getString(itField))
                    && !row.getString(itField).isEmpty())
                text += "-" + row.getString(itField);
            return text;
        }).link(row -> {
            TBType tb = TBLinkField.typeOf(row.getString(field));
            if (tb == null)
                return null;
            return TBLinkField.buildUrl(new UrlRecord(), tb).putParam("tbNo", row.getString(field)).getUrl();
        });
    }

    /** The user's name, else the code. */
    public SsrCommonField getUserField(String title, String codeField, String nameField) {
        return new SsrCommonField(title, codeField).text(row -> {
            String name = row.getString(nameField);
            return name.isEmpty() ? row.getString(codeField) : name;
        });
    }

    /** The part's categories Class1_-Class2_-Class3_, the empty ones left out. */
    public SsrCommonField getPartClassField() {
        return new SsrCommonField("商品类别", "Class1_").text(row -> {
            StringBuilder sb = new StringBuilder(row.getString("Class1_"));
            for (String code : new String[] { "Class2_", "Class3_" })
                if (!row.getString(code).isEmpty())
                    sb.append("-").append(row.getString(code));
            return sb.toString();
        });
    }

    /** A line shown only for records that have a value. */
    public SsrCommonField getVisibleString(String title, String field) {
        return new SsrCommonField(title, field).text((DataRow row) -> row.getString(field)).hideEmpty(true).row();
    }
}
