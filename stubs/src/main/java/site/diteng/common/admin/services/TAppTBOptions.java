// Stand-in for the platform's settings per document type of a company (table tboptions): default department, signing workflow, printing of drafts and on taking effect, and the source of lot numbers.
package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.services.cache.UserList;

@Component
public class TAppTBOptions implements IService {
    public static final String TABLE = "tboptions";

    /** headIn: tb. Head WorkFlowEnabled_: whether documents of that type are signed through a workflow. */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        DataRow row = read(handle, tbOf(headIn));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("WorkFlowEnabled_", row != null && row.getBoolean("WorkFlowEnabled_"));
        return dataOut.setOk();
    }

    /** headIn: TB_. Head AllowDraftPrint_: whether a draft of that type may be printed (yes unless set). */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        DataRow row = read(handle, tbOf(headIn));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", row == null || row.getBoolean("AllowDraftPrint_"));
        return dataOut.setOk();
    }

    /** headIn: TB_. Head: the settings of that type (AutoPrint_: print a document as it takes effect), else empty. */
    public DataSet Download(IHandle handle, DataRow headIn) {
        DataRow row = read(handle, tbOf(headIn));
        DataSet dataOut = new DataSet();
        if (row != null)
            dataOut.head().copyValues(row);
        return dataOut.setOk();
    }

    /** headIn: tb. Head LotNoSource_: how lot numbers of that type are made (0 when not set). */
    public DataSet getLotNoSource(IHandle handle, DataRow headIn) {
        DataRow row = read(handle, tbOf(headIn));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("LotNoSource_", row == null ? 0 : row.getInt("LotNoSource_"));
        return dataOut.setOk();
    }

    /**
     * headIn: TB_, TBName_. Head DeptCode_: the default department of new documents of that type, else the
     * department of the user. The settings of the type are created (with its name) when the company has none.
     */
    public DataSet DeptDefault(IHandle handle, DataRow headIn) {
        String tb = tbOf(headIn);
        if (Utils.isEmpty(tb))
            return new DataSet().setMessage("单别不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("TB_", tb);
            ds.setValue("TBName_", headIn.getString("TBName_"));
            ds.setValue("DeptCode_", "");
            ds.setValue("WorkFlowEnabled_", false);
            ds.setValue("AllowDraftPrint_", true);
            ds.setValue("LotNoSource_", 0);
            ds.post();
        }
        String deptCode = ds.getString("DeptCode_");
        if (Utils.isEmpty(deptCode))
            deptCode = SpringBean.get(UserList.class).get(handle.getUserCode())
                    .map(UserInfoEntity.Index_UserCode::getDeptCode_)
                    .orElse("");
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("DeptCode_", deptCode);
        return dataOut.setOk();
    }

    private static String tbOf(DataRow headIn) {
        return headIn.hasValue("TB_") ? headIn.getString("TB_") : headIn.getString("tb");
    }

    private static DataRow read(IHandle handle, String tb) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).build();
        ds.openReadonly();
        return ds.eof() ? null : ds.current();
    }
}
