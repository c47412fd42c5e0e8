package com.sytenix.make.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.make.entity.SalaryCalculateEntity;
import com.sytenix.make.queue.QueueSalaryCalculate;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.entity.Trand2h;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    /**
     * 检索出本派工单的领料部门代码
     *
     * @param wkNo 派工单号
     * @throws DataQueryException    未找到数据时抛出
     * @throws DataValidateException 校验出错时抛出
     */
    private String getTakeDept(String wkNo) throws DataQueryException, DataValidateException, PartNotFindException {
        // Returns null both for an empty work order number and for a work order without a process
        // code. A missing work order, order head or order line throws instead.
        if (Utils.isEmpty(wkNo)) {
            return null;
        }

        WorkplanEntity workplan = EntityQuery.findOne(this, WorkplanEntity.class, wkNo).orElseThrow(() -> new DataQueryException(Lang.as("找不到派工单号：%s"), wkNo));

        if (Utils.isEmpty(workplan.getProcCode_())) {
            return null;
        }

        OrdHeadEntity ordHeadEntity = EntityQuery.findOne(this, OrdHeadEntity.class, workplan.getOrdNo_()).orElseThrow(() -> new DataQueryException(Lang.as("找不到订单编号：%s"), workplan.getOrdNo_()));
        OrdBodyEntity ordBodyEntity = EntityQuery.findOne(this, OrdBodyEntity.class, workplan.getOrdNo_(), workplan.getOrdIt_().toString()).orElseThrow(() -> new DataQueryException(Lang.as("找不到订单单身：%s-%s"), workplan.getOrdNo_(), workplan.getOrdIt_()));

        ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
        extendBom.init(this, ordBodyEntity.getPartCode_());
        extendBom.loadBomL2(ordHeadEntity.getCusCode_());
        List<String> dsBomL2 = extendBom.getProcCodes();
        // BOM process entries are backtick-separated strings that start with the process code. The
        // entry for this work order's process is matched by the prefix "code`", so a code never
        // matches a longer code that shares its start.
        Optional<String> findProc = dsBomL2.stream().filter((item) -> item.startsWith(workplan.getProcCode_() + "`")).findAny();
        if (findProc.isEmpty()) {
            throw new DataQueryException(Lang.as("在BOM表制程清单里找不到制程本派工单制程"));
        }

        String procDept = findProc.get();
        // The taking department comes from the entry that follows the matched process, not from
        // the matched one. If the match is the last entry, or the next entry has no backtick part,
        // the result is "" rather than null.
        int lastIndexOf = dsBomL2.indexOf(procDept) + 1;

        String takeDept = "";
        if (lastIndexOf < dsBomL2.size()) {
            if (dsBomL2.get(lastIndexOf).split("`").length > 1) {
                takeDept = dsBomL2.get(lastIndexOf).split("`")[1];
            }
        }
        return takeDept;
    }

    /**
     * Stops the run if any BA document not marked void (Status_ > -1) has this report as its
     * ManageNo_. While such a document exists, quantities must stay unchanged.
     */
    private void existOPToBA(String tbNo) throws DataValidateException {
        MysqlQuery dsBA = new MysqlQuery(this);
        dsBA.add("select TBNo_ from %s", "TranC2H");
        dsBA.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("ManageNo_", tbNo)
                .eq("TB_", TBType.BA.name())
                .gt("Status_", -1)
                .build();
        dsBA.openReadonly();
        DataValidateException.stopRun(Lang.as("此报工单已存在有效的领料单，不允许修改数量，若需要修改请先作废领料单！"), !dsBA.eof());
    }

    //检查出帐代生产出库量
    private void getMKToOPDetail(DataSet dataIn, String tbNo, double num, String partCode, String procCode) throws
            WorkingException, DataValidateException, DataQueryException {
        //第一步:先在本单充分利用代生产出库缺货量
//        代生产出库中剩余未出库量
        double makeNum = dataIn.getDouble("MakeNum");
        double srcapNum = dataIn.getDouble("SrcapNum_");
        // Quantity still open on this production line, for example MakeNum 100, FinishNum 60,
        // SrcapNum_ 5 gives outNum 35. Reporting num 35 or less needs no deduction from other
        // orders.
        double outNum = makeNum - dataIn.getDouble("FinishNum") - srcapNum;
        if (num > outNum) {
//        剩余量
            String mkNo = dataIn.getString("OrdNo_");
//        代生产出库主件未完工最后一制程报工量
            MysqlQuery prodayb = new MysqlQuery(this);
            prodayb.add("select sum(SrcapNum_) as SrcapNum_ from %s", "ProDayB");
            prodayb.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("PartCode_", partCode)
                    .eq("OrdNo_", mkNo)
                    .eq("ProcCode_", procCode)
                    .eq("Final_", 1)
                    .build();
            prodayb.openReadonly();
            double srcapTotal = prodayb.getDouble("SrcapNum_");

            // Final-process scrap already reported for this order also cannot be issued, so it
            // reduces the open quantity before the shortfall is computed.
            outNum -= srcapTotal;
//        本制程还应回扣数
            double disTotal = num - outNum;
//        ---------------------------------------------------------------------------
//        第二步:母件领出量用本部份数量回扣
//        更新现有数据
            dataIn.setValue("Num_", outNum + srcapNum);
            dataIn.setValue("OutNum_", outNum);
            dataIn.setValue("Num1_", outNum / dataIn.getDouble("Rate1_"));
            dataIn.setValue("Amount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
            MysqlQuery query3 = new MysqlQuery(this);
            query3.add("select ifnull(sum(pb.Num_),0) as Num_,ob.MakeNum_,");
            query3.add("ifnull(sum(pb.SrcapNum_),0) as SrcapNum_,ob.TBNo_,ob.It_ from %s ob", "OrdB");
            query3.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
            query3.add("inner join %s bb on bb.CorpNo_=ob.CorpNo_ and bb.PartCode_=ob.PartCode_ and bb.Final_=ob.Final_", "BOMB");
            query3.add("inner join %s l2 on l2.CorpNo_=bb.CorpNo_ and l2.TBNo_=bb.TBNo_ and l2.Final_=bb.Final_", "BOML2");
            query3.add("and (l2.BomType_='' or l2.BomType_='%s')", "MBOM");
            query3.add("left join %s pb on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_", "ProDayB");
            query3.add("and pb.ProcCode_=l2.ProcCode_ and pb.Final_=ob.Final_");
            query3.addWhere()
                    .eq("ob.CorpNo_", this.getCorpNo())
                    .eq("ob.PartCode_", partCode)
                    .eq("oh.TB_", "MK")
                    .neq("ob.TBNo_", mkNo)
                    .eq("l2.ProcCode_", procCode)
                    .eq("ob.Final_", 1)
                    .build();
            query3.add("and ob.Num_<=ob.MakeNum_");
            // Other MK orders for the same part and process that are not over-reported, oldest
            // order date first, so older orders are deducted first.
            query3.add("group by ob.TBNo_ order by oh.TBDate_");
            query3.openReadonly();
            if (query3.eof()) {
                throw new DataQueryException(Lang.as("没有可回扣的生产订单"));
            }

//            检测生产订单可回扣
            double result = disTotal;
            query3.first();
            while (query3.fetch()) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select tb.PartCode_, sum(tb.Num_) as num");
                cdsTmp.add("from %s ob", "OrdB");
                cdsTmp.add("inner join %s tb on ob.CorpNo_=tb.CorpNo_ and ob.TBNo_=tb.OrdNo_", "TranC2B");
                cdsTmp.add("and ob.Final_ = tb.Final_ and tb.TBNo_ like 'BA%'");
                cdsTmp.addWhere()
                        .eq("ob.CorpNo_", this.getCorpNo())
                        .eq("ob.TBNo_", query3.getString("TBNo_"))
                        .eq("ob.Final_", 1)
                        .build();
                cdsTmp.add("group by PartCode_");
                cdsTmp.openReadonly();
                if (cdsTmp.eof()) {
                    throw new DataQueryException(Lang.as("没有可回扣的生产订单，原因：生产订单未领料"));
                }

//                计算生产订单未完工量
                double deduction = query3.getDouble("MakeNum_") - query3.getDouble("Num_");
                cdsTmp.first();
                while (cdsTmp.fetch()) {
//                根据生产订单的未完工量*部品用量=应领量
                    MysqlQuery boml1 = new MysqlQuery(this);
                    boml1.add("select sum(AssNum_/BaseNum_) as assNum,sum(AssNum_/BaseNum_*LoseRate_) as loseRate,");
                    boml1.add("sum(FixedLoss_) as fixedLoss from %s", "BOML1");
                    boml1.addWhere().eq("CorpNo_", this.getCorpNo())
                            .eq("PartCode_", cdsTmp.getString("PartCode_"))
                            .eq("Final_", 1).AND()
                            .eq("BomType_", "").or().eq("BomType_", "MBOM").build();
                    boml1.openReadonly();
                    double finishNum = query3.getDouble("Num_");
                    double scale = boml1.getDouble("assNum") + boml1.getDouble("loseRate");
                    double fnlPick = Utils.roundTo((finishNum * scale + boml1.getDouble("fixedLoss")), -4);
                    double surplus = cdsTmp.getDouble("num") - fnlPick;
//                剩余量/领料比例 = 指定件热号可使用的部品量，此值若小于当前热号的未完工量，就将当前待回扣量设定为此值
                    double discount = Utils.roundTo(surplus / scale, -4);
                    if (discount < deduction) {
                        deduction = discount;
                    }
                }
                // Only an exact zero stops here. A negative limit from over-consumed parts passes
                // through to the quantity split below.
                if (deduction == 0) {
                    throw new DataValidateException(Lang.as("没有可回扣的生产订单，原因：生产订单领料不足！"));
                }
                String ordNo = query3.getString("TBNo_");
                String ordIt = query3.getString("It_");

//                是否已插入？
                int recNo = dataIn.recNo();
                // locate moves the cursor, so the caller's row is restored. A line that is already
                // present is skipped without reducing the amount still owed.
                if (dataIn.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                    dataIn.setRecNo(recNo);
                    continue;
                }
                DataRow dataRow = new DataRow();

                dataRow.setValue("TBNo_", ordNo)
                        .setValue("It_", ordIt)
                        .setValue("ProcCode_", procCode)
                        .setValue("DeptCode_", dataIn.head().getString("DeptCode_"));

//              判断差量情况,这里注意把result当做此工单要回扣的量，deduction当做其可被回扣的量
                if (result - deduction <= 0) {
//                领料单剩余量少于生产订单可回扣量
                    addMKToOPDetail(dataRow, dataIn, result);
                    result -= deduction;
                    break;
                } else {
//                领料单剩余量超出生产订单可回扣量
                    addMKToOPDetail(dataRow, dataIn, deduction);
                    result -= deduction;
                }
            }

            // Any amount left over after all candidate orders means the report cannot be covered,
            // and the run stops.
            if (result > 0) {
                throw new DataValidateException(Lang.as("可回扣的生产订单不足回扣！"));
            }
        }

    }

    private void addMKToOPDetail(DataRow dataRow, DataSet dataIn, double num) throws DataValidateException,
            WorkingException {
        DataSet dataSet = this.SearchODToOP(this, dataRow);
        String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
        String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

        double oriUp = dataIn.getDouble("OriUP_");
        double rate1 = dataIn.getDouble("Rate1_");
        // The appended line becomes current, so the caller's record position is saved now and
        // restored at the end. The caller may be iterating over dataIn.
        int recNo = dataIn.recNo();
        dataIn.append();
        dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
        dataIn.setValue("CorpNo_", this.getCorpNo());
        dataIn.setValue("TBNo_", dataIn.head().getString("TBNo_"));
        dataIn.setValue("TB_", TBType.OP.name());
        // The line number is the new record's position in dataIn.
        dataIn.setValue("It_", dataIn.recNo());
        dataIn.setValue("Final_", false);
        dataIn.setValue("FinishNum", dataSet.getDouble("FinishNum"));
        dataIn.setValue("MakeNum", dataSet.getDouble("MakeNum_"));
        dataIn.setValue("Num_", num);
        dataIn.setValue("SrcapNum_", 0);
        if (dataIn.isNull("ProcCode_")) {
            dataIn.setValue("ProcCode_", "");
        }
        // Price and conversion rate fall back to the row the deduction came from when the source
        // order line has none.
        if (dataIn.isNull("OriUP_")) {
            dataIn.setValue("OriUP_", oriUp);
        }
        dataIn.setValue("OutNum_", dataIn.getDouble("Num_"));
        dataIn.setValue("Amount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("OutNum_"));
        if (dataIn.getDouble("Rate1_") == 0) {
            dataIn.setValue("Rate1_", rate1);
        }
        dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
        dataIn.setValue("Num2_", dataSet.getDouble("Num2_"));
        dataIn.setValue("MachineNo_", dataSet.getString("MachineNo_"));
        dataIn.setValue("WatchStaff_", dataSet.getString("WatchStaff_"));
        dataIn.setValue("Technician_", dataSet.getString("Technician_"));
        dataIn.setRecNo(recNo);
    }

    //校验二维码
    private boolean verifyScan(String ordNo, int ordIt, String tbNo) {
        if (!CusMenus.isOrderMenu(this, "FrmPartBarcode")) {
            return false;
        }
        // An order number that is empty never matches a scan, and neither does a company without
        // the barcode menu.
        if ("".equals(ordNo)) {
            return false;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", ordNo)
                .eq("It_", ordIt)
                .eq("OPNo_", tbNo)
                .build();
        ds.open();
        return !ds.eof();
    }

    private String searchAD(String tbNo) {
        EntityOne<Tranc2hEntity> entityAD = EntityOne.open(this, Tranc2hEntity.class, (where) -> {
            where.eq("ManageNo_", tbNo).eq("TB_", TBType.AD.name()).eq("Status_", 1);
        });
        // Returns "" when no posted (Status_ 1) document refers to this report.
        return entityAD.isPresent() ? entityAD.get().getTBNo_() : "";
    }

    private String searchAL(String tbNo) {
        EntityOne<Trand2h> entityAL = EntityOne.open(this, Trand2h.class, (where) -> {
            where.eq("ManageNo_", tbNo).eq("Status_", 1);
        });
        return entityAL.isPresent() ? entityAL.get().getTBNo_() : "";
    }

    //更新报工单的状态 Status_ DataIn=TBNo_,Status_
    public boolean update_status() throws Exception {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        String key = String.join(".", this.getCorpNo(), tbNo);
        int status = headIn.getInt("Status_");
        Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
        // When unposting, the AD/AL numbers are read before the status change runs. When posting,
        // they are read after commit, below.
        String adNo = pluginsOne.isPresent() && status == 0 ? searchAD(tbNo) : "";
        String alNo = pluginsOne.isPresent() && status == 0 ? searchAL(tbNo) : "";
        boolean result;
        // One lock per company and report number serialises status changes on the same report.
        // Waiting up to 3000 ms for it and failing throws a WorkingException.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key)) {
            try (Transaction tx = new Transaction(this)) {
                if (!lock.requestLock("advanceRollback", 3000)) {
                    throw new WorkingException("网络异常，请重新操作");
                }
                MysqlQuery cdsTranH = new MysqlQuery(this);
                MysqlQuery cdsTranB = new MysqlQuery(this);
                switch (status) {
                    case 1: // 过账
                        result = updateStatus1(cdsTranH, cdsTranB, tbNo);
                        break;
                    case 0: // 反过账
                        result = updateStatus0(cdsTranH, cdsTranB, tbNo);
                        break;
                    case -1: // 作废
                        // Status -1 voids the report. Any status other than 1, 0 or -1 is rejected
                        // before anything is changed.
                        result = updateStatus3(cdsTranH, cdsTranB, tbNo);
                        break;
                    default:
                        throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
                }
                // Changes are committed only when the chosen update returns true.
                if (result) {
                    tx.commit();
                }
            }
        }
        // The salary queue and the external sync run only after a committed change, outside the
        // lock. Voiding is not queued for salary calculation.
        if (result) {
            switch (status) {
                case 0:
                case 1:
                    QueueSalaryCalculate queue = SpringBean.get(QueueSalaryCalculate.class);
                    queue.appendToLocal(this, new SalaryCalculateEntity()
                            .setTbNo(tbNo)
                            .setStatus(status));
                    break;
            }
            if (pluginsOne.isPresent()) {
                // The external sync is skipped when the output head marks the change as a workflow
                // change.
                if (!this.dataOut().head().getBoolean("WorkFlow_")) {
                    if (status == 1) {
                        adNo = searchAD(tbNo);
                        alNo = searchAL(tbNo);
                    }
                    pluginsOne.get().syncToU9OP(this, adNo, alNo, status);
                }
            }
        }
        // The method returns true even when nothing was committed.
        return true;
    }
}
