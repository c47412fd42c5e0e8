/*
 * Turns imported rows into dispatch work plans, one for each order line and each usable process.
 * process checks the append permission and reserves a lot number per order line. It then writes a
 * plan through createWP for each row and each process that exists and is not disabled. For
 * departments flagged Depute_ it also builds a purchase document through createDB. Order headers
 * touched are recounted by writeBackHToWK, and every write sits in one transaction committed only
 * after all rows pass. QC queue entries are appended after the commit, and the result holds the
 * last work number plus one row per purchase number.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.tool.LogUtils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.github.benmanes.caffeine.cache.Cache;
import com.sytenix.make.entity.WorkPlanLotNoEntity;
import com.sytenix.qc.QcCommon;
import com.sytenix.qc.queue.GenerateQCData;
import com.sytenix.qc.queue.QueueGenerateQC;
import com.sytenix.stock.entity.WPProcDetailEntity;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Description("生成派工单逻辑")
public class SvrMakePlanImportWK
        extends CustomEntityService<EmptyEntity, SvrMakePlanImportWK.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * One imported row, with the Column names as the sheet headers. When ProcCode_ is empty the
     * processes come from the part's BOM. When DeptCode_ is empty the department comes from each
     * process entry.
     */
    public static class DataInEntity extends CustomEntity {
        @Column(name = "订单单号", nullable = false)
        String OrdNo_;
        @Column(name = "订单单序", nullable = false)
        Integer OrdIt_;
        @Column(name = "制程", nullable = true)
        String ProcCode_;
        @Column(name = "派工数量", nullable = false)
        Double Num_;
        @Column(name = "上线时间", nullable = false)
        FastDate TBDate_;
        @Column(name = "部门代码", nullable = true)
        String DeptCode_;
    }

    /**
     * Optional hooks. getRemark supplies the remark for every plan of an order from its manage
     * number. needQc decides from the part's Class2_ whether a QC queue row is kept. With no
     * plugin the remark stays empty and every plan is queued.
     */
    public interface Plugin_SvrMakePlanImportWK extends Plugin {

        String getRemark(IHandle handle, String manageNo);

        boolean needQc(String partClass);
    }

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<DataInEntity> bodyIn) throws DataException {
        // The check runs before any query, so a user without append rights gets the message and
        // nothing is written.
        PassportRecord ps = new PassportRecord(handle, "make.plan.manage");
        DataValidateException.stopRun(Lang.as("您没有派工计划新增权限，不允许派工！"), !ps.isAppend());

        // Holds the order numbers that got a plan, so each order header is recounted once after
        // the loop however many rows name it.
        Set<String> items = new HashSet<>();
        List<DataRow> queueData = new ArrayList<>();
        DataSet dataOut = new DataSet();
        Optional<Plugin_SvrMakePlanImportWK> plugin = PluginFactory.getPlugin(handle, Plugin_SvrMakePlanImportWK.class);
        // Batch lookup of process master records, used below to skip codes that are unknown or
        // marked disabled.
        var procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // The lot numbers from getLotNo and every plan, department and purchase write happen
        // inside this transaction. The early returns below leave the block without reaching
        // tx.commit().
        try (Transaction tx = new Transaction(handle)) {
            // 取得每个订单项的批次号
            var map = getLotNo(handle, bodyIn);
            // 循环每一条派工单
            for (DataInEntity entity : bodyIn) {
                // Cached per session by order number, so several rows of one order load the header
                // once; an unknown order throws.
                var ordhEntity = getOrdHeadEntity(handle, entity.OrdNo_);
                // 由插件提供派工备注
                String remark = "";
                if (plugin.isPresent()) {
                    remark = plugin.get().getRemark(handle, ordhEntity.getManageNo_());
                }
                MysqlQuery cdsOrdB = new MysqlQuery(handle);
                // Loads the order line joined to its part. The same open query is later edited by
                // writeNum to store PlanNum_ and read by createDB for the part's CWCode_.
                cdsOrdB.add("select b.*,p.PartSource_,p.Class2_,p.CWCode_ from %s b", "OrdB");
                cdsOrdB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
                cdsOrdB.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                        .eq("b.TBNo_", entity.OrdNo_)
                        .eq("b.It_", entity.OrdIt_).build();
                cdsOrdB.open();
                // A missing line throws, while an unfinalized line or ToMK_ of 0 returns an error
                // DataSet; either way the loop stops at that row.
                if (cdsOrdB.eof())
                    throw new DataValidateException(String.format(Lang.as("订单 %s-%s 不存在！"), entity.OrdNo_, entity.OrdIt_));
                if (!cdsOrdB.getBoolean("Final_"))
                    return fail(Lang.as("订单项 %s-%s 还没有生效，不能进行派工"), entity.OrdNo_, entity.OrdIt_);
                if (cdsOrdB.getInt("ToMK_") == 0)
                    return fail(Lang.as("订单项 %s-%s 没有明确是否要安排生产，不能进行派工"), entity.OrdNo_, entity.OrdIt_);

                String partCode = cdsOrdB.getString("PartCode_");
                String class2 = cdsOrdB.getString("Class2_");
                List<String> procCodes = new ArrayList<>();
                // A given process becomes the only entry. Otherwise the level-2 BOM for the
                // order's customer supplies the list, and an empty list throws.
                if (Utils.isNotEmpty(entity.ProcCode_)) {
                    procCodes.add(entity.ProcCode_);
                } else {
                    ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
                    extendBom.init(handle, partCode);
                    extendBom.loadBomL2(ordhEntity.getCusCode_());
                    procCodes = extendBom.getProcCodes();
                    if (procCodes.isEmpty()) {
                        throw new DataValidateException(
                                String.format(Lang.as("未查到订单 %s-%s 对应的制程清单"), entity.OrdNo_, entity.OrdIt_));
                    }
                }
                int totalLeadDay = 0;
                // Each entry is split on backticks, so a typed ProcCode_ is split the same way.
                // "P01`D02`x`3" gives process P01, department D02 when the row has none, and 3
                // lead days. "P01" alone needs the row's DeptCode_, or it throws.
                for (String item : procCodes) {
                    String deptCode = entity.DeptCode_;
                    // 格式：制程代码`部门代码`...`前置天数
                    var arr = item.split("`");
                    String procCode = arr[0];
                    int leadDay = 0;
                    var procInfo = procBatch.get(procCode);
                    // Skipped processes add no lead days and produce no plan.
                    if (procInfo.isEmpty() || procInfo.get().getDisable_()) {
                        continue;
                    }
                    if (Utils.isEmpty(deptCode) && arr.length > 1) {
                        deptCode = arr[1];
                    }
                    if (Utils.isEmpty(deptCode)) {
                        throw new DataValidateException(Lang.as("派工部门不允许为空！"));
                    }
                    if (arr.length > 3) {
                        // A fourth part that is not an integer makes parseInt throw
                        // NumberFormatException.
                        leadDay = Integer.parseInt(arr[3]);
                    }
                    // Lead days add up along the list. With start date D and lead days 2 then 3,
                    // the plans are dated D+2 and D+5.
                    totalLeadDay += leadDay;
                    // 生成派工单
                    Integer lotNo = map.get(String.format("%s-%s", entity.OrdNo_, entity.OrdIt_));
                    // Every process of one order line gets the same lot number from the map,
                    // because the key is built exactly as in getLotNo.
                    String tbNo = createWP(handle, lotNo, entity, remark, cdsOrdB, partCode, procCode, deptCode,
                            totalLeadDay);
                    // Overwritten for each plan, so the head keeps only the last work number
                    // created.
                    dataOut.head().setValue("work_no_", tbNo);
                    items.add(entity.OrdNo_);
                    queueData.add(DataRow.of(
                            "part_code_", partCode,
                            "obj_code_", ordhEntity.getCusCode_(),
                            "tb_", TBType.WK.name(),
                            "src_no_", tbNo,
                            "check_num_", entity.Num_));
                    // 由插件判断是否需要生成检验资料
                    if (plugin.isPresent()) {
                        if (!plugin.get().needQc(class2)) {
                            // Drops the row just added, so only the current plan loses its QC
                            // entry.
                            queueData.removeLast();
                        }
                    }
                    // 回写部门主档的 ProcCode_
                    var deptOne = EntityOne.open(handle, DeptEntity.class, deptCode);
                    // Runs after the plan is written; an unknown department throws.
                    if (deptOne.isEmpty())
                        throw new DataQueryException(Lang.as("找不到部门代码：%s"), deptCode);
                    var deptEntity = deptOne.get();
                    // Only an empty ProcCode_ is filled, so a department keeps the first process
                    // dispatched to it.
                    if (Utils.isEmpty(deptEntity.getProcCode_())) {
                        deptEntity.setProcCode_(procCode);
                        deptOne.post(deptEntity);
                    }
                    // 直接委外的则需要生成采购单
                    if (deptEntity.getDepute_()) {
                        // Outsourced departments get one purchase document for each plan created.
                        createDB(handle, dataOut, entity, cdsOrdB, partCode, tbNo, deptEntity);
                    }
                }
            }
            // 回写订单单头派工状态
            for (String tbNo : items) {
                // Runs after all rows, so the header status sees every PlanNum_ written in this
                // call.
                writeBackHToWK(handle, tbNo);
            }
            // If anything threw earlier, this commit is never reached.
            tx.commit();
        }
        // Queued after the commit, one GenerateQCData for each plan, and only when QC is enabled
        // for the handle.
        if (QcCommon.isEnabled(handle)) {
            QueueGenerateQC queue = SpringBean.get(QueueGenerateQC.class);
            for (var dataRow : queueData) {
                GenerateQCData data = new GenerateQCData();
                data.setDataIn(List.of(dataRow));
                data.setType(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验);
                data.setStatus(0);
                queue.appendToLocal(handle, data);
            }
        }
        return dataOut.setOk();
    }

    private OrdHeadEntity getOrdHeadEntity(IHandle handle, String ordNo) throws DataQueryException {
        // The cache key name comes from LogUtils.line() and holds up to 100 entries. An empty
        // EntityOne is cached too, so a missing order keeps throwing for the session.
        Cache<String, EntityOne<OrdHeadEntity>> cache = handle.getSession().getCache(LogUtils.line(), 100);
        var result = cache.get(ordNo, (temp) -> EntityOne.open(handle, OrdHeadEntity.class, ordNo));
        if (result.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到订单编号：%s"), ordNo);
        }
        return result.get();
    }

    private String createWP(IHandle handle, Integer lotNo, DataInEntity entity, String remark,
                            MysqlQuery cdsOrdB, String partCode, String procCode, String deptCode,
                            int totalLeadDay)
            throws ServiceExecuteException, DataValidateException {
        // The sequence counts across all lines of the order: with existing plans up to It_ 4 the
        // new plan gets 5.
        int it = getWorkPlanMaxIt(handle, entity.OrdNo_);
        // 生成派工单
        var many = EntityMany.open(handle, WorkplanEntity.Ix_Workplan.class, entity.OrdNo_);
        var workPlan = many.newEntity();

        // Each call takes a fresh WK number, so one imported row with three processes yields three
        // plan numbers.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.WK);
        workPlan.setTBNo_(tbNo);
        it++;
        workPlan.setIt_(it);
        // Start date shifted by the accumulated lead days from process.
        workPlan.setTBDate_(entity.TBDate_.inc(Datetime.DateType.Day, totalLeadDay).toFastDate());
        workPlan.setOrdNo_(entity.OrdNo_);
        workPlan.setOrdIt_(entity.OrdIt_);
        workPlan.setDeptCode_(deptCode);
        workPlan.setNum_(entity.Num_);
        workPlan.setLotNo_(lotNo);
        workPlan.setToBA_(0);
        workPlan.setProcCode_(procCode);
        workPlan.setOriUP_(getLastOriUP(handle, entity.OrdNo_, partCode, deptCode));
        workPlan.setRemark_(remark);
        // The plan is stored before the QR call, and posted again below once the returned code is
        // set.
        many.post(workPlan);

        // 派工单二维码
        {
            DataRow data = new DataRow();
            data.setValue("tbNo", tbNo);
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(handle.getCorpNo());
            qrEntity.setData_(data.json());
            qrEntity.setName_(Lang.as("派工二维码"));
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
            qrEntity.setClass_("wpInfo");
            // Asks the QR service for a code whose JSON payload holds the plan number and expires
            // in 99 years; a service failure throws through elseThrow.
            workPlan.setQRCode_(CspServer.target(ApiQRCode.class)
                    .create(handle, new DataRow().loadFromEntity(qrEntity)).elseThrow().getString("code_"));
        }
        // Saves the QR code onto the plan that was already posted.
        many.post(workPlan);

        // 回写计划数量
        writeNum(handle, entity.Num_, cdsOrdB);

        // 添加制程流程
        if (Utils.isNotEmpty(procCode)) {
            String wpNo = workPlan.getTBNo_();
            // Guards the process detail key, which needs the plan number.
            if (Utils.isEmpty(wpNo)) {
                throw new RuntimeException("WPNo_ is null");
            }
            var one = EntityOne.open(handle, WPProcDetailEntity.class, wpNo, procCode);
            // Inserts the plan's process detail only if none exists for this plan and process,
            // starting as dispatched with zero quantities.
            one.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(wpNo);
                item.setProcCode_(procCode);
                item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                item.setOPNum_(0d);
                item.setTFNum_(0d);
            });
        }
        return tbNo;
    }

    // 取得最新的派工序号
    private int getWorkPlanMaxIt(IHandle handle, String ordNo) {
        // Reads only the highest It_ of the order's plans and returns 0 when the order has none.
        MysqlQuery dsPlan = new MysqlQuery(handle);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", ordNo).build();
        dsPlan.add("order by It_ desc");
        dsPlan.setMaximum(1);
        dsPlan.open();
        if (!dsPlan.eof())
            return dsPlan.getInt("It_");
        else
            return 0;
    }

    private void createDB(IHandle handle, DataSet dataOut, DataInEntity entity, MysqlQuery cdsOrdB,
                          String partCode, String tbNo, DeptEntity deptEntity)
            throws DataException {
        // Builds and saves one purchase document (DB type) for the plan number tbNo, with a single
        // line for the order's part and quantity.
        CreatePur pur = new CreatePur(handle);
        DaStore store = SpringBean.get(DaStore.class);
        store.setSession(handle.getSession());

        String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
        store.open(newTBNo);
        // 先取得部门名称，部门简要名称即为供应商名称
        String[] split = deptEntity.getName_().split("-");
        String supName = split[split.length - 1];

        // 根据部门简要名称取得供应商主档
        SupInfoEntity sup = EntityOne.open(handle, SupInfoEntity.class, o -> {
            o.eq("ShortName_", supName);
        }).getElseThrow(() -> new DataQueryException(Lang.as("没有找到供应商 %s"), supName));

        String whCode = "";
        // Warehouse order: the supplier's own warehouse, else the company default, replaced by the
        // user's local inbound default when set.
        if (sup.getCWCode_().isPresent()) {
            whCode = sup.getCWCode_().get();
        } else {
            whCode = DefaultCWCode.getString(handle);

            String temp = Application.getBean(LocalDefaultWHIn.class).getValue(handle, handle.getUserCode());
            if (!Utils.isEmpty(temp)) {
                whCode = temp;
            }
        }
        String currency;
        boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
        // With the FrmCurrencyRate menu ordered, the supplier's currency is used; otherwise the
        // default one. An empty result falls back to DefaultCurrency(). The rate is the currency's
        // NewRate_, or 1 when the currency is not found.
        if (isOrderMenu) {
            currency = sup.getCurrency_();
        } else {
            currency = currencyRate.getDefaultCurrency(handle);
        }
        if (Utils.isEmpty(currency)) {
            currency = currencyRate.DefaultCurrency();
        }
        double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                .map(CurrencyHeadEntity::getNewRate_).orElse(1d);
        String supCode = sup.getCode_();
        MysqlQuery cdsTranH = store.getQuery(0);
        pur.appendPurH(cdsTranH, newTBNo, supCode, tbNo, whCode);
        // Fills in what appendPurH does not set: receive date from the import row, currency, rate
        // and the outsourced-process type.
        cdsTranH.edit();
        cdsTranH.setValue("ReceiveDate_", entity.TBDate_);
        cdsTranH.setValue("Currency_", currency);
        cdsTranH.setValue("ExRate_", exRate);
        cdsTranH.setValue("DBType_", PurHeadEntity.DBTypeEnum.委外制程);
        cdsTranH.post();
        // Each purchase document adds its own row to the result, so several outsourced plans give
        // several DBNo_ rows.
        dataOut.createDataRow().setValue("DBNo_", newTBNo);
        double inUP = 0d;
        // 通过供应商单价循环取值器取得供应商对应产品的价格
        GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
        price.prepare(partCode);
        // 若供应商币别不是本币
        if (!currency.equals(currencyRate.DefaultCurrency())) {
            inUP = price.of(partCode).orGetCDPrice(currency, entity.Num_, true).get();
        } else {
            inUP = price.of(partCode).orGetCDPrice(entity.Num_, true).orGetBasePrice().orElse(inUP);
        }
        // A zero price falls back to the part's InUP_ only when the currency menu is not ordered.
        if (inUP == 0d && !isOrderMenu) {
            PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
            inUP = part != null ? part.getInUP_().doubleValue() : 0d;
        }
        String dbNo = store.getQuery(0).getString("TBNo_");
        FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
        MysqlQuery cdsTranB = store.getQuery(1);
        String cwCode = cdsOrdB.getString("CWCode_");
        Optional<StockCWListEntity> stock = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
        // The line goes to the part's own warehouse when it is non-empty and listed in
        // StockCWList, else to the header warehouse.
        if (!"".equals(cwCode) && stock.isPresent()) {
            pur.appendPurB(cdsTranB, null, dbNo, partCode, entity.Num_, inUP, false, receiveDate, "", cwCode,
                    entity.OrdNo_, entity.OrdIt_, false);
        } else {
            pur.appendPurB(cdsTranB, null, dbNo, partCode, entity.Num_, inUP, false, receiveDate, "", whCode,
                    entity.OrdNo_, entity.OrdIt_, false);
        }
        store.save();
    }

    /**
     * Reserves one lot per distinct order line in the import: the next number is the highest
     * existing No_ plus 1, or 1 when there is none. Repeated keys reuse the first reservation. The
     * rows are inserted before any row is checked.
     */
    private Map<String, Integer> getLotNo(IHandle handle, List<DataInEntity> bodyIn) {
        Map<String, Integer> map = new HashMap<>();
        for (var entity : bodyIn) {
            String key = String.format("%s-%s", entity.OrdNo_, entity.OrdIt_);
            if (map.containsKey(key)) {
                continue;
            }
            var many = EntityMany.open(handle, WorkPlanLotNoEntity.class, entity.OrdNo_,
                    entity.OrdIt_.toString());
            int lotNo = many.stream().mapToInt(WorkPlanLotNoEntity::getNo_).max().orElse(0) + 1;
            // The lot quantity is the smallest Num_ among import rows for the same line: rows of
            // 100 and 60 give a lot of 60.
            double workNum = bodyIn.stream().filter(item -> key.equals(String.format("%s-%s", item.OrdNo_, item.OrdIt_)))
                    .mapToDouble(item -> item.Num_).min().orElse(0);
            many.insert(item -> {
                item.setMake_no_(entity.OrdNo_);
                item.setMake_it_(entity.OrdIt_);
                item.setNo_(lotNo);
                item.setPrint_times_(0);
                item.setNum_(workNum);
            });
            map.put(key, lotNo);
        }
        return map;
    }

    // 写回单头 ToWK_
    private void writeBackHToWK(IHandle handle, String tbNo) {
        // Each line of the order is rated 2 when dispatch or production is marked finished. It is
        // 1 when PlanNum_ minus BackNum_ reaches MakeNum_, else 0. The header gets 0 if any line
        // is 0, else 1 if any line is 1, else 2.
        var ordBodyEntity = EntityMany.open(handle, OrdBodyEntity.class, tbNo);
        var ordHeadEntity = EntityOne.open(handle, OrdHeadEntity.class, tbNo);
        var count = new CountRecord(ordBodyEntity.dataSet()).run(rs -> {
            if (rs.getInt("ToWK_") == 2) {
                return "2";
            }
            if (rs.getInt("MKFinish_") == 2) {
                return "2";
            }
            // PlanNum 100, BackNum 10 and MakeNum 90 give "1". A fully planned line thus keeps the
            // header at 1 until it is marked finished.
            return rs.getDouble("PlanNum_") - rs.getDouble("BackNum_") >= rs.getDouble("MakeNum_") ? "1" : "0";
        });
        OrdHeadEntity ordhEntity = ordHeadEntity.get();
        if (count.getCount("0") > 0) {
            // 派工未完成
            ordhEntity.setToWK_(0);
        } else if (count.getCount("1") > 0) {
            // 派工处理中
            ordhEntity.setToWK_(1);
        } else {
            // 派工完成
            ordhEntity.setToWK_(2);
        }
        ordHeadEntity.post(ordhEntity);
    }

    /**
     * PlanNum_ is the largest per-process total of the line's plans. Process P01 with 100+50 and
     * P02 with 100 gives 150. The new plan is already posted, so it counts; the num argument is
     * not read.
     */
    private void writeNum(IHandle handle, double num, MysqlQuery cdsOrdB)
            throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ProcCode_,sum(Num_) as PlanNum_ from %s", "WorkPlan");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("OrdNo_", cdsOrdB.getString("TBNo_"))
                .eq("OrdIt_", cdsOrdB.getInt("It_")).build();
        query.add("group by ProcCode_");
        query.open();
        double planNum = query.records().stream().mapToDouble(item -> item.getDouble("PlanNum_")).max().orElse(0);
        cdsOrdB.edit();
        cdsOrdB.setValue("PlanNum_", planNum);
        cdsOrdB.post();
    }

    /**
     * Takes OriUP_ from the most recent plan of the same department dated today or earlier. Only
     * plans on finalized lines of other orders for this part count, and the result is 0 when there
     * are none.
     */
    private Double getLastOriUP(IHandle handle, String ordNo, String partCode, String deptCode) {
        // 取得新工单的原始单价
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select OriUP_ from %s", "WorkPlan");
        ds.add("where CorpNo_='%s' and TBDate_<='%s' and DeptCode_='%s'", handle.getCorpNo(), new Datetime().getDate(),
                Utils.safeString(deptCode));
        ds.add("and concat(OrdNo_,OrdIt_) in(");
        ds.add("select concat(TBNo_,It_) from %s where CorpNo_='%s' and PartCode_='%s'", "OrdB", handle.getCorpNo(), partCode);
        ds.add("and TBNo_<>'%s' and Final_=1)", ordNo);
        ds.add("order by TBDate_ desc");
        ds.openReadonly();
        return ds.eof() ? 0d : ds.getDouble("OriUP_");
    }

    /**
     * Builds an error DataSet whose message is the pattern filled with the given values.
     */
    public DataSet fail(String message, Object... obj) {
        return new DataSet().setMessage(String.format(message, obj)).setError();
    }
}
