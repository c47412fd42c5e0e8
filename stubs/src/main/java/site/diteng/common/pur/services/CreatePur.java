// Stand-in for the platform's purchase document builder: appends the head of a purchase or outsourcing order (PurH) and its lines (PurB) from PartInfo, and books the purchase quantity for MRP.
package site.diteng.common.pur.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.bo.MrpNumStockData;

public class CreatePur {
    private final IHandle handle;

    public CreatePur(IHandle handle) {
        this.handle = handle;
    }

    /** Appends and posts the head; the document type is the prefix of its number. */
    public void appendPurH(MysqlQuery cdsTranH, String tbNo, String supCode, String manageNo, String whCode) {
        cdsTranH.append();
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("CorpNo_", handle.getCorpNo());
        cdsTranH.setValue("TB_", tbNo.substring(0, 2));
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("PayType_", 1);
        cdsTranH.setValue("TOriAmount_", 0.00);
        cdsTranH.setValue("Tax_", 0);
        cdsTranH.setValue("SupCode_", supCode);
        cdsTranH.setValue("RecCode_", supCode);
        cdsTranH.setValue("ManageNo_", manageNo);
        cdsTranH.setValue("SalesCode_", handle.getUserCode());
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("Remark_", "");
        cdsTranH.setValue("Currency_", "CNY");
        cdsTranH.setValue("ExRate_", 1.0);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("IsReturn_", false);
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", handle.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.post();
    }

    /**
     * Adds a line for the part, or with merge adds the quantity to the document's line of the same part.
     * With an UpdateManager the quantity is also booked as purchase quantity of the part.
     */
    public void appendPurB(MysqlQuery cdsTranB, UpdateManager um, String tbNo, String partCode, Double num,
            double inUP, boolean approval, FastDate receiveDate, String remark, String cwCode, String ordNo,
            Integer ordIt, boolean merge) throws WorkingException {
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select * from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        if (part.eof())
            throw new WorkingException(String.format(Lang.as(" %s 商品编号不存在,禁止作业！"), partCode));
        if (merge && cdsTranB.locate("PartCode_", partCode)) {
            cdsTranB.edit();
            cdsTranB.setValue("ReqNum_", cdsTranB.getDouble("ReqNum_") + num);
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + num);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * inUP);
        } else {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", handle.getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", cdsTranB.size());
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Desc_", part.getString("Desc_"));
            cdsTranB.setValue("Spec_", part.getString("Spec_"));
            cdsTranB.setValue("Unit_", part.getString("Unit_"));
            cdsTranB.setValue("Unit1_", part.getString("BoxUnit_"));
            cdsTranB.setValue("Num_", num);
            cdsTranB.setValue("ReqNum_", num);
            cdsTranB.setValue("SpareNum_", 0);
            cdsTranB.setValue("Discount_", 1);
            cdsTranB.setValue("GoodUP_", inUP);
            cdsTranB.setValue("OriUP_", inUP);
            cdsTranB.setValue("OriAmount_", num * inUP);
            cdsTranB.setValue("Remark_", remark);
            cdsTranB.setValue("InNum_", 0.00);
            cdsTranB.setValue("SpareIn_", 0.00);
            cdsTranB.setValue("RetNum_", 0.00);
            cdsTranB.setValue("Finish_", 0);
            cdsTranB.setValue("SupAccept_", 0);
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("UPControl_", 0);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.setValue("CWCode_", cwCode);
            cdsTranB.setValue("OrdNo_", ordNo);
            cdsTranB.setValue("OrdIt_", ordIt);
        }
        cdsTranB.setValue("Approval_", approval);
        cdsTranB.setValue("ReceiveDate_", receiveDate);
        double rate1 = part.getDouble("BoxNum_");
        cdsTranB.setValue("Rate1_", rate1 == 0 ? 1.0 : rate1);
        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
        if (um != null) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setCwCode(cwCode);
            data.setPartCode(partCode);
            data.setPurNum(num);
        }
        cdsTranB.post();
    }
}
