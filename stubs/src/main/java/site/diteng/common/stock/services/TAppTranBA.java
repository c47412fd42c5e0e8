// Stand-in for the platform's requisition (BA) service: moves work plans (WorkPlan) to another start date or department while no requisition was made for them (ToBA_ 0), dispatches whole make orders with their requisitions, gives a requisition (TranC2H / TranC2B) for printing, confirms (stock out of each line's warehouse), undoes or voids it, and makes a transfer order (AH) of chosen lots.
package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
public class TAppTranBA implements IService {

    /** WorkPlan WKNo_ starts on TBDate_. */
    public DataSet updateWKDate(IHandle handle, DataSet dataIn) {
        DataSet lines = new DataSet();
        lines.head().setValue("TBDate_", dataIn.head().getString("TBDate_"));
        lines.append().setValue("WKNo_", dataIn.head().getString("WKNo_"));
        return batchUpdateWKDate(handle, lines);
    }

    /** The work plans WKNo_ of the lines start on TBDate_ of the head. */
    public DataSet batchUpdateWKDate(IHandle handle, DataSet dataIn) {
        String date = dataIn.head().getString("TBDate_");
        if (Utils.isEmpty(date))
            return new DataSet().setMessage("上线日期不允许为空");
        return update(handle, dataIn, "TBDate_", date);
    }

    /** The work plans WKNo_ of the lines go to department DeptCode_ of the head. */
    public DataSet updateWorkDept(IHandle handle, DataSet dataIn) {
        String deptCode = dataIn.head().getString("DeptCode_");
        if (Utils.isEmpty(deptCode))
            return new DataSet().setMessage("派工部门不允许为空");
        MysqlQuery dept = new MysqlQuery(handle);
        dept.add("select Code_ from %s", "dept");
        dept.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", deptCode).build();
        dept.openReadonly();
        if (dept.eof())
            return new DataSet().setMessage(String.format("部门 %s 不存在", deptCode));
        return update(handle, dataIn, "DeptCode_", deptCode);
    }

    /**
     * Head DeptCode_, TBDate_, CWCode_, ProcCode_; lines OrdNo_: each make order gets work plans for all that it
     * still has to plan (TAppMakePlan.importMake) and, with a warehouse, the requisition of their materials.
     */
    public DataSet batchMake(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        DataSet wkNos = new DataSet();
        wkNos.head().setValue("ProcCode_", headIn.getString("ProcCode_"));
        for (DataRow row : dataIn) {
            DataSet make = new DataSet();
            make.head().setValue("OrdNo_", row.getString("OrdNo_")).setValue("DeptCode_", headIn.getString("DeptCode_"))
                    .setValue("TBDate_", headIn.getString("TBDate_"));
            var svr = ManufactureServices.TAppMakePlan.importMake.callLocal(handle, make);
            if (svr.isFail())
                return dataOut.setMessage(svr.message());
            for (DataRow wk : svr.dataOut()) {
                wkNos.append().setValue("WKNo_", wk.getString("TBNo_"));
                dataOut.append().setValue("WKNo_", wk.getString("TBNo_"));
            }
        }
        if (!Utils.isEmpty(headIn.getString("CWCode_")) && !wkNos.eof()) {
            DataSet ba = TAppTranBA_batchAppend.append(handle, wkNos, headIn.getString("CWCode_"));
            if (ba.isFail())
                return dataOut.setMessage(ba.message());
            dataOut.head().setValue("BANos", String.join(",", ba.records().stream().map(r -> r.getString("TBNo_")).toList()));
        }
        return dataOut.setOk();
    }

    /** The batch dispatch of that company (see batchMake). */
    public DataSet batchMake_194005(IHandle handle, DataSet dataIn) {
        return batchMake(handle, dataIn);
    }

    /**
     * The requisition TBNo_: head with the company, department, line and user names, the first work plan (WKNo_)
     * and the totals (TNum, TOriAmount_); its lines.
     */
    public DataSet getDetailData1(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = new DataSet();
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranC2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        if (head.eof())
            return dataOut.setMessage(String.format("找不到领料单 %s", tbNo));
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "TranC2B");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        UserList users = SpringBean.get(UserList.class);
        DataRow out = dataOut.head();
        out.copyValues(head.current());
        out.setValue("CorpName_", name(handle, "ourinfo", "Name_", "CorpNo_", handle.getCorpNo()));
        out.setValue("DeptName", name(handle, "dept", "Name_", "Code_", head.getString("DeptCode_")));
        out.setValue("DeptName_", out.getString("DeptName"));
        out.setValue("LineName", name(handle, "dept", "Name_", "Code_", head.getString("LineCode_")));
        out.setValue("AppUser_", users.getName(head.getString("AppUser_")));
        out.setValue("PrintUser_", users.getName(handle.getUserCode()));
        out.setValue("WKNo_", body.eof() ? "" : body.getString("WKNo_"));
        double num = 0, amount = 0;
        for (DataRow row : body) {
            dataOut.append().current().copyValues(row);
            num += row.getDouble("Num_");
            amount += row.getDouble("OriAmount_");
        }
        out.setValue("TNum", num);
        out.setValue("TOriAmount_", amount);
        dataOut.first();
        return dataOut.setOk();
    }

    /** Status_ 1 confirms draft TBNo_ (each line's Num_ leaves its warehouse), 0 takes that back, -1 voids a draft. */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", "TranC2H");
            head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "BA").eq("TBNo_", tbNo).build();
            head.open();
            DataValidateException.stopRun(String.format("找不到领料单 %s", tbNo), head.eof());
            int current = head.getInt("Status_");
            DataValidateException.stopRun("只有草稿状态的单据才能确认或作废", status != 0 && current != 0);
            DataValidateException.stopRun("只有已生效的单据才能撤销", status == 0 && current != 1);
            if (status != -1) {
                MysqlQuery body = new MysqlQuery(handle);
                body.add("select * from %s", "TranC2B");
                body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                body.open();
                UpdateManager um = new UpdateManager(handle);
                um.addBook(new StockTotalBook());
                um.addBook(new StockDetailBook());
                while (body.fetch()) {
                    body.edit();
                    body.setValue("Final_", status == 1);
                    body.post();
                    StockData data = um.add(new StockData());
                    data.setDate(head.getFastDate("TBDate_"));
                    data.setPartCode(body.getString("PartCode_"));
                    data.setCwCode(body.getString("CWCode_"));
                    data.setStock(status == 1 ? -body.getDouble("Num_") : body.getDouble("Num_"));
                }
                um.execute();
            }
            head.edit();
            head.setValue("Status_", status).setValue("Final_", status == 1).setValue("UpdateUser_", handle.getUserCode());
            head.post();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    private static String name(IHandle handle, String table, String field, String key, String code) {
        if (Utils.isEmpty(code))
            return "";
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select %s from %s", field, table);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(key, code).build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString(field);
    }

    /**
     * Head SrcWHCode_, TarWHCode_, Remark_; lines PartCode_, Num_, LotNo_: a draft transfer order (AH, TAppTranAH)
     * between the two warehouses, a line for each, its lot number kept as the line's remark; its number in TBNo_.
     */
    public DataSet createAH(IHandle handle, DataSet dataIn) throws DataException {
        var obj = cn.cerc.mis.core.Application.getBean(handle, com.sytenix.stock.forms.TAppTranAH.class);
        DataRow headIn = dataIn.head();
        obj.dataIn().head().setValue("SrcWHCode_", headIn.getString("SrcWHCode_"))
                .setValue("TarWHCode_", headIn.getString("TarWHCode_")).setValue("Remark_", headIn.getString("Remark_"));
        for (DataRow row : dataIn) {
            MysqlQuery part = new MysqlQuery(handle);
            part.add("select Desc_,Spec_,Unit_,BoxUnit_,BoxNum_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", row.getString("PartCode_")).build();
            part.openReadonly();
            if (part.eof())
                return new DataSet().setMessage(String.format("商品 %s 不存在", row.getString("PartCode_")));
            double rate = part.getDouble("BoxNum_") == 0 ? 1 : part.getDouble("BoxNum_");
            obj.dataIn().append().setValue("PartCode_", row.getString("PartCode_")).setValue("Desc_", part.getString("Desc_"))
                    .setValue("Spec_", part.getString("Spec_")).setValue("Unit_", part.getString("Unit_"))
                    .setValue("Unit1_", part.getString("BoxUnit_")).setValue("Rate1_", rate)
                    .setValue("Num_", row.getDouble("Num_")).setValue("Num1_", row.getDouble("Num_") / rate)
                    .setValue("SrcCWCode_", headIn.getString("SrcWHCode_"))
                    .setValue("TarCWCode_", headIn.getString("TarWHCode_")).setValue("Remark_", row.getString("LotNo_"));
        }
        obj.append();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", obj.dataOut().head().getString("TBNo_"));
        return dataOut.setOk();
    }

    private DataSet update(IHandle handle, DataSet dataIn, String field, Object value) {
        DataSet dataOut = new DataSet();
        for (DataRow line : dataIn) {
            String wkNo = line.getString("WKNo_");
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "WorkPlan");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", wkNo).build();
            ds.open();
            if (ds.eof())
                return dataOut.setMessage(String.format("派工单 %s 不存在", wkNo));
            if (ds.getInt("ToBA_") == 1)
                return dataOut.setMessage(String.format("派工单 %s 已生成领料单，不允许变更", wkNo));
            while (ds.fetch()) {
                ds.edit();
                ds.setValue(field, value);
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            dataOut.append().setValue("WKNo_", wkNo);
        }
        return dataOut.setOk();
    }
}
