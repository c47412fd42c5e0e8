// Stand-in for the platform's document-number field: the number (with its line) as a link to the form of its document type.
package site.diteng.common.my.forms.ui;

import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.vcl.UIUrl;
import site.diteng.common.admin.other.TBType;

public class TBLinkField extends AbstractField {
    /** Document types whose form is not TFrmTran + type. */
    private static final Map<String, String> forms = Map.ofEntries(Map.entry("KS", "FrmTranKS"),
            Map.entry("BH", "FrmTranBH"), Map.entry("ML", "FrmTranML"), Map.entry("NA", "FrmTranNA"),
            Map.entry("RW", "FrmTranRW"), Map.entry("TF", "FrmTranTF"), Map.entry("QC", "FrmWorkTranQC"),
            Map.entry("PIR", "FrmPrototypeInspectionReport"), Map.entry("OP", "TFrmBOMDayProduce"),
            Map.entry("WK", "FrmWorkPlanInfo"), Map.entry("WP", "FrmNewWorkPiece"), Map.entry("SD", "FrmStepDepute"),
            Map.entry("CE", "TFrmProcDepute"));
    private String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field, 5);
        this.itField = itField;
        createUrl((row, url) -> {
            String tbNo = row.getString(getField());
            TBType tb = typeOf(tbNo);
            if (tb != null) {
                url.setSite(getSite(tb));
                url.putParam("tbNo", tbNo);
            }
        });
    }

    public String getItField() {
        return itField;
    }

    public TBLinkField setItField(String itField) {
        this.itField = itField;
        return this;
    }

    /** The number, followed by "-line" when a line field is given and the line is not 0. */
    @Override
    public String getText(DataRow row) {
        String text = getString(row);
        if (row != null && itField != null && row.exists(itField)) {
            String it = row.getString(itField);
            if (!it.isEmpty() && !"0".equals(it))
                text = text + "-" + it;
        }
        return text;
    }

    /** The document type of a number: its leading letters (PIR, else the first two). */
    public static TBType typeOf(String tbNo) {
        if (tbNo == null || tbNo.length() < 2)
            return null;
        if (tbNo.startsWith("PIR"))
            return TBType.PIR;
        return TBType.of(tbNo.substring(0, 2));
    }

    /** The code of the form that shows documents of that type. */
    public static String getFormCode(TBType tb) {
        return forms.getOrDefault(tb.name(), "TFrmTran" + tb.name());
    }

    /** The screen that opens a document of that type by its number: modify, the work plan's info page for WK. */
    private static String getSite(TBType tb) {
        return tb == TBType.WK ? getFormCode(tb) : getFormCode(tb) + ".modify";
    }

    /** Points the url at the edit screen of the document type. */
    public static UIUrl buildUrl(UIUrl url, TBType tb) {
        if (tb != null)
            url.setSite(getSite(tb));
        return url;
    }

    public static UrlRecord buildUrl(UrlRecord url, TBType tb) {
        if (tb != null)
            url.setSite(getSite(tb));
        return url;
    }
}
