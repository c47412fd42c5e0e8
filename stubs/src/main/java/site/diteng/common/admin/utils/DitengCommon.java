// Stand-in for the platform's common helpers of documents: code lists typed in a search box, the decimal places of a unit, cloud warehouses, and the notice that a document was sent for signing.
package site.diteng.common.admin.utils;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.my.forms.ui.UICustomPage;

public class DitengCommon {
    /** Decimal places of the quantities of a unit, kept in table part_unit. */
    public static final String UNIT_TABLE = "part_unit";
    /** Decimal places of a unit that table part_unit does not name. */
    public static final int DEFAULT_POINT = 4;

    /**
     * The codes of a search text that is a list of codes (separated by commas, semicolons or line breaks); an empty
     * list when the text has no separator, so that it is searched as text.
     */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        if (Utils.isEmpty(text) || !text.matches("(?s).*[,，;；\\r\\n].*"))
            return items;
        for (String value : text.split("[,，;；\\r\\n]+")) {
            value = value.trim();
            if (!value.isEmpty() && !items.contains(value))
                items.add(value);
        }
        return items;
    }

    /** The decimal places kept for quantities of the unit. */
    public static int getPoint(IHandle handle, String unit) {
        if (Utils.isEmpty(unit))
            return DEFAULT_POINT;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Point_ from %s", UNIT_TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", unit).build();
        ds.openReadonly();
        return ds.eof() ? DEFAULT_POINT : ds.getInt("Point_");
    }

    /** Whether the warehouse is a cloud warehouse (one that a cloud warehouse access of the company names). */
    public static boolean checkCwCodeRepair(IHandle handle, String cwCode) {
        if (Utils.isEmpty(cwCode))
            return false;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select corp_no_ from %s", CsmAccessEntity.TABLE);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("wh_code_", cwCode).build();
        ds.setMaximum(1);
        ds.openReadonly();
        return !ds.eof();
    }

    /**
     * When the last status change sent the document for signing (the buffer holds workFlowMsg), shows that notice
     * on the page once and answers the page; otherwise null.
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        String msg = buff.getString("workFlowMsg");
        if (Utils.isEmpty(msg))
            return null;
        buff.setValue("workFlowMsg", "");
        page.setMessage(msg);
        return page;
    }
}
