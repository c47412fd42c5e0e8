/*
 * Creates work plans from order lines inside one transaction. execute() checks the input, loads
 * the order head once and calls append() for each detail row. append() numbers the plan, registers
 * a QR code for it through the CSP service, writes the WorkPlan row with a fresh lot number,
 * recomputes the order line's PlanNum_ and may queue an inspection row in queueData. Once all rows
 * are written, updateToWK() sets the head status and the transaction commits; only after that does
 * sendQC() turn queueData into queue messages.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.make.entity.WorkPlanLotNoEntity;
import com.sytenix.qc.QcCommon;
import com.sytenix.qc.queue.GenerateQCData;
import com.sytenix.qc.queue.QueueGenerateQC;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Adds work plans (派工单, WorkPlan) for lines of a production order. The head carries OrdNo_, each
 * row OrdIt_, DeptCode_, TBDate_ and Num_. The order line's PlanNum_ and the order's ToWK_ follow.
 */
public class WorkPlan_append extends Handle {
    // Inspection rows of the plans written so far; sent after the commit.
    private final List<DataRow> queueData = new ArrayList<>();

    public WorkPlan_append(IHandle handle) {
        super(handle);
    }

    /**
     * Returns one row per input row, in input order, each holding the new plan number.
     */
    public DataSet execute(DataSet dataIn) throws DataException {
        String ordNo = dataIn.head().getString("OrdNo_");
        // Both checks throw before the transaction opens, so bad input writes nothing.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));
        DataValidateException.stopRun(Lang.as("派工明细不允许为空！"), dataIn.eof());
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsOrdH = openOrdH(ordNo);
            dataIn.first();
            while (dataIn.fetch()) {
                double num = dataIn.getDouble("Num_");
                // A zero or negative quantity throws inside the transaction, so commit is never
                // reached for this call.
                DataValidateException.stopRun(String.format(Lang.as("单序 %s 派工数量必须大于0！"), dataIn.getString("OrdIt_")),
                        num <= 0);
                String wkNo = append(cdsOrdH, dataIn.getInt("OrdIt_"), dataIn.getString("DeptCode_"),
                        dataIn.getFastDate("TBDate_"), num);
                dataOut.append().setValue("TBNo_", wkNo);
            }
            // Runs after every row, so the status reflects all plans just written.
            updateToWK(ordNo);
            tx.commit();
        }
        // Sits outside the transaction block, so queue messages are sent only after a successful
        // commit; an exception skips them.
        sendQC();
        return dataOut.setOk();
    }

    /**
     * The returned cursor stays on the order head; append() reads TBNo_ and CusCode_ from it.
     */
    protected MysqlQuery openOrdH(String ordNo) throws DataValidateException {
        MysqlQuery cdsOrdH = new MysqlQuery(this);
        cdsOrdH.add("select * from %s", "OrdH");
        cdsOrdH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).build();
        cdsOrdH.open();
        DataValidateException.stopRun(String.format(Lang.as("没有找到生产订单：%s"), ordNo), cdsOrdH.eof());
        return cdsOrdH;
    }

    /**
     * Writes one work plan for line ordIt of the order in cdsOrdH and returns its number.
     */
    protected String append(MysqlQuery cdsOrdH, int ordIt, String deptCode, FastDate tbDate, double num)
            throws DataException {
        String ordNo = cdsOrdH.getString("TBNo_");
        // Each detail row needs its own department.
        DataValidateException.stopRun(Lang.as("派工部门不允许为空！"), Utils.isEmpty(deptCode));
        MysqlQuery cdsOrdB = new MysqlQuery(this);
        cdsOrdB.add("select * from %s", "OrdB");
        cdsOrdB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        cdsOrdB.open();
        DataValidateException.stopRun(String.format(Lang.as("订单 %s 没有单序 %s"), ordNo, ordIt), cdsOrdB.eof());

        // The plan number is taken first because the QR code data carries it as tbNo.
        String wkNo = BuildTBNo.CreateOfTB(this, TBType.WK);
        DataRow data = new DataRow();
        data.setValue("tbNo", wkNo);
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(this.getCorpNo());
        qrEntity.setData_(data.json());
        qrEntity.setName_(Lang.as("派工二维码"));
        // The QR code stays valid for 99 years from now.
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
        qrEntity.setClass_("wpInfo");
        // elseThrow() stops the row when the service fails; the returned code_ is stored in
        // QRCode_.
        DataSet qrCode = CspServer.target(ApiQRCode.class).create(this, new DataRow().loadFromEntity(qrEntity)).elseThrow();

        MysqlQuery dsNew = new MysqlQuery(this);
        // With a maximum of 0, no existing plans are loaded; the query serves only to append.
        dsNew.setMaximum(0);
        dsNew.add("select * from %s", "WorkPlan");
        dsNew.addWhere().eq("CorpNo_", getCorpNo()).build();
        dsNew.open();
        dsNew.append();
        dsNew.setValue("CorpNo_", getCorpNo());
        dsNew.setValue("TBNo_", wkNo);
        // Plans are numbered across the whole order, not per line: if the order already has plans
        // It_ 1 to 3, the new one gets 4.
        dsNew.setValue("It_", getMaxIt(ordNo) + 1);
        dsNew.setValue("TBDate_", tbDate != null ? tbDate : new FastDate());
        dsNew.setValue("OrdNo_", ordNo);
        dsNew.setValue("OrdIt_", ordIt);
        dsNew.setValue("DeptCode_", deptCode);
        dsNew.setValue("ProcCode_", "");
        dsNew.setValue("Num_", num);
        dsNew.setValue("ToBA_", 0);
        dsNew.setValue("OriUP_", 0);
        // Lot numbers run separately for each order line.
        dsNew.setValue("LotNo_", getLotNo(ordNo, ordIt, num));
        dsNew.setValue("QRCode_", qrCode.getString("code_"));
        dsNew.setValue("UpdateUser_", getUserCode());
        dsNew.setValue("UpdateDate_", new Datetime());
        dsNew.setValue("AppUser_", getUserCode());
        dsNew.setValue("AppDate_", new Datetime());
        dsNew.post();

        // 回写订单的派工数量
        MysqlQuery query = new MysqlQuery(this);
        // The sum includes the plan just posted: earlier plans of 40 and 30 plus a new 20 give
        // PlanNum_ 90.
        query.add("select sum(Num_) as PlanNum_ from %s", "WorkPlan");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).build();
        query.openReadonly();
        cdsOrdB.edit();
        cdsOrdB.setValue("PlanNum_", query.getDouble("PlanNum_"));
        cdsOrdB.post();

        // Applies only when automatic IPQC submission is on; the row is held until sendQC().
        if (QcCommon.autoSubmissionIPQC(this))
            queueData.add(DataRow.of("part_code_", cdsOrdB.getString("PartCode_"), "obj_code_",
                    cdsOrdH.getString("CusCode_"), "tb_", TBType.WK.name(), "src_no_", wkNo, "check_num_", num));
        return wkNo;
    }

    /** The highest It_ of the work plans of the order, 0 when it has none. */
    public int getMaxIt(String ordNo) {
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select max(It_) as It_ from %s", "WorkPlan");
        dsPlan.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).build();
        dsPlan.openReadonly();
        return dsPlan.eof() ? 0 : dsPlan.getInt("It_");
    }

    // 回写订单单头派工状态：0 未完成，1 处理中，2 完成
    protected void updateToWK(String ordNo) {
        MysqlQuery cdsOrdB = new MysqlQuery(this);
        cdsOrdB.add("select PlanNum_,BackNum_,MakeNum_ from %s", "OrdB");
        // Only lines with something to make count, both toward the done lines and toward the
        // total.
        cdsOrdB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).gt("MakeNum_", 0).build();
        cdsOrdB.openReadonly();
        int done = 0;
        while (cdsOrdB.fetch()) {
            // Returned quantities are subtracted: planned 100, returned 10 and to make 90 counts
            // as done.
            if (cdsOrdB.getDouble("PlanNum_") - cdsOrdB.getDouble("BackNum_") >= cdsOrdB.getDouble("MakeNum_"))
                done++;
        }
        // Example: 3 lines with 1 done give 1, none done gives 0, and all 3 done give 2; an order
        // with no line above zero also gives 0.
        int toWK = done == 0 ? 0 : done < cdsOrdB.size() ? 1 : 2;
        MysqlQuery cdsOrdH = new MysqlQuery(this);
        cdsOrdH.add("select * from %s", "OrdH");
        cdsOrdH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ordNo).build();
        cdsOrdH.open();
        if (!cdsOrdH.eof()) {
            cdsOrdH.edit();
            cdsOrdH.setValue("ToWK_", toWK);
            cdsOrdH.post();
        }
    }

    // 自动送检时为新派工单生成派工检验数据
    protected void sendQC() {
        // If nothing is queued, or QC is not enabled, nothing is sent.
        if (queueData.isEmpty() || !QcCommon.isEnabled(this))
            return;
        QueueGenerateQC queue = SpringBean.get(QueueGenerateQC.class);
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            // Each plan becomes its own message, with status 0.
            data.setDataIn(List.of(dataRow));
            data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
            data.setStatus(0);
            queue.appendToLocal(this, data);
        }
        // Cleared so that a later execute() on the same instance does not send these rows again.
        queueData.clear();
    }

    // 取得订单序的下一个批次号
    private Integer getLotNo(String ordNo, int ordIt, double num) {
        // Loads the existing lots of this order line, keyed by the order number and the line
        // number as text.
        EntityMany<WorkPlanLotNoEntity> many = EntityMany.open(this, WorkPlanLotNoEntity.class, ordNo,
                String.valueOf(ordIt));
        // The next lot is the highest No_ plus 1: lots 1 and 2 give 3, and an order line without
        // lots gives 1.
        int lotNo = many.stream().mapToInt(WorkPlanLotNoEntity::getNo_).max().orElse(0) + 1;
        // The lot is recorded at once, with a print count of zero and the plan quantity, so the
        // next plan of the same line gets the following number.
        many.insert(item -> {
            item.setMake_no_(ordNo);
            item.setMake_it_(ordIt);
            item.setNo_(lotNo);
            item.setPrint_times_(0);
            item.setNum_(num);
        });
        return lotNo;
    }
}
