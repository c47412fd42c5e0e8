/*
 * Makes an outsourced-receipt document of type AA effective. updateFinal loads the head and body
 * queries and runs a chain of checks. It then walks every body row once to price the row, save lot
 * numbers, create linked AD or OP documents for DB purchase lines, and queue stock, MRP,
 * outsourced and payable changes on one UpdateManager. The queued book changes are applied
 * together by um.execute(), which runs only after the head has been posted as status 1. For a
 * draft in a cloud warehouse, when isSrcIS is false, the rows stay non-final and UpdateStatus4
 * moves the head to status 3 instead. The private helpers each serve one step: purchase look-ups,
 * serial scan checks, copying barcodes and serials from the supplier's linked corporation, and
 * delivery quantity checks.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_AB;
import com.sytenix.stock.services.UpdateLineStock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.options.corp.CostPriceSet;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableUpdateCWByBill;
import site.diteng.common.admin.services.options.corp.UpdateInUPFromAA;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.utils.MessageUtils;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.services.TSupPrice;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.trade.api.ApiTranAA;

/**
 * Prototype-scoped Spring bean, so each bean lookup or injection yields a new instance rather than
 * a shared singleton.
 */
@Component
@Scope("prototype")
public class TranAAProcess extends CustomService {
    /**
     * Used only when the FrmCurrencyRate menu is enabled. It rounds row and head amounts in the
     * document currency and converts the total into the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Extension point found through PluginFactory. When a plugin is present it can stop
     * finalization, override the zero-price rule per row, take over lot-number saving for
     * lot-managed parts, and run code after the head is posted.
     */
    public interface Plugin_TranAAProcess_updateFinal extends Plugin {
        /**
         * Called after the date check and before the workflow and stock steps. Returning true
         * makes updateFinal stop at once with an error result.
         */
        boolean updateFinal_verify(IHandle handle, MysqlQuery curTranAA, DataSet dataOut);

        /**
         * Called only for a row whose OriUP_ was 0 and whose supplier price was looked up.
         * Returning true skips the built-in check that rejects a zero price for parts that are not
         * customer-supplied.
         */
        boolean execute_verifyBody(MysqlQuery cdsTranB, int it, double oriUP) throws DataValidateException;

        /**
         * When a plugin exists, this replaces both built-in lot-number paths for lot-managed parts
         * outside cloud warehouses. updateFinal does not use its boolean result.
         */
        boolean updateFinal_lotNo(IHandle handle, LotNo_AB bean, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;

        /**
         * Runs near the end, after the books, ERP upload and reply head are done. The default does
         * nothing.
         */
        default void updateFinal_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        }
    }

    /**
     * Fills the given head and body queries for tbNo and returns the local result set. Rows for
     * created AD and OP documents go into that returned set, while reply head fields go into
     * dataOut(). The stored head status must be neither 1 nor -1. The method returns OK early,
     * without finalizing, in two cases: a workflow check that parks the document in status 2, and
     * a cloud draft moved to status 3.
     */
    public DataSet updateFinal(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        DataSet dataOut = new DataSet();
        // Both flags come from the caller's input head. Either one lifts the permission
        // requirement, and isSrcIS also changes how cloud warehouses are handled further down.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        boolean isSrcIS = dataIn().head().getBoolean("isSrcIS");

        // 无生效权限且非异步、非云仓来源时不允许生效
        var ps = new PassportRecord(this, "purchase.stock.in");
        // stopRun throws only when its condition is true, that is, when the user lacks the
        // permission and the call is neither async nor isSrcIS.
        DataValidateException.stopRun(Lang.as("您没有委外入库单生效权限，不允许生效单据！"), !ps.isFinish() && !(isAsync || isSrcIS));

        // 打开单据
        TAppTranAA app0 = Application.getBean(this, TAppTranAA.class);
        // Loads the head of tbNo into cdsTranH and its rows into cdsTranB. All later reads and
        // edits go through these two queries.
        app0.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        var wCodeH = DitengCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));

        // The head and every body warehouse must fall on the same side of the cloud-warehouse
        // test: both cloud or both not. Example: a cloud head with one row in an ordinary
        // warehouse fails on that row.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            var wCodeB = DitengCommon.checkCwCodeRepair(this, cdsTranB.getString("CWCode_"));
            if (!wCodeB && wCodeH) {
                throw new DataValidateException(Lang.as("单头仓别为云仓,单身包含其他仓别,请保持仓别一致"));
            }
            if (wCodeB && !wCodeH) {
                throw new DataValidateException(Lang.as("单身仓别包含云仓,单头为其他仓别,请保持仓别一致"));
            }
        }

        // 单据日期如果大于当月则不允许生效
        Datetime tbDate = cdsTranH.getDatetime("TBDate_");
        // Compares month starts, so any day in the current month or an earlier month passes. Only
        // a date in a later month is refused.
        if (tbDate.toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), tbDate));
        }
        Optional<Plugin_TranAAProcess_updateFinal> plugins = PluginFactory.getPlugin(this, Plugin_TranAAProcess_updateFinal.class);
        //插件过账verify
        if (plugins.isPresent()) {
            // The plugin receives the service's dataOut(), so it can write its own message there
            // before the error result is returned.
            if (plugins.get().updateFinal_verify(this, cdsTranH, dataOut()))
                return dataOut.setError();
        }
        // 验证数量必须等于维护的数量
        if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !"184022".equals(getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select PurNo_,PurIt_,sum(Num_) as Num_ from %s", "TranA2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            ds.add("group by PurNo_,PurIt_");
            ds.openReadonly();
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();
            // Only lines present in both sums are compared. Example: TranA2B sums 100 for a
            // purchase line while its boxes sum 98, so the exact comparison fails and finalization
            // stops.
            while (ds1.fetch()) {
                if (ds.locate("PurNo_;PurIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))) {
                    if (ds.getDouble("Num_") != ds1.getDouble("Num_"))
                        throw new DataValidateException(String.format(Lang.as("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！"), ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                }
            }
        }

        // 判断是否使用工作流进行审核
        var tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        var tbKey = DataRow.of("tb", tb.name());
        // The workflow flag is read per document type. getHeadOutElseThrow makes a failed option
        // lookup abort finalization.
        var isWorkflowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, tbKey).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (isWorkflowEnabled) {
            // 获取工作流类型
            var flowKey = TbUtils.getFlowClass(this, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowKey);
            // The body rows are attached to the head row as JSON in a tranB field, so the workflow
            // check sees the rows too.
            cdsTranH.setValue("tranB", cdsTranB.json());
            // A failed check sets the document to status 2 and returns OK with WorkFlow_ set. No
            // stock, price or lot-number step has run at this point.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return dataOut.setOk();
            }
        }

        // 启用明细序号管理
        boolean isSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        // The two queries are created once and reused for every row's serial update in
        // updateCwCodeAndStatus. Scans are validated here, before the row loop, so a mismatch
        // stops finalization before any row is edited.
        if (isSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            validatePartSecurity(tbNo);
        }

        TSupPrice supUP = new TSupPrice(this);
        //查询单据仓别是否开启
        TWHControl whs = TWHControl.getWHControl(this);

        // 验证该单据的结算月份的结帐状态
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // Status_ is still the stored value before finalization; 1 and -1 are the only states
        // refused here.
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        // Documents with pay type 2 are refused.
        if (cdsTranH.getInt("PayType_") == 2) {
            throw new DataValidateException(Lang.as("暂不支持代收！"));
        }

        // This head edit is posted before the rows are processed. whCode keeps the original
        // warehouse, even when whcNone replaces WHCode_ with a generic label.
        cdsTranH.edit();
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();
        // status is read after the post. Because 1 and -1 were refused above, it holds the
        // pre-final state. Later branches compare it to 0, a draft, and to 3, the state
        // UpdateStatus4 sets.
        int status = cdsTranH.getInt("Status_");
        // Cloud-warehouse flag for the original head warehouse. Together with status and isSrcIS
        // it decides whether the rows become final now.
        boolean checkCwCodeRepair = DitengCommon.checkCwCodeRepair(this, whCode);
        // A document whose manage number starts with OD updates that notice through updateODToAB
        // with 1.
        if (!"".equals(cdsTranH.getString("ManageNo_")) && cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name())) {
            //生产通知单增加一张入库单，并更改其状态
            TAppTranAA.updateODToAB(this, cdsTranH.getString("ManageNo_"), 1);
        }

        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        // Stock, MRP and outsourced changes are queued on um during the row loop, and um.execute()
        // applies them after the head is posted. The book month follows the head date, which may
        // just have been reset to today.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        var book1 = new StockTotalBook().setUpdateLastDate(true);
        // With UpdateInUPFromAA on and CostPriceSet off, both the last in-price and the cost price
        // are updated. With CostPriceSet on, only the last in-price is updated.
        boolean updateInUP = UpdateInUPFromAA.isOn(this);
        book1.setUpdateInUP(updateInUP);// 根据配置更新最近入库单价
        boolean useCostUp = CostPriceSet.isOn(this);
        book1.setUpdateCostUP(updateInUP && !useCostUp);// 根据配置可更新商品成本单价
        um.addBook(book1);
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        List<String> items = new ArrayList<>();
        Set<String> bcNos = new HashSet<>();
        // 构建库存明细账记录
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        //出入库单据有开启则以单据本身得来源为准, 且默认情况来源为单据
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource
                .callLocal(this, DataRow.of("tb", TBType.AA.name()))
                .getHeadOutElseThrow()
                .getInt("LotNoSource_");
        // A configured source of 0 is treated as 1, so the lot number defaults to the document
        // number. Source 2 uses the purchase number, and any other value uses the purchase manage
        // number.
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }

        // Collects a stock-number log entry for each row booked into stock.
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // Running totals over final rows only. They become the head's Amount_, TOriAmount_ and
        // BoxAmount_.
        double fOriAmount = 0, fBoxOriAmount = 0;
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AA);
        // 获取默认部门
        EntityMany<DeptEntity> deptEntities = EntityMany.open(this, DeptEntity.class, (SqlWhere ops) -> {
            ops.eq("MakeDept_", true);
        });
        if (deptEntities.isEmpty()) {
            throw new DataValidateException(String.format("生产部门没有找到，请前往部门资料维护进行<a href='TFrmDeptInfo'>设置</a>"));
        }
        String deptCode = deptEntities.get(0).getCode_();
        // sum adds Num_ of every row, final or not, and becomes SumNum_. map gathers one notice
        // text per purchasing user.
        double sum = 0;
        Map<String, String> map = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 验证金额与数量加单价必须相一致
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) || "224005".equals(this.getCorpNo())) {
                // 跳过备料
                if (cdsTranB.getDouble("SpareNum_") == 0) {
                    if (cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) != PartinfoEntity.PartSourceEnum.客供件) {
                        // 有可能会存在保留4位小数的情况 oriAmount = num * oriUP，旧的验证会无法通过
                        double x = cdsTranB.getDouble("Num_") == 0 ? 0 : Utils.roundTo(cdsTranB.getDouble("OriAmount_") / cdsTranB.getDouble("Num_"), -4);
                        double y = Utils.roundTo(x, -4);
                        x = Utils.roundTo(y - cdsTranB.getDouble("OriUP_"), -4);
                        if (Math.abs(x) > 0.1)
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 的数量*单价与金额不一致，不允许生效！")
                                    , cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                }
            }

            String purNo = cdsTranB.getString("PurNo_");
            String purIt = cdsTranB.getString("PurIt_");
            String partCode = cdsTranB.getString("PartCode_");
            double num = cdsTranB.getDouble("Num_");

            // A row whose purchase number starts with DB must have both a purchase head and a
            // purchase body. The head's DBType_ decides whether a linked AD or OP document is
            // created.
            if (purNo.startsWith(TBType.DB.name())) {
                var purHeadEntity = EntityQuery.findOne(this, PurHeadEntity.class, purNo)
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到委外采购单头 %s"), purNo));
                var purBodyEntity = EntityQuery.findOne(this, PurBodyEntity.class, purNo, purIt)
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到委外采购单身 %s"), purNo));
                // For the work-order type, the dept and line come from the order head named by
                // ManageNo_ when that is set. Otherwise the default making department and an empty
                // line are used. deptCode is reset on each row, so one row's order dept does not
                // carry into the next row.
                if (purHeadEntity.getDBType_() == PurHeadEntity.DBTypeEnum.委外制令) {
                    String lineCode = "";
                    deptCode = deptEntities.get(0).getCode_();
                    if (!Utils.isEmpty(purHeadEntity.getManageNo_())) {
                        var one = EntityQuery.findOne(this, OrdHeadEntity.class, purHeadEntity.getManageNo_());
                        deptCode = one.get().getDeptCode_();
                        lineCode = one.get().getLineCode_();
                    }
                    // 生成对应的 AD 单据
                    var dataIn = new DataSet();
                    dataIn.head().setValue("CostCorpNo_", cdsTranH.getString("CostCorpNo_")).setValue("TBDate_", tbDate)
                            .setValue("DeptCode_", deptCode).setValue("LineCode_", lineCode)
                            .setValue("TBNo_", tbNo).setValue("WHCode_", whCode).setValue("TB_", TBType.AA.name());
                    dataIn.createDataRow().setValue("It_", 1).setValue("PartCode_", partCode).setValue("OutNum_", num)
                            .setValue("OriUP_", cdsTranB.getDouble("OriUP_"))
                            .setValue("OrdNo_", purBodyEntity.getODNo_()).setValue("OrdIt_", purBodyEntity.getODIt_())
                            .setValue("Remark_", cdsTranB.getString("Remark_"))
                            .setValue("Rate1_", cdsTranB.getDouble("Rate1_"))
                            .setValue("Num1_", cdsTranB.getDouble("Num1_"))
                            .setValue("WPNo_", "")
                            .setValue("DefaultCW_", cdsTranB.getString("DefaultCW_"));
                    var data = StockServices.TAppTranAD.appendTranAD.callLocal(this, dataIn)
                            .elseThrow();
                    var adNo = data.head().getString("TBNo_");
                    // Each created AD number is added as a row of the returned set.
                    dataOut.createDataRow().setValue("ADNo_", adNo);
                    // 更新 AD 单据的领用部门
                    UpdateLineStock upTakeDept = Application.getBean(this, UpdateLineStock.class);
                    upTakeDept.setTbNo(adNo);
                    upTakeDept.setIt(1);
                    upTakeDept.setTBDate(data.head().getFastDate("TBDate_"));
                    // The dept code passed on is cut to its first 12 characters; for example, a
                    // 15-character code keeps only 12.
                    upTakeDept.setDeptCode(deptCode.length() > 12 ? deptCode.substring(0, 12) : deptCode);
                    upTakeDept.setPartCode(partCode);
                    upTakeDept.setInNum(num);
                    upTakeDept.exec();
                } else if (purHeadEntity.getDBType_() == PurHeadEntity.DBTypeEnum.委外制程
                        && Utils.isNotEmpty(purHeadEntity.getManageNo_())
                        && purHeadEntity.getManageNo_().startsWith(TBType.WK.name())
                ) {
                    var data = SpringBean.get(SvrODToTBCreateOPByWKNo.class)
                            .execute(this, DataRow.of(
                                    "WKNo_", purHeadEntity.getManageNo_(),
                                    "OutNum_", num - cdsTranB.getDouble("InvalidNum_")
                            ).toDataSet());
                    // A failed OP creation becomes an unchecked exception that carries the service
                    // message.
                    if (data.isFail())
                        throw new RuntimeException(data.message());
                    dataOut.createDataRow().setValue("OPNo_", data.head().getString("TBNo_"));
                }
            }
            // Row identity key: part, spare flag, supplier delivery number and line, purchase
            // number and line, joined by backticks, e.g. P01`0`BC9`2`DB5`1. Two rows with the same
            // key stop finalization. The same part as a spare row and a non-spare row is allowed.
            String partCodeFree = partCode + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`"
                    + cdsTranB.getString("SupBCNo_") + "`" + cdsTranB.getString("SupBCIt_") + "`" + cdsTranB.getString("PurNo_");
            partCodeFree += "`" + cdsTranB.getString("PurIt_");
            if (items.contains(partCodeFree))
                throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"), partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            items.add(partCodeFree);
            cdsTranB.edit();
            // Lot numbers are saved only for lot-managed parts, and never when the head warehouse
            // is a cloud warehouse. Order of priority: the plugin, then box maintenance, then the
            // configured source.
            if (bean.isUseLotNo(this, partCode) && !checkCwCodeRepair) {
                // 如果启用外挂批号自行实现则进入
                if (plugins.isPresent()) {
                    plugins.get().updateFinal_lotNo(this, bean, cdsTranH, cdsTranB);
                }
                else if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    // 按分箱维护数据保存批号
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
                    cdsTmp.add("and OrdNo_='%s' and OrdIt_='%s'", purNo, purIt);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(String.format(Lang.as("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    while (cdsTmp.fetch()) {
                        bean.save(tbNo, cdsTmp.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), partCode, cdsTmp.getDouble("Num_"), cdsTranB.getString("CWCode_"), "", cdsTranH.getFastDate("TBDate_"));
                    }
                } else {
                    // Configured-source path: one lot record for the whole row quantity. If the
                    // required source value is empty, finalization stops.
                    String lotNo;
                    if (lotNoSource == 1) {
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) {
                        lotNo = cdsTranB.getString("PurNo_");
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是采购单号，采购单号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    } else {
                        lotNo = this.getPurManageNo(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"));
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是采购管理编号，采购管理编号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    }
                    var fastDate = cdsTranB.getString("ProductionDate_");
                    // An empty production date is filled with the head date, stored on the row,
                    // and then used for the lot record.
                    if ("".equals(fastDate)) {
                        cdsTranB.setValue("ProductionDate_", cdsTranH.getFastDate("TBDate_"));
                    }
                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cdsTranB.getString("CWCode_"), "", cdsTranB.getFastDate("ProductionDate_"));
                }
            }
            // Every row's quantity counts, including spare rows and cloud-draft rows.
            sum += num;

            double oriUP = cdsTranB.getDouble("OriUP_");
            // Only a zero price is replaced. With a purchase number, the supplier price for that
            // purchase is looked up; otherwise the part's general supplier price is used.
            if (oriUP == 0) {
                if (!"".equals(cdsTranB.getString("PurNo_")))
                    oriUP = supUP.getPrice(cdsTranB.getString("PurNo_"), partCode);
                else
                    oriUP = supUP.getPrice(partCode);

                // Without a plugin, or when the plugin returns false, a price that is still zero
                // is rejected unless the part is customer-supplied.
                if (plugins.isEmpty() || !plugins.get().execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"), oriUP)) {
                    if (oriUP == 0 && cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) != PartinfoEntity.PartSourceEnum.客供件)
                        throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
                }
                cdsTranB.setValue("OriUP_", oriUP);
                // The discount follows the new price. With no GoodUP_, GoodUP_ takes the price
                // itself and the discount is 1. Otherwise the discount is price divided by GoodUP_
                // to two decimals, e.g. 8 / 10 gives 0.8.
                if (cdsTranB.getDouble("GoodUP_") == 0) {
                    cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
                    cdsTranB.setValue("Discount_", 1);
                } else {
                    if (cdsTranB.getDouble("OriUP_") != 0)
                        cdsTranB.setValue("Discount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") / cdsTranB.getDouble("GoodUP_"), -2));
                }
            }

            // Amounts are recomputed as quantity times price. Without currency management they are
            // rounded to 2 decimals; with it they are formatted by the head currency. The customer
            // plugin and corporation checked above keep their entered OriAmount_, but
            // BoxOriAmount_ is always recomputed.
            if (!isOrderMenu) {
                if (!"224005".equals(this.getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
            } else {
                if (!"224005".equals(this.getCorpNo()) && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }

            // 只报价一个单位
            if (!multiQuote) {
                // 箱数金额
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                if (cdsTranB.getDouble("Num1_") != 0)
                    cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
            }

            // Spare rows carry no value. Both amounts are zeroed and the whole quantity becomes
            // spare, so the stock in-amount below is 0 for them.
            if (cdsTranB.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OriAmount_", 0);
                cdsTranB.setValue("BoxOriAmount_", 0);
                cdsTranB.setValue("SpareNum_", cdsTranB.getDouble("Num_"));
            }
            // In none or head mode, every row gets the head warehouse. In body mode, each row must
            // name its own warehouse.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    }
                    break;
            }

            // 如果是云仓直接继续走
            if (status == 0 && checkCwCodeRepair && !isSrcIS) {
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
            } else {
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();

                //合计
                fOriAmount += cdsTranB.getDouble("OriAmount_");
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");

                // Read after the post, so both values reflect the spare and price changes above.
                double spareNum = cdsTranB.getDouble("SpareNum_");
                oriUP = cdsTranB.getDouble("OriUP_");

                // Stock quantity and value are booked only when isSrcIS is false, and the
                // in-amount excludes spare quantity. Example: Num_ 10, SpareNum_ 0 and price 5
                // give 50. The MRP entry is booked in both cases, with the quantity negated.
                if (!isSrcIS) {
                    //增加库存量
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(partCode);
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
                    stockData.setInUP(oriUP);
                    stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);

                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), partCode, cdsTranB.getString("CWCode_"), num, 1);
                }
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(partCode);
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            }

            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                // 更新采购单的入库数量
                if (status == 3 || !checkCwCodeRepair || isSrcIS) {
                    TAppTranAA.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), partCode, cdsTranB.getDouble("Num_"));
                }
                // 扣除委外件的采购量
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    var entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                            .isEmptyThrow(() -> new DataValidateException(Lang.as("供应商不存在！")));

                    if (!entity.get().getDepute_()) {
                        throw new DataValidateException(Lang.as("不是委外供应商,不允许生效！"));
                    }
                    TAppTranAA.updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"), partCode,
                            cdsTranB.getDouble("Num_"));
                }
                // One notice per purchasing user. The first row for a user starts the text with
                // the document link, and every row appends a purchase line with its manage number
                // and quantity.
                if (status == 3 || !checkCwCodeRepair || isSrcIS) {
                    String tmpUser = getPurSalesCode(purNo);
                    if (Utils.isEmpty(map.get(tmpUser))) {
                        String subject = String.format("进货通知<br/>委外入库单号：<a href=\"TFrmTranAA.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                        map.put(tmpUser, subject);
                    }
                    String manageNo = this.getPurManageNo(purNo, cdsTranB.getString("PurIt_"));
                    String subject = String.format("<br/>采购单号：<a href=\"TFrmTranDA.modify?tbNo=%s\">%s-%s</a>(%s) ，\n"
                                    + "(%s)品名规格：<a href=\"PartInfo?code=%s\">%s %s</a>，入库数量：%s\n",
                            purNo, purNo, cdsTranB.getInt("PurIt_"), manageNo,
                            partCode, partCode, cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"),
                            cdsTranB.getDouble("Num_"));
                    map.put(tmpUser, map.get(tmpUser) + subject);
                }
            }

            // Rows that come from a supplier delivery note: the quantity check applies to one
            // corporation only, barcodes are copied, and the note number is kept so the note can
            // be marked effective after posting.
            if (!"".equals(cdsTranB.getString("SupBCNo_"))) {
                // 校验进货数量不能超过上游供应商销售单数量
                if ("171005".equals(this.getCorpNo())) {
                    verifyNum(cdsTranH.getString("SupCode_"), cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"),
                            cdsTranB.getDouble("Num_"));
                }

                appendBarcode(cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"), cdsTranH.getString("SupCode_"));
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }

            // Moves the scanned serials of this row to the row's warehouse and marks their
            // transaction records final.
            if (isSecurity) {
                updateCwCodeAndStatus(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"), cdsTranB.getString("CWCode_"),
                        cdsTranH.getString("TBDate_"), cdsTranB.getString("Remark_"));
            }
            //如果开启了按单据更新物料仓别，把单据中的仓别存档在物料资料中
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            String defalutCW = cdsTranB.getString("DefaultCW_");
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_")
                    && !defalutCW.equals(partInfo.get().getDefaultCW_())
                    && EnableUpdateCWByBill.isOn(this)) {
                partInfo.update(item -> item.setDefaultCW_(defalutCW));
            }
        }

        //推送消息给采购部发送进货通知
        if (status == 3 || !checkCwCodeRepair || isSrcIS) {
            for (String key : map.keySet()) {
                String content = map.get(key);
                new MVDefaultSender(key, Lang.as("入库通知"), MessageUtils.encodeURIComponent(content)).send(this);
            }
        }


        // 生效时保留云仓状态
        if (status == 0 && checkCwCodeRepair && !isSrcIS) {
            //更新状态为待确认并跳过以下逻辑
            UpdateStatus4(cdsTranH, cdsTranB, tbNo);
            return dataOut.setOk();
        }

        // 单据为已生效状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("SumNum_", sum);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", app0.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Without currency management, all three totals are the plain row sums. With it, Amount_
        // is formatted in the document currency and TOriAmount_ is converted with ExRate_ into the
        // default currency, e.g. 100 at rate 7 gives 700.
        if (!isOrderMenu) {
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            //外币的话，则要还原基准货币
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), fOriAmount));
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), fOriAmount * cdsTranH.getDouble("ExRate_")));
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }
        //转入账单自动设为''
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.post();

        // A non-zero pay type adds the supplier payable for the box amount plus tax, in the head
        // currency. This book is added after the loop and runs in the same execute as the stock
        // books.
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("BoxAmount_"));
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));
        }
        // Applies every queued stock, MRP, outsourced and payable change in one call.
        um.execute();

        // For a cloud warehouse document that is isSrcIS, the body rows and the date are queued
        // locally as a Finish message for the part-stock queue.
        if (checkCwCodeRepair && isSrcIS) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);//其他更新参数, 类型更新接口对应的同步数据
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AA); //来源单据类型
            data.setData(dataIn);
            //生效服务类型
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }
        //更新送货单的生效状态
        for (String bcNo : bcNos) {
            app0.UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, true);
        }


        //更新结算表的状态
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);
        //更新进销存动态
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的委外入库单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            insertToScanbeserialnumber(cdsTranH);
        }

        //同步到ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB); // 单身数据
        // Uploads the head values and all body rows, using the caller's input as the request
        // context.
        sync.upload(dataIn(), "TranAA", ds);

        //补录单生成，安排进程进行库存计算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("委外入库单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        MsgSubManageImpl msgSubManage = (MsgSubManageImpl) Application.getBean(this, MsgSubManageImpl.class);
        msgSubManage.setTbNo(tbNo).send("finalAB");

        //处理回报数据
        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "SupCode_", "TBDate_", "TB_");
        headOut.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        if (isSrcIS)
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));

        if (plugins.isPresent()) {
            plugins.get().updateFinal_afterPost(this, cdsTranH, cdsTranB);
        }

        // For the listed customer corporations, the finalized document is submitted to quality
        // control.
        if (CustomerList.CustomerWeiPaiList().contains(this.getCorpNo()) || CustomerList.CustomerJiangShanList().contains(this.getCorpNo())) {
            QCManageServices.SvrTranQC.submission.callLocal(this, DataRow.of("tbNo", tbNo));
        }
        return dataOut.setOk();
    }

    /**
     * Returns the notice recipient for a purchase: its sales code, or the applying user when the
     * sales code is empty.
     */
    private String getPurSalesCode(String purNo) {
        MysqlQuery purh = new MysqlQuery(this);
        purh.add("select SalesCode_,AppUser_ from %s", "PurH");
        purh.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), purNo);
        purh.openReadonly();
        return Utils.isEmpty(purh.getString("SalesCode_")) ? purh.getString("AppUser_") : purh.getString("SalesCode_");
    }

    /**
     * Returns the manage number used for lot numbers and notices. An empty purchase number, or no
     * matching row, gives an empty string. With one OEM plugin the value is read per purchase line
     * from the body; otherwise it is read per purchase from the head.
     */
    private String getPurManageNo(String purNo, String purIt) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * ds and ds2 belong to the caller and are cleared here. isExistOtherScan reuses ds2 inside the
     * first loop, so ds2 is queried afresh for the transaction update only after that loop ends.
     */
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String abNo, String abIt, String cwCode, String tbDate, String remark) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ABNo_='%s' and ABIt_='%s'", this.getCorpNo(), abNo, abIt);
        ds.open();
        // A serial moves to status 1, and its lot total rises by 1, only when no other document
        // scanned it later. Its warehouse is updated in every case.
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, abNo);

            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            if (notExistOtherScan) {
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), 1);
            }
        }

        // Transaction records of this line get the head date, the warehouse and the final flag. An
        // empty remark keeps the stored remark.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), abNo, abIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("Final_", true);
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.post();
        }
    }

    /**
     * Returns true when this document has no scan of the code, or when no scan with a greater UID_
     * belongs to another document. Example: a scan here with UID 10 and a later scan in another
     * document with UID 15 gives false. Only the first row found for this document sets the UID
     * threshold.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;
        }

        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>'%s' ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    // 启用部件物料序号管理时的扫码校验
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        //进货单需要扫码的部件验证
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranA2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();

        //已扫码的数量
        MysqlQuery dsPart = new MysqlQuery(this);
        // Counts scan records per line of this document; a line with no scans has no row in this
        // result.
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);

        dsB.first();
        // A scanned line must match exactly, with Num_ read as an int, so 5 received with 4 scans
        // fails. An unscanned line fails only if the part has any serial record, so parts never
        // serialized pass without scanning.
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format(Lang.as("%s 商品[%s,%s] 入库数量 %s 已扫描数量 %s，二者不一致，不允许生效！"), tbNo, dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                //已扫码的数量为0
                //再次校验是否为已扫码商品
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * True when any partsecurity record exists for the part; at most one row is fetched.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    //送货单把序列号关联上条码，因为可能存在一个序列号对应多个条码，所以放在送货单，而不是在生效送货单时新增
    //将序列号与条码进行关联
    private void appendBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        //本伺服器的 CorpNo_ 对应 上游供应商的 VineCorp_
        //本伺服器的 TBNo_ 对应 上游供应商的 BCNo_
        String supCorpNo = getSupVineCorp(supCode);
        // A supplier with no linked corporation has nothing to copy. A missing or disabled
        // supplier has already thrown inside getSupVineCorp.
        if ("".equals(supCorpNo))
            return;

        // Also skipped when the supplier's corporation does not have the FrmPartBarcode menu.
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode"))
            return;

        //查询上游供应商启用条码的领料单
        MysqlQuery ds = new MysqlQuery(this);
        // Follows the supplier's delivery line to its order line through the customer purchase
        // number and line. It then takes that line's barcodes and maps the supplier part to this
        // corporation's part through part_cus.
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_", "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_", "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_", "part_cus", supCorpNo, this.getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        //条码插入自己的序列号表
        MysqlQuery ds2 = new MysqlQuery(this);
        // Each barcode becomes a serial number in this corporation unless one already exists, so
        // finalizing again adds no duplicates.
        while (ds.fetch()) {
            String partCode = ds.getString("CusPart_");
            String serialNumber = ds.getString("Barcode_");

            ds2.clear();
            ds2.add("select * from %s ", "partserialnumber");
            ds2.add("where CorpNo_='%s'", this.getCorpNo());
            ds2.add("and SerialNumber_='%s'", serialNumber);
            ds2.open();
            if (ds2.eof()) {
                ds2.append();
                ds2.setValue("CorpNo_", this.getCorpNo());
                ds2.setValue("PartCode_", partCode);
                ds2.setValue("SerialNumber_", serialNumber);
                ds2.setValue("InsertDate_", new FastDate());
                ds2.post();
            }
        }
    }

    private void verifyNum(String supCode, String supBCNo, int supBCIt, double num)
            throws WorkingException, SupNotFindException, DataValidateException {

        // Fetches the authorized quantities from the supplier's server, then adds the quantities
        // of this supplier's already effective receipts for the same delivery line. It fails when
        // that total plus num exceeds the authorization.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        var svrHeadIn = new DataRow();
        svrHeadIn.copyValues(DataRow.of("SupCode_", supCode, "CorpNo_", supCorpNo, "TBNo_", supBCNo));
        svrHeadIn.setValue("CusCorpNo_", this.getCorpNo());
        var svr = ErpServer.target(ApiTranAA.class, supCorpNo);

        //获取上游供应商的送货单授权数量
        var cdsTmp = svr.Search_ImportFromSupBC2(this, svrHeadIn);
        // A failed remote call stops finalization with its message.
        DataValidateException.stopRun(cdsTmp.message(), cdsTmp.isFail());

        //获取之前已进货数量
        MysqlQuery mq = new MysqlQuery(this);
        // Example: 100 authorized, 60 already received and 50 now make 110, so the check fails.
        // This document is not yet status 1, so it is not in the sum. A delivery line missing from
        // the supplier result is not checked.
        mq.add("select sum(b.Num_) as Num_ from %s h", "TranA2H");
        mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        mq.add("where h.CorpNo_='%s' and h.SupCode_='%s' and h.Status_=1", this.getCorpNo(), supCode);
        mq.add("and b.SupBCNo_='%s' and b.SupBCIt_='%s'", supBCNo, supBCIt);
        mq.openReadonly();
        if (cdsTmp.locate("SupBCNo_;SupBCIt_", supBCNo, supBCIt)) {
            if (cdsTmp.getDouble("Num_") < num + mq.getDouble("Num_"))
                throw new DataValidateException(String.format(Lang.as("商品 %s,%s 进货数量大于上游供应商销售单数量，无法生效！"), cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));
        }
    }

    /**
     * Copies serials delivered by a linked supplier into scanbeserialnumber, one row per serial.
     * Each row links the supplier part, this corporation's part and this receipt.
     */
    private void insertToScanbeserialnumber(MysqlQuery cdsTranH) throws SupNotFindException {
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");

        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo))
            return;

        //集团扫码区
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();
        // One pass per distinct delivery number. Empty numbers are skipped, and so is a delivery
        // with no SBNo_ on the supplier side.
        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if (!"".equals(bcNo)) {
                // 找供应商发货的销售单号
                MysqlQuery dsH = new MysqlQuery(this);
                dsH.add("select SBNo_ from %s ", "TranB1H");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", supCorpNo, bcNo);
                dsH.open();
                if (!dsH.eof()) {
                    String sbNo = dsH.getString("SBNo_");
                    //t相当于供应商商品，p相当于本公司商品
                    MysqlQuery ds = new MysqlQuery(this);
                    ds.add("select t.SerialNumber_,p.PartCode_,pc.CusPart_,pi.Desc_,pi.Spec_,pi.Unit_ from %s t", "transerialnumber");
                    ds.add("inner join %s p on t.CorpNo_=p.CorpNo_ and t.SerialNumber_=p.SerialNumber_", "partserialnumber");
                    ds.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.PartCode_=b.PartCode_", "TranB1B");//间接在这里到供应商对应的销售单
                    ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_", "part_cus", supCorpNo, this.getCorpNo());
                    ds.add("inner join %s pi on pi.CorpNo_=pc.CusCorpNo_ and pi.Code_=pc.CusPart_", "PartInfo");
                    ds.add("where t.CorpNo_='%s' and t.TBNo_='%s' and b.TBNo_='%s'", supCorpNo, sbNo, bcNo);
                    ds.open();
                    // The supplier part comes from partserialnumber; the part code and the
                    // description, spec and unit come from this corporation's side through
                    // part_cus and PartInfo.
                    while (ds.fetch()) {
                        MysqlQuery ds1 = new MysqlQuery(this);
                        ds1.setMaximum(0);
                        ds1.add("select * from %s where CorpNo_='%s'", "scanbeserialnumber", this.getCorpNo());
                        ds1.open();
                        ds1.append();

                        ds1.setValue("CorpNo_", this.getCorpNo());
                        ds1.setValue("SupCorpNo_", supCorpNo);
                        ds1.setValue("BCNo_", bcNo);
                        ds1.setValue("SupPart_", ds.getString("PartCode_"));
                        ds1.setValue("SerialNumber_", ds.getString("SerialNumber_"));

                        ds1.setValue("PartCode_", ds.getString("CusPart_"));
                        ds1.setValue("Desc_", ds.getString("Desc_"));
                        ds1.setValue("Spec_", ds.getString("Spec_"));
                        ds1.setValue("Unit_", ds.getString("Unit_"));

                        ds1.setValue("ABNo_", tbNo);
                        ds1.setValue("AppUser_", this.getUserCode());
                        ds1.setValue("AppDate_", new Datetime());
                        ds1.post();
                    }
                }
            }
        }
    }

    /**
     * Returns the linked corporation of an enabled supplier, which may be empty. A missing or
     * disabled supplier throws SupNotFindException.
     */
    private String getSupVineCorp(String supCode) throws SupNotFindException {
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo", this.getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new SupNotFindException(supCode);
        }

        return cdsSup.getString("VineCorp_");
    }

    /**
     * 仓别为云仓时，为单身准备商品资料、供应商等同步信息，并将委外入库单状态改为待确认
     */
    private boolean UpdateStatus4(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        String whCode = cdsTranH.getString("WHCode_");
        // Does nothing for a non-cloud warehouse and still returns true.
        if (DitengCommon.checkCwCodeRepair(this, whCode)) {
            // 拿到云仓对照信息
            ContrastStockcwEntity contrastEntity = CsmCommonTools.getContrastCW(this, whCode)
                    .orElseThrow(() -> new DataValidateException(String.format(Lang.as("找不到仓别 %s 的云仓对照信息！"), whCode)));
            // 拿到云仓公司号
            String csmCorpNo = contrastEntity.getNet_corp_no_();
            // 拿到云仓接入信息
            var entityOne = EntityOne.open(this, CsmAccessEntity.class, csmCorpNo)
                    .isEmptyThrow(() -> new DataValidateException(Lang.as("请先接入云仓！")));
            var entity = entityOne.get();
            // 供应商编号
            var supCode = cdsTranH.getString("SupCode_");
            // 拿到供应商信息
            var supEntityOne = EntityOne.open(this, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("供应商 %s 不存在"), supCode)));
            var supEntity = supEntityOne.get();
            // The body query's head receives the document head, supplier JSON, cloud corporation
            // and warehouse codes, and isAsyncTranIW. Each row then gets its part as JSON, and a
            // missing part stops the call.
            cdsTranB.head().copyValues(cdsTranH.current());
            cdsTranB.head().setValue("supInfo", JsonTool.toJson(supEntity));
            cdsTranB.head().setValue("csmCorpNo", csmCorpNo);
            cdsTranB.head().setValue("net_corp_no_", this.getCorpNo());
            cdsTranB.head().setValue("sales_code_", entity.getSales_code_());
            cdsTranB.head().setValue("isAsyncTranIW", true);
            cdsTranB.head().setValue("wh_code_", contrastEntity.getNet_cw_code_());
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                var partCode = cdsTranB.getString("PartCode_");
                var partInfoEntityOne = EntityOne.open(this, PartinfoEntity.class, partCode)
                        .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("商品 %s 不存在"), partCode)));
                // 设置商品信息
                cdsTranB.setValue("partInfo", JsonTool.toJson(partInfoEntityOne.get()));
            }
            // 修改委外入库单状态为待确认
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 3);
            cdsTranH.post();
        }
        return true;
    }

}
