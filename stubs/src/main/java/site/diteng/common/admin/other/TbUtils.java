// Stand-in for the platform's helpers of document types, read from the settings per type (table tboptions).
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.TAppTBOptions;

public class TbUtils {
    /** Decimal places of unit prices when the type does not set them. */
    public static final int DEFAULT_ORI_UP_POINT = 4;

    /** The bean that runs the signing workflow of the type: FlowClass_ of its settings, else WorkFlow + type. */
    public static String getFlowClass(IHandle handle, TBType tb) {
        MysqlQuery ds = open(handle, tb, "FlowClass_");
        if (!ds.eof() && !Utils.isEmpty(ds.getString("FlowClass_")))
            return ds.getString("FlowClass_");
        return "WorkFlow" + tb.name();
    }

    /** The decimal places of unit prices of the type (OriUPPoint_ of its settings). */
    public static int getTBOriUPPoint(IHandle handle, TBType tb) {
        MysqlQuery ds = open(handle, tb, "OriUPPoint_");
        if (ds.eof() || !ds.current().hasValue("OriUPPoint_"))
            return DEFAULT_ORI_UP_POINT;
        return ds.getInt("OriUPPoint_");
    }

    private static MysqlQuery open(IHandle handle, TBType tb, String field) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select %s from %s", field, TAppTBOptions.TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        ds.openReadonly();
        return ds;
    }
}
