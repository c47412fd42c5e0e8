/*
 * Moves part of a work plan's quantity into a new work plan for the same order line. Inside one
 * transaction it checks that the source plan exists, has ToBA_ 0 and holds at least the requested
 * quantity. It then creates a QR code through the remote API, appends the new plan with the next
 * line number and a new lot number, and reduces the source plan by the split amount. After commit,
 * when automatic IPQC submission is on, it builds one check record for each of the two plans, and
 * these are queued locally when QC is also enabled. The new plan number is returned in the result
 * head.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.make.entity.WorkPlanLotNoEntity;
import com.sytenix.qc.QcCommon;
import com.sytenix.qc.queue.GenerateQCData;
import com.sytenix.qc.queue.QueueGenerateQC;
import com.sytenix.stock.services.WorkPlan_append;

import java.util.ArrayList;
import java.util.Optional;

import org.elasticsearch.common.collect.List;

import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

public class WorkPlan_splitWKNo extends Handle {
    public WorkPlan_splitWKNo(IHandle context) {
        super(context);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();

        final String wkNo = headIn.getString("WKNo_");
        // The number is checked only against the empty string.
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(wkNo));
        final double newNum = headIn.getDouble("Num_");
        // Zero or negative quantities are rejected, so splitting 0 from 100 stops here.
        DataValidateException.stopRun(Lang.as("拆分数量不允许小于等于0"), newNum <= 0);

        DataSet dataOut = new DataSet();

        ArrayList<DataRow> queueData = new ArrayList<>();

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsOld = new MysqlQuery(this);
            dsOld.add("select * from %s", "WorkPlan");
            dsOld.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", wkNo).build();
            dsOld.open();
            if (dsOld.eof())
                throw new WorkingException(Lang.as("派工单不存在：") + wkNo);
            // A plan with a nonzero ToBA_ cannot be split.
            if (dsOld.getInt("ToBA_") != 0)
                throw new WorkingException(String.format(Lang.as("派工单 %s 已生成领料单，不允许拆分！"), wkNo));

            double num = dsOld.getDouble("Num_");
            // An equal quantity passes, e.g. 100 from 100, which leaves the source plan at 0.
            if (newNum > num)
                throw new WorkingException(String.format(Lang.as("拆分数量 %s 不允许大于 派工数量 %s"), newNum, num));

            String ordNo = dsOld.getString("OrdNo_");
            String ordIt = dsOld.getString("OrdIt_");
            WorkPlan_append obj = new WorkPlan_append(this);
            // getMaxIt gives the highest line number for the order, and the new plan takes the
            // next one.
            int it = obj.getMaxIt(ordNo);

            // A fresh WK number is generated for the new plan.
            String newWKNo = BuildTBNo.CreateOfTB(this, TBType.WK);
            {
                DataRow data = new DataRow();
                data.setValue("tbNo", newWKNo);
                // 创建二维码
                QRCodeEntity qrEntity = new QRCodeEntity();
                qrEntity.setCorpNo_(this.getCorpNo());
                // The QR payload holds only the new plan number, and the returned code_ is stored
                // on the new plan.
                qrEntity.setData_(data.json());
                qrEntity.setName_("派工二维码");
                // The code expires 99 years from now.
                qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
                qrEntity.setClass_("wpInfo");
                DataSet dataOut2 = CspServer.target(ApiQRCode.class).create(this, new DataRow().loadFromEntity(qrEntity)).elseThrow();
                // 创建新的工单
                {
                    MysqlQuery dsNew = new MysqlQuery(this);
                    // setMaximum(0) opens the table without loading rows, only so that one row can
                    // be appended.
                    dsNew.setMaximum(0);
                    dsNew.add("select * from %s where CorpNo_='%s'", "WorkPlan", this.getCorpNo());
                    dsNew.open();
                    dsNew.append();
                    dsNew.setValue("CorpNo_", this.getCorpNo());
                    dsNew.setValue("TBNo_", newWKNo);
                    it++;
                    dsNew.setValue("It_", it);
                    dsNew.setValue("TBDate_", dsOld.getFastDate("TBDate_"));
                    dsNew.setValue("OrdNo_", ordNo);
                    dsNew.setValue("OrdIt_", ordIt);
                    dsNew.setValue("DeptCode_", dsOld.getString("DeptCode_"));
                    dsNew.setValue("ProcCode_", dsOld.getString("ProcCode_"));
                    dsNew.setValue("Num_", newNum);
                    dsNew.setValue("ToBA_", 0);
                    dsNew.setValue("OriUP_", dsOld.getDouble("OriUP_"));
                    // getLotNo also inserts a lot record, so it runs inside the same transaction.
                    dsNew.setValue("LotNo_", this.getLotNo(ordNo, ordIt, newNum));
                    dsNew.setValue("QRCode_", dataOut2.getString("code_"));
                    dsNew.setValue("UpdateUser_", this.getUserCode());
                    dsNew.setValue("UpdateDate_", new Datetime());
                    dsNew.setValue("AppUser_", this.getUserCode());
                    dsNew.setValue("AppDate_", new Datetime());
                    dsNew.post();
                }
                // 更新原来工单
                {
                    dsOld.edit();
                    // The source plan keeps the remainder: splitting 30 from 100 leaves 70 here
                    // and gives the new plan 30.
                    dsOld.setValue("Num_", num - newNum);
                    dsOld.post();
                }
            }
            dataOut.head().setValue("WKNo_", newWKNo);
            tx.commit();

            // These lookups run after commit; both the order head and the order line must exist,
            // or no check records are built.
            if (QcCommon.autoSubmissionIPQC(this)) {
                Optional<OrdHeadEntity> ordHeadEntity = EntityQuery.findOne(this, OrdHeadEntity.class, ordNo);
                if (ordHeadEntity.isPresent()) {
                    Optional<OrdBodyEntity> ordBodyEntity = EntityQuery.findOne(this, OrdBodyEntity.class, ordNo, ordIt);
                    if (ordBodyEntity.isPresent()) {
                        // Check quantities follow the split: the source plan gets the remainder
                        // and the new plan gets the split amount.
                        queueData.add(DataRow.of("part_code_", ordBodyEntity.get().getPartCode_(), "obj_code_", ordHeadEntity.get().getCusCode_(), "tb_", TBType.WK.name(), "src_no_", wkNo, "check_num_", (num - newNum)));
                        queueData.add(DataRow.of("part_code_", ordBodyEntity.get().getPartCode_(), "obj_code_", ordHeadEntity.get().getCusCode_(), "tb_", TBType.WK.name(), "src_no_", newWKNo, "check_num_", newNum));
                    }
                }
            }
        }
        // 为拆分后的派工单生成派工检验数据
        if (QcCommon.autoSubmissionIPQC(this) && QcCommon.isEnabled(this)) {
            QueueGenerateQC queue = SpringBean.get(QueueGenerateQC.class);
            for (DataRow dataRow : queueData) {
                GenerateQCData data = new GenerateQCData();
                data.setDataIn(List.of(dataRow));
                data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
                data.setStatus(0);
                queue.appendToLocal(this, data);
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Allocates the next lot number for an order line as the highest existing No_ plus one, or 1
     * when none exist, so lots 1 and 3 give 4. The new lot row is inserted with the quantity and a
     * print count of 0. ordIt is parsed as an integer, so a non-numeric value throws
     * NumberFormatException.
     */
    private Integer getLotNo(String ordNo, String ordIt, double num) {
        EntityMany<WorkPlanLotNoEntity> many = EntityMany.open(this, WorkPlanLotNoEntity.class, ordNo, ordIt);
        int lotNo = many.stream().mapToInt(WorkPlanLotNoEntity::getNo_).max().orElse(0) + 1;
        many.insert(item -> {
            item.setMake_no_(ordNo);
            item.setMake_it_(Integer.parseInt(ordIt));
            item.setNo_(lotNo);
            item.setPrint_times_(0);
            item.setNum_(num);
        });
        return lotNo;
    }

}
