// Stand-in for the stock module's batch requisition service: one requisition (BA) of the BOM materials of each work plan (WKNo_), from the warehouse CWCode_ of the head, made by the make plan's requisition service (TAppMakePlan.generateBA).
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import com.sytenix.make.services.SvrMakePlanSearchBOMByProcess;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.sign.ManufactureServices;

@Component
public class TAppTranBA_batchAppend implements IService {

    /** Head CWCode_ (the warehouse of every material), ProcCode_; lines WKNo_. Out: one row (TBNo_) a requisition. */
    public DataSet execute(IHandle handle, DataSet dataIn) {
        if (Utils.isEmpty(dataIn.head().getString("CWCode_")))
            return new DataSet().setMessage("仓别不允许为空");
        return append(handle, dataIn, dataIn.head().getString("CWCode_"));
    }

    /** The materials of the work plans of dataIn, each from cwCode when given, else from its own warehouse. */
    static DataSet append(IHandle handle, DataSet dataIn, String cwCode) {
        if (dataIn.eof())
            return new DataSet().setMessage("请选择要生成领料单的记录！");
        String procCode = dataIn.head().getString("ProcCode_");
        DataSet lines = new DataSet();
        try {
            for (DataRow row : dataIn) {
                DataSet bom = SvrMakePlanSearchBOMByProcess.downloadBom(handle, row.getString("WKNo_"),
                        EnableMakelistbByIt.isOn(handle), DefaultCWCode.getString(handle), null, procCode,
                        EnableScanWPQRCode.isOn(handle));
                for (DataRow material : bom) {
                    String cw = Utils.isEmpty(cwCode) ? material.getString("CWCode_") : cwCode;
                    lines.append().setValue("WKNo_", row.getString("WKNo_"))
                            .setValue("PartCode_", material.getString("PartCode_"))
                            .setValue("ProcCode_", material.getString("ProcCode_")).setValue("CWCode_", cw)
                            .setValue("ManageCode_", manager(handle, cw))
                            .setValue("OrdNo_", material.getString("OrdNo_"))
                            .setValue("OrdIt_", material.getString("OrdIt_")).setValue("SearchProcCode_", procCode);
                }
            }
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        if (lines.eof())
            return new DataSet().setMessage("派工单没有需要领用的材料");
        ServiceSign svr = ManufactureServices.TAppMakePlan.generateBA.callLocal(handle, lines);
        if (svr.isFail())
            return new DataSet().setMessage(svr.message());
        return svr.dataOut();
    }

    private static String manager(IHandle handle, String cwCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ManageCode_ from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CWCode_", cwCode).build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageCode_");
    }
}
