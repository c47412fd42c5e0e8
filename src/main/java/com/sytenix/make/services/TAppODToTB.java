package com.sytenix.make.services;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;
import com.sytenix.make.entity.Prodayb;
import com.sytenix.make.entity.Prodayh;
import com.sytenix.make.entity.SalaryCalculateEntity;
import com.sytenix.make.queue.QueueMakePlanAutoMRP;
import com.sytenix.make.queue.QueueSalaryCalculate;
import com.sytenix.stock.services.CreateBAByOP;
import com.sytenix.stock.services.MakeInfo;
import com.sytenix.stock.services.TAppTranAD;
import com.sytenix.stock.services.TAppTranAL;
import com.sytenix.stock.services.TAppTranBA;
import com.sytenix.stock.services.TranBA_batchCreate;
import com.sytenix.stock.services.UpdateLineStock;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableWorkPieceToOP;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.AllowScanBarcodeToOP;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.entity.Trand2h;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives each request its own instance, so per-call state such as dataIn/dataOut is
 * not shared.
 */
/**
 * Prototype scope gives each request its own instance, since the service holds per-call input and
 * output data.
 */
/**
 * Prototype scope gives each request its own instance, so dataIn and dataOut are not shared
 * between calls.
 */
/**
 * Prototype-scoped service for production daily reports (ProDayH/ProDayB). Each request gets its
 * own instance, so the dataIn/dataOut state is never shared between calls.
 */
/**
 * Prototype scope gives each use a new service instance.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    private static Logger log = LoggerFactory.getLogger(TAppODToTB.class);

    @Autowired
    private UserList userList;

    @Autowired
    public CurrencyRate currencyRate;

    public boolean Search() throws DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        // 构建主档查询条件
        BuildQuery f = new BuildQuery(this);
        BuildQuery f1 = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        // 检查起始时间与截止时间
        DataValidateException.stopRun(Lang.as("起始时间不允许为空"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止时间不允许为空"), !headIn.hasValue("TBDate_To"));
        // 检查日期跨度是否超过一年
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"),
                dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        // 搜索时间
        f.byBetween("ph.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 部门代码
        if (headIn.hasValue("DeptCode_"))
            f.byField("ph.DeptCode_", headIn.getString("DeptCode_"));
        // 单号
        if (headIn.hasValue("TBNo_"))
            f.byField("ph.TBNo_", headIn.getString("TBNo_"));
        // 领料部门
        if (headIn.hasValue("TakeDept_"))
            f.byField("ph.TakeDept_", headIn.getString("TakeDept_"));

        // 部门代码或领料部门任一匹配
        if (headIn.hasValue("TakeDept")) {
            String takeDept = headIn.getString("TakeDept").replace("\\", "\\\\").replace("'", "''");

            f.byParam(String.format("ph.DeptCode_='%s' or ph.TakeDept_='%s'", takeDept, takeDept));
        }

        if (ShowAllCus.isOn(this)) {
            f.byField("ph.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("ph.AppUser_", this.getUserCode());
        }
        //录入员
        if (headIn.hasValue("UpdateUser_"))
            f.byField("ph.UpdateUser_", headIn.getString("UpdateUser_"));
        // 审核代码
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("ph.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("ph.Status_>-1");
            }
        }
        // 最大笔数
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 自定义搜寻条件
        if (headIn.hasValue("SearchText_")) {
            f1.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_",
                            "pi.Brand_", "pi.PYCode_", "ph.Logistics_",
                            "ph.FastMail_", "ph.FreightWay_", "pb.Remark_"},
                    headIn.getString("SearchText_"));
        }

        f1.add("select pi.Code_ from %s pb ", "ProDayB");
        f1.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
        f1.add("and pb.CorpNo_='%s'", this.getCorpNo());

        f1.byParam("pb.TBNo_=ph.TBNo_");
        if (headIn.hasValue("SearchText_")) {
            f.byParam(String.format("exists(%s)", f1.getCommandText()));
        }

        f.add("select ph.CorpNo_,ph.TB_,ph.TBNo_,ph.TBDate_,ph.DeptCode_,ph.TakeDept_,ph.PlanNum_,");
        f.add("ph.WorkNum_,ph.WorkTime_,ph.Remark_,ph.Status_,ph.Final_,ph.PrintTimes_,ph.WorkType_,");
        f.add("ph.AppUser_,ph.AppDate_,ph.UpdateUser_,ph.UpdateDate_,ph.WHCode_,ph.AutoInStock_");
        f.add("from %s ph", "ProDayH");

        //加上部门名称、领料部门名称、申请人、录入人
        f.setOrderText("order by ph.TBDate_,ph.TBNo_");
        MysqlQuery cdsTmp = f.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(k -> k.getName_(),
                    dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName", deptName);
            // 领料部门名称
            String takeDeptName = findDeptBatch.getOrDefault(k -> k.getName_(),
                    dataOut.getString("TakeDept_"));
            dataOut.setValue("TakeDeptName", takeDeptName);
            // 产品信息
            if (StdCommon.CUSTOMER_HengWang(this)) {
                dataOut.setValue("Products", getProducts(dataOut.getString("TBNo_")));
            }

            // 分级审核记录
            if (dataOut.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                                DataRow.of("TBNo_", dataOut.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                // 将<br>标签替换为空格
                dataOut.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }

            //附件数量
            NumBadgeItem numBadgeItem = new NumBadgeItem(this, dataOut.getString("TBNo_"));
            this.dataOut().setValue("AnnexNum_", numBadgeItem.getNum());
        }
        return true;
    }

    // 取单据前3笔产品的品名规格
    private String getProducts(String tbNo) {
        StringBuilder result = new StringBuilder();
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(3);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.open();
        while (!f.dataSet().eof()) {
            String str = buildDescSpec(f.dataSet());
            result.append(str).append(";");
            f.dataSet().next();
        }
        if (!"".equals(result.toString())) {
            result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
        }
        if (result.length() > 50) {
            result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
        }
        return result.toString();
    }

    /**
     * Makes a value usable inside a single-quoted SQL literal by doubling backslashes and single
     * quotes, so O'Neil becomes O''Neil. Null becomes an empty string.
     */
    private static String escapeText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String buildDescSpec(MysqlQuery dataSet) {
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        } else {
            return dataSet.getString("Desc_");
        }
    }

    public boolean SearchDetail() {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        Integer it = headIn.getInt("It_");
        String sql;
        if (TBType.BA.name().equals(tb)) {
            sql = String.format("and h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name());
        } else {
            sql = String.format("and h.TB_='%s'", tb.replace("\\", "\\\\").replace("'", "''"));
        }
        String partCode = headIn.getString("PartCode_");
        boolean isPartDetail = !Utils.isBlank(partCode);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        cdsTmp.add("h.DeptCode_,h.TBDate_,h.AppUser_,h.UpdateUser_");
        if (TBType.BA.name().equals(tb)) {
            cdsTmp.add(",m.NeedNum_,h.TBDate_");
        }
        cdsTmp.add("from %s b", "TranC2B");
        cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
        if (TBType.BA.name().equals(tb)) {
            cdsTmp.add("inner join %s m on b.CorpNo_=m.CorpNo_", "MakeListB");
            cdsTmp.add("and b.OrdNo_=m.OrdNo_" + " and m.PartCode_=b.PartCode_");
            if (EnableMakelistbByIt.isOn(this)) {
                cdsTmp.add("and b.OrdIt_=m.OrdIt_");
            }
        }
        cdsTmp.add("where h.CorpNo_='%s'", this.getCorpNo());
        cdsTmp.add(sql);
        cdsTmp.add("and b.OrdNo_='%s' and b.OrdIt_=%d and h.Final_=1", escapeText(tbNo), it);
        if (TBType.BA.name().equals(tb) && isPartDetail) {
            cdsTmp.add("and b.PartCode_='%s'", escapeText(partCode));
        }
        cdsTmp.open();
        DataSet dataOut = this.dataOut();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        if (TBType.AD.name().equals(tb)) {
            this.dataOut().appendDataSet(cdsTmp);
            MysqlQuery mq = new MysqlQuery(this);
            mq.add("select ab.TBNo_,ab.It_,ab.PartCode_,ab.Desc_,ab.Spec_,ab.Unit_,ah.SupCode_ as DeptCode_,");
            mq.add("(case when left(ab.TBNo_,1)='A' then ab.Num_ else -ab.Num_ end) as Num_");
            mq.add("from %s b", "PurB");
            mq.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH");
            mq.add("inner join %s ab on ab.CorpNo_=b.CorpNo_ and ab.PurNo_=b.TBNo_" +
                    " and ab.PurIt_=b.It_ and ab.TBNo_ not like '%s%%'", "TranA2B", TBType.AA.name());
            mq.add("inner join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_", "TranA2H");
            mq.add("where b.CorpNo_='%s' and h.Status_=1 and ah.Status_=1", this.getCorpNo());
            mq.add("and b.ODNo_='%s' and b.ODIt_='%s'", escapeText(tbNo), it);
            mq.openReadonly();
            dataOut = this.dataOut().appendDataSet(mq);
            dataOut.first();
            while (dataOut.fetch()) {
                // 部门名称
                String deptName = findDeptBatch.getOrDefault(k -> k.getName_(),
                        dataOut.getString("DeptCode_"));
                dataOut.setValue("DeptName_", deptName);
            }
            return true;
        }

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String deptName = findDeptBatch.getOrDefault(k -> k.getName_(),
                    cdsTmp.getString("DeptCode_"));
            // AM单数量取负值
            if (cdsTmp.getString("TBNo_").startsWith(TBType.AM.name())) {
                cdsTmp.setValue("Num_", -cdsTmp.getDouble("Num_"));
            }
            // BA单按料号汇总，并计算超出需求的数量
            if (TBType.BA.name().equals(tb)) {
                String part = cdsTmp.getString("PartCode_");
                double outstripNum = cdsTmp.getString("TBNo_").startsWith(TBType.AM.name()) ? 0
                        : Math.max(cdsTmp.getDouble("Num_") - cdsTmp.getDouble("NeedNum_"),
                        0);
                String appUser = cdsTmp.getString("AppUser_");
                String updateUser = cdsTmp.getString("UpdateUser_");
                if (dataOut.locate("PartCode_", part) && !isPartDetail) {
                    dataOut.edit();
                    dataOut.setValue("Num_",
                            dataOut.getDouble("Num_") + cdsTmp.getDouble("Num_"));
                    Double outNum = Math.max(
                            dataOut.getDouble("Num_") - dataOut.getDouble("NeedNum_"), 0);
                    dataOut.setValue("OutstripNum", outNum);
                } else {
                    dataOut.append();
                    dataOut.setValue("It_", dataOut.recNo());
                    dataOut.setValue("PartCode_", part);
                    dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
                    dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
                    dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));
                    dataOut.setValue("NeedNum_", cdsTmp.getDouble("NeedNum_"));
                    dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
                    dataOut.setValue("OutstripNum", outstripNum);
                }

                // 未指定料号时为汇总信息，单号置空
                if (Utils.isBlank(partCode)) {
                    dataOut.setValue("TBNo_", "");
                    dataOut.setValue("IsPartCode_", part);
                } else {
                    dataOut.setValue("It_", cdsTmp.getString("It_"));
                    dataOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
                    dataOut.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
                    dataOut.setValue("DeptName_", deptName);
                    dataOut.setValue("AppName_", userList.getName(appUser));
                    dataOut.setValue("UpdateName_", userList.getName(updateUser));
                    dataOut.setValue("TBDate_", cdsTmp.getString("TBDate_"));
                }
            }
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "OrdNo_", name = "订单单号"),
            @DataValidate(value = "OrdIt_", name = "订单单序")})
    public DataSet getDetailPlan(IHandle handle, DataRow headIn) throws DataValidateException {
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");

        MysqlQuery ordB = new MysqlQuery(handle);
        ordB.add("select PartCode_,Desc_,Spec_,Unit_,BackNum_,MakeNum_ from %s", "OrdB");
        ordB.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", ordNo)
                .eq("It_", ordIt)
                .build();
        ordB.openReadonly();
        String partCode = ordB.getString("PartCode_");
        String desc = ordB.getString("Desc_");
        String spec = ordB.getString("Spec_");
        String unit = ordB.getString("Unit_");
        double backNum = ordB.getDouble("BackNum_");
        double makeNum = ordB.getDouble("MakeNum_");

        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select TBNo_,It_,OrdNo_,OrdIt_,Num_,ProcCode_");
        query2.add("from %s", "WorkPlan");
        query2.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("OrdNo_", ordNo)
                .eq("OrdIt_", ordIt)
                .build();
        DataSet dataOut = query2.openReadonly();
        // 填充单头
        dataOut.head().setValue("PartCode_", partCode);
        BatchCache<BomProcessEntity> batch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        Map<String, Double> map = new LinkedHashMap<>();
        while (dataOut.fetch()) {
            // 填充Dtl
            dataOut.setValue("PartCode_", partCode);
            dataOut.setValue("Desc_", desc);
            dataOut.setValue("Spec_", spec);
            dataOut.setValue("Unit_", unit);
            dataOut.setValue("BackNum_", backNum);
            dataOut.setValue("MakeNum_", makeNum);
            // 实际生产数量（计划数-退货数）
            double num = dataOut.getDouble("Num_");
            double realNum = Utils.roundTo(num - backNum, -2);
            dataOut.setValue("RealNum_", realNum);
            // 填充procInfo
            String procName = batch.getOrDefault(k -> k.getName_(), dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);
            if (map.containsKey(procName)) {
                double tmpNum = map.get(procName);
                map.put(procName, tmpNum + realNum);
            } else {
                map.put(procName, realNum);
            }
        }
        String procInfo = map.entrySet().stream().map(t -> t.getKey() + ":" + t.getValue()).collect(Collectors.joining(","));
        dataOut.head().setValue("procInfo", procInfo);
        return dataOut.setOk();
    }

    /**
     * Returns the delivery rows for an order. TranB1B rows come through as stored, and TranB2B
     * rows come back negated, so summing Num_ or OriAmount_ across both sets gives the net
     * quantity.
     */
    public boolean getDetailOut() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), Utils.isEmpty(ordNo));
        BuildQuery bq = new BuildQuery(this);
        bq.byField("t.CorpNo_", getCorpNo());
        bq.byField("t.OrdNo_", ordNo);
        // OrdIt_ narrows the query to one order line only when it is supplied; otherwise every
        // line of the order is returned.
        if (headIn.hasValue("OrdIt_"))
            bq.byField("t.OrdIt_", ordIt);
        bq.byField("t.Final_", true);
        bq.add("select t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,t.Unit_,t.OriUP_,t.OriAmount_,t.ManageNo_,");
        bq.add("o.Num_ as ODNum_,t.Remark_,h.TBDate_ from %s t", "TranB1B");
        bq.add("inner join %s h on t.CorpNo_=h.CorpNo_ and t.TBNo_=h.TBNo_", "TranB1H");
        bq.add("inner join %s o", "OrdB");
        bq.add("on t.CorpNo_=o.CorpNo_ and t.OrdNo_=o.TBNo_ and t.OrdIt_=o.It_");
        bq.open();

        MysqlQuery dsTBB2 = new MysqlQuery(this);
        // Num_ and OriAmount_ are negated here, so a returned quantity of 5 shows as -5 next to
        // the original rows.
        dsTBB2.add("select d.TBNo_,d.It_,d.Desc_,d.Spec_,d.PartCode_,-d.Num_ as Num_,d.Unit_,d.OriUP_,");
        dsTBB2.add("-d.OriAmount_ as OriAmount_,d.ManageNo_,o.Num_ as ODNum_,d.Remark_,h.TBDate_");
        dsTBB2.add("from %s d", "TranB2B");
        dsTBB2.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "TranB2H");
        // TranB2B rows carry no order reference of their own; they reach the order through the
        // TranB1B row they point to (BCNo_/BCIt_).
        dsTBB2.add("inner join %s bcd on d.CorpNo_=bcd.CorpNo_ and d.BCNo_=bcd.TBNo_ and d.BCIt_=bcd.It_", "TranB1B");
        dsTBB2.add("inner join %s o on bcd.CorpNo_=o.CorpNo_ and bcd.OrdNo_=o.TBNo_ and bcd.OrdIt_=o.It_", "OrdB");
        SqlWhere smTBB2 = dsTBB2.addWhere();
        smTBB2.eq("h.CorpNo_", getCorpNo()).eq("bcd.OrdNo_", ordNo);
        // This must match the OrdIt_ filter above, or the two appended sets would cover different
        // order lines.
        if (headIn.hasValue("OrdIt_"))
            smTBB2.eq("bcd.OrdIt_", ordIt);
        smTBB2.eq("d.Final_", true);
        smTBB2.build();
        dsTBB2.openReadonly();

        dataOut().appendDataSet(bq.dataSet());
        dataOut().appendDataSet(dsTBB2);
        return true;
    }

    /**
     * Loads one ProDayH document with its ProDayB lines and the derived quantities. An empty or
     * unknown TBNo_ stops the call with an exception.
     */
    public boolean download() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("ph.CorpNo_", getCorpNo());
        headQuery.byField("ph.TBNo_", tbNo);
        headQuery.setMaximum(1);
        headQuery.add("select ph.CorpNo_,ph.TB_,ph.TBNo_,ph.TBDate_,ph.DeptCode_,ph.TAmount_,ph.AutoInStock_,ph.SyncStatus_,");
        headQuery.add("ph.PlanNum_,ph.WorkNum_,ph.WorkTime_,ph.Remark_,ph.Status_,ph.Final_,ph.WHCode_,ph.CostCorpNo_,");
        headQuery.add("ph.PrintTimes_,ph.AppUser_,ph.AppDate_,ph.UpdateUser_,ph.UpdateDate_,ph.TakeDept_,ph.WorkType_,");
        headQuery.add("ph.Logistics_,ph.FastMail_,ph.FreightWay_,ph.ManageNo_,ph.StaffCodes_,ph.StartTime_,ph.EndTime_");
        headQuery.add("from %s ph ", "ProDayH");
        MysqlQuery cdsTranH = headQuery.open();
        if (cdsTranH.eof()) {
            throw new DataQueryException(String.format(Lang.as("单据编号 %s 不存在！"), tbNo));
        }
        DataSet dataOut = dataOut();
        DataRow dataOutH = dataOut.head();

        BatchCache<DeptEntity> deptCache = EntityQuery.findBatch(this, DeptEntity.class);
        // All person codes are loaded once into a map and reused for every header and line name
        // lookup.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");


        dataOutH.copyValues(cdsTranH.current());
        String deptCode = cdsTranH.getString("DeptCode_");
        // getOrDefault falls back to the code itself, so an unknown department shows its code
        // rather than blank.
        String deptName = deptCache.getOrDefault(DeptEntity::getName_, deptCode);
        dataOutH.setValue("DeptName_", deptName);
        String takeDept = cdsTranH.getString("TakeDept_");
        String takeDeptName = deptCache.getOrDefault(DeptEntity::getName_, takeDept);
        dataOutH.setValue("TakeDeptName_", takeDeptName);

        String appUser = cdsTranH.getString("AppUser_");
        dataOutH.setValue("AppName", userList.getName(appUser));
        // 处理人员名称
        getStaffCodesName(hr,dataOutH,cdsTranH.getString("StaffCodes_"));

        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOutH.setValue("UpdateName", userList.getName(updateUser));


        // ------------------------------------------------------------------
        // dataOut
        // ------------------------------------------------------------------
        BuildQuery tranQuery = new BuildQuery(this);
        tranQuery.byField("b.CorpNo_", getCorpNo());
        tranQuery.byField("b.TBNo_", tbNo);
        tranQuery.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.Unit_,p.Volume_,b.CorpNo_,b.TBNo_,b.ToBA_,b.Quality_,b.WPNo_,");
        // ReworkNum_ is selected only for this corporation code. The trailing comma is needed
        // because the next fragment starts with b.It_.
        if ("224005".equals(getCorpNo())) {
            tranQuery.add("b.ReworkNum_,");
        }
        tranQuery.add("b.It_,b.OrdNo_,b.OrdIt_,b.ProcCode_,b.PartCode_,b.Rate1_,b.Num1_,b.Num_,b.OriUP_,b.Technician_,");
        tranQuery.add("b.Amount_,b.Remark_,b.Final_,b.OutNum_,b.SrcapNum_,b.Kilograms_,b.Num2_,b.WatchStaff_,b.MachineNo_,");
        tranQuery.add("b.QCRetNum_,b.DefectiveNum_,b.CorpNo_,b.OverDays_,b.StaffCodes_,p.EnDesc_,p.EnSpec_,b.MachineHead_,");
        tranQuery.add("b.IsReceive_,b.DeptCode_,b.TakeDept_,b.LineDept_,b.WorkTime_,b.WorkNum_,b.CWCode_,b.DefaultCW_");
        tranQuery.add("from %s b", "ProDayB");
        tranQuery.add("inner join %s p on b.PartCode_=p.Code_ and b.CorpNo_=p.CorpNo_", "PartInfo");
        tranQuery.setOrderText("order by b.It_");
        MysqlQuery cdsTranB = tranQuery.open();

        Set<String> ordSet = cdsTranB.records().stream().map(item -> item.getString("OrdNo_")).collect(Collectors.toSet());
        OPFinishNum bean = (OPFinishNum) Application.getBean(OPFinishNum.class);
        //工序
        BatchCache<BomProcessEntity> processCache = EntityQuery.findBatch(this, BomProcessEntity.class);
        //同一张工单的同一工序的产出数量
        Map<String, Double> wkOutNum = new HashMap<>();
        // The IN query is skipped when there are no order numbers, and wkOutNum then stays an
        // empty map.
        if (ordSet.size() > 0) {
            wkOutNum = EntityQuery.findMany(this, Prodayb.class, where -> {
                        where.in("OrdNo_", ordSet).isNull("WPNo_", false)
                                .AND().or().eq("IsReceive_", true).eq("Final_", true);
                    })
                    .stream()
                    .collect(Collectors.groupingBy(k -> k.getWPNo_() + k.getProcCode_(), Collectors.summingDouble(Prodayb::getOutNum_)));
        }
        BatchCache<WorkplanEntity> wpCache = EntityQuery.findBatch(this, WorkplanEntity.class);

        MakeInfo mi = new MakeInfo(this);
        while (cdsTranB.fetch()) {
            deptCode = cdsTranB.getString("DeptCode_");
            deptName = deptCache.getOrDefault(DeptEntity::getName_, deptCode);
            cdsTranB.setValue("DeptName_", deptName);
            takeDept = cdsTranB.getString("TakeDept_");
            takeDeptName = deptCache.getOrDefault(DeptEntity::getName_, takeDept);
            cdsTranB.setValue("TakeDeptName_", takeDeptName);
            String lineType = cdsTranB.getString("LineDept_");
            String lineTypeName = deptCache.getOrDefault(DeptEntity::getName_, lineType);
            cdsTranB.setValue("LineTypeName_", lineTypeName);

            String ordNo = cdsTranB.getString("OrdNo_");
            String procCode = cdsTranB.getString("ProcCode_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            // When the line's work plan exists, MakeNum is taken from the plan. NoWP_ProcCode
            // records whether that plan has no process code.
            wpCache.get(cdsTranB.getString("WPNo_"))
                    .ifPresent(wp -> {
                        cdsTranB.setValue("MakeNum", wp.getNum_());
                        cdsTranB.setValue("NoWP_ProcCode", Utils.isEmpty(wp.getProcCode_()));
                    });
            double makeNum = mi.getMakeNum(ordNo, ordIt);
            // Lines without a work plan use the order's make quantity instead.
            if (Utils.isEmpty(cdsTranB.getString("WPNo_"))) {
                cdsTranB.setValue("MakeNum", makeNum);
            }
            cdsTranB.setValue("FinishNum", mi.getInNum(ordNo, ordIt));
            cdsTranB.setValue("MakeNum_", makeNum);
            // OriAmount_ is overwritten with Amount_ so the line exposes the amount under both
            // names.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Amount_"));
            cdsTranB.setValue("ManageNo", getManageNo(ordNo));
            //工序名
            String procName = processCache.getOrDefault(BomProcessEntity::getName_, procCode);
            cdsTranB.setValue("ProcName_", procName);
            //质检员
            String watchDeptName = deptCache.getOrDefault(DeptEntity::getName_, cdsTranB.getString("WatchStaff_"));
            cdsTranB.setValue("WatchStaffName_", watchDeptName);
            // These names are computed only when this customer plugin is enabled.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // 处理人员名称
                String staffCode = cdsTranB.getString("StaffCodes_");
                if (!Utils.isEmpty(staffCode)) {
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                //领班
                String machineHead = cdsTranB.getString("MachineHead_");
                // If the foreman code has no person record, the code itself is shown.
                cdsTranB.setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
            }

            //可派工数
            String wpNo = cdsTranB.getString("WPNo_");
            // DeptNum_ is the remaining quantity for this plan and process. For example, MakeNum
            // 100 with 30 already output gives 70.
            cdsTranB.setValue("DeptNum_", cdsTranB.getDouble("MakeNum") - wkOutNum.getOrDefault(wpNo + procCode, 0.0));
            //检验人
            String techDeptName = deptCache.getOrDefault(DeptEntity::getName_, cdsTranB.getString("Technician_"));
            cdsTranB.setValue("TechnicianName_", techDeptName);
            // 处理人员名称
            String staffCode = cdsTranB.getString("StaffCodes_");
            getStaffCodesName(hr,cdsTranB.current(),staffCode);

            //完工数
            if (Utils.isEmpty(cdsTranB.getString("WPNo_"))) {
                // Without a work plan, the completed quantity comes from the order line and
                // process.
                cdsTranB.setValue("OutNumTotal", bean.getOPFinishNum(this, ordNo, ordIt, procCode));
            } else {
                double opFinishNum = 0.0;
                // If the plan has no process code, the order-level finish count is added to the
                // plan's own output.
                if (cdsTranB.getBoolean("NoWP_ProcCode")) {
                    opFinishNum = bean.getOPFinishNum(this, ordNo, ordIt, procCode, true);
                }
                // The result is rounded to 4 decimals. For example, 12.345678 + 0 gives 12.3457.
                cdsTranB.setValue("OutNumTotal", Utils.roundTo(wkOutNum.getOrDefault(wpNo + procCode, 0.0) + opFinishNum, -4));

            }

            // NoPay_ is the quantity not yet completed. For example, MakeNum 100 minus OutNumTotal
            // 80 gives 20.
            cdsTranB.setValue("NoPay_", cdsTranB.getDouble("MakeNum") - cdsTranB.getDouble("OutNumTotal"));

        }
        dataOut.appendDataSet(cdsTranB);
        //是否完工
        if (headIn.hasValue("Check")) {
            dataOut.first();
            while (dataOut.fetch()) {
                if (dataOut.getDouble("Num_") + dataOut.getDouble("OutNumTotal") - dataOut.getDouble("MakeNum") <= 0) {
                    dataOut.delete();
                }
            }
        }


        return true;
    }

    /**
     * Turns a comma-separated list of person codes into a list of names. Codes with no name in hr
     * are left out. An empty or null code string gives "".
     */
    private void getStaffCodesName(Map<String, String> hr, DataRow current, String staffCode) {
        if (!Utils.isEmpty(staffCode)) {
            String[] staffCodes = staffCode.split(",");
            StringBuffer staffCodeName = new StringBuffer();
            for (int i = 0; i < staffCodes.length - 1; i++) {
                if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                    staffCodeName.append(hr.get(staffCodes[i])).append(",");
                }
            }
            if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
            }
            current.setValue("StaffCodesName_", staffCodeName.toString());
        } else {
            current.setValue("StaffCodesName_", "");
        }
    }


    /**
     * Returns "" when the order header is not found.
     */
    private String getManageNo(String TBNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ManageNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), TBNo);
        ds.open();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    private double getODNum(String TBNo) {
        MysqlQuery ai = new MysqlQuery(this);
        ai.add("select sum(Num_) as Num_ from %s", "OrdB");
        ai.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), TBNo);
        ai.open();
        return ai.eof() ? 0 : ai.getDouble("Num_");
    }

    /**
     * 查询有生产数量的订单明细
     */
    public boolean SearchODToAD() {
        DataRow headIn = dataIn().head();
        BuildQuery tranQuery = new BuildQuery(this);
        tranQuery.byField("h.CorpNo_", getCorpNo());
        // The date range applies only when TBDate_From is given; TBDate_To is read alongside it.
        if (headIn.hasValue("TBDate_From")) {
            tranQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        tranQuery.byField("h.Final_", 1);
        tranQuery.byParam("b.MakeNum_>0");
        if (headIn.hasValue("MKFinish_")) {
            tranQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("CusCode_")) {
            tranQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            tranQuery.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            tranQuery.byField("b.It_", headIn.getString("It_"));
        }
        if (headIn.hasValue("PartCode_")) {
            // The part filter is matched against the code, description and spec together.
            tranQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            tranQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Remark_")) {
            tranQuery.byLink(new String[]{"b.Remark_"}, headIn.getString("Remark_"));
        }
        tranQuery.add("select h.TBDate_,h.TBNo_,h.WHCode_,h.CusCode_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.CWCode_,");
        // MakeNum_ is returned under the name Num_, so NotFNum_ below is make quantity minus
        // stocked-in quantity.
        tranQuery.add("b.Spec_,b.Unit_,b.MakeNum_ as Num_,b.OutDate_,b.Remark_,ci.Name_ as CusName_,b.InNum_");
        tranQuery.add("from %s h", "OrdH");
        tranQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        tranQuery.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        tranQuery.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = tranQuery.openReadonly();
        BatchCache<PartinfoEntity> defaultCW = EntityQuery.findBatch(this, PartinfoEntity.class);
        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("It_", cdsTmp.getInt("It_"));
            dataOut().setValue("CusName_", cdsTmp.getString("CusName_"));
            dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("InNum_", cdsTmp.getDouble("InNum_"));
            // For example, Num_ 10 minus InNum_ 3.33333 gives 6.6667 after rounding to 4 decimals.
            dataOut().setValue("NotFNum_", Utils.roundTo(cdsTmp.getDouble("Num_") - cdsTmp.getDouble("InNum_"), -4));
            dataOut().setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            dataOut().setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            // DefaultCW_ is set only when the part exists in PartInfo; otherwise the field stays
            // unset.
            defaultCW.get(dataOut().getString("PartCode_"))
                    .ifPresent(partinfo -> dataOut().setValue("DefaultCW_", partinfo.getDefaultCW_()));
        }
        return true;
    }

    /**
     * Lists final order lines that still have a make quantity, optionally filtered by date,
     * customer, TB_, order number or part. Output rows are built by addBARecord.
     */
    public boolean SearchODToBA() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());

        // TBDate_To is read only when TBDate_From is present. Both ends are used together.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        f.byField("h.Final_", 1);
        f.byParam("b.MakeNum_>0");
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TB_"))
            f.byField("h.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        String partCode = "";
        // Code_ is passed on to addBARecord and does not filter the query.
        if (headIn.hasValue("Code_"))
            partCode = headIn.getString("Code_");

        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,");
        f.add("b.Num_,b.OutDate_,ci.ShortName_ as CusName_,b.MakeNum_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_",
                "cusinfo");

        f.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.open();

        TranBA_batchCreate obj = new TranBA_batchCreate(this);
        obj.addBARecord(cdsTmp, this.dataOut(), partCode);
        return true;
    }

    /**
     * Like SearchODToBA, but MakeNum_ is the requested PlanNum_ and not the stored value. It is 0
     * when PlanNum_ is absent.
     */
    public boolean SearchPlanToBA() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);

        // OrdIt_ is applied only together with OrdNo_. Without OrdNo_ it is ignored.
        if (headIn.hasValue("OrdNo_")) {
            f.byField("b.TBNo_", headIn.getString("OrdNo_"));
            f.byField("b.It_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        double planNum = 0;
        if (headIn.hasValue("PlanNum_")) {
            planNum = headIn.getDouble("PlanNum_");
        }

        // Always empty here, unlike the Code_ value used in SearchODToBA.
        String partCode = "";

        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,");
        // planNum is written into the SQL as a number literal through %f.
        f.add("%f as MakeNum_,b.OutDate_,ci.ShortName_ as CusName_", planNum);
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_",
                "cusinfo");
        f.setOrderText("order By b.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.open();

        TranBA_batchCreate obj = new TranBA_batchCreate(this);
        obj.addBARecord(cdsTmp, this.dataOut(), partCode);
        return true;
    }

    /**
     * Returns final order lines for costing. Rows are copied into the output as they are.
     */
    public boolean SearchODToCost() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        f.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        // PartCode_ is a text search across part code, description and spec, not an exact match.
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"},
                    headIn.getString("PartCode_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // MaxRecord_ caps the number of returned rows.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.OriUP_,b.Num_,b.OriAmount_,b.Remark_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b On h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.setOrderText("order By b.TBNo_,b.It_,h.TBDate_");
        f.open();
        MysqlQuery cdsTmp = f.dataSet();

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean AppendOrdCost() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s'", "OrdCost", this.getCorpNo());
        ds.open();

        // Order lines that already have an OrdCost row for this company are skipped, so running
        // this again adds nothing twice.
        for (this.dataIn().first(); this.dataIn().fetch(); ) {
            if (ds.locate("OrdNo_;OrdIt_",
                    new Object[]{this.dataIn().getString("TBNo_"),
                            this.dataIn().getInt("It_")})) {
                continue;
            }

            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("OrdNo_", this.dataIn().getString("TBNo_"));
            ds.setValue("OrdIt_", this.dataIn().getInt("It_"));
            ds.setValue("PartCode_", this.dataIn().getString("PartCode_"));
            ds.setValue("Num_", this.dataIn().getDouble("Num_"));
            ds.setValue("MatAmount_", getMatAmount(escapeSql(ds.getString("OrdNo_")),
                    ds.getInt("OrdIt_")));
            ds.setValue("LabAmount_", getLabAmount(escapeSql(ds.getString("OrdNo_")),
                    ds.getInt("OrdIt_")));
            ds.setValue("MakeAmount_", getMakeAmount(escapeSql(ds.getString("OrdNo_")),
                    ds.getInt("OrdIt_")));
            // CostAmount_ must be set after the three parts and before ProfitAmount_, which reads
            // it. Example: 60 + 30 + 10 = 100.
            ds.setValue("CostAmount_", ds.getDouble("MatAmount_")
                    + ds.getDouble("LabAmount_") + ds.getDouble("MakeAmount_"));
            ds.setValue("CostUP_",
                    getCostUP(escapeSql(ds.getString("OrdNo_")), ds.getInt("OrdIt_")));
            ds.setValue("StdAmount_", getStdAmount(escapeSql(ds.getString("OrdNo_")),
                    ds.getInt("OrdIt_")));
            // Sale figures come from the input row as given. They are not worked out from Num_.
            ds.setValue("SaleUP_", this.dataIn().getDouble("OriUP_"));
            ds.setValue("SaleAmount_", this.dataIn().getDouble("OriAmount_"));
            ds.setValue("ProfitAmount_",
                    ds.getDouble("SaleAmount_") - ds.getDouble("CostAmount_"));

            // Guards against dividing by zero. With SaleAmount_ 0, ProfitRate_ is not set.
            // Example: sale 200, cost 150, profit 50, rate 25 before rounding.
            if (ds.getDouble("SaleAmount_") != 0)
                ds.setValue("ProfitRate_",
                        Utils.roundTo(ds.getDouble("ProfitAmount_")
                                / ds.getDouble("SaleAmount_") * 100, -1));
            ds.setValue("Remark_", this.dataIn().getString("Remark_"));
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    public boolean ModifyOrdCost() throws DataQueryException {
        DataRow dataIn = this.dataIn().head();

        String ordNo = dataIn.getString("OrdNo_");
        int ordIt = dataIn.getInt("OrdIt_");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.byField("OrdIt_", ordIt);
        f.add("select * from %s", "OrdCost");
        f.setMaximum(1);
        MysqlQuery ds = f.open();

        // Throws when the company has no cost row for this order number and line.
        if (ds.eof())
            throw new DataQueryException(
                    String.format(Lang.as("单号为 %s 单序为 %d 的单不存在！"), ordNo, ordIt));

        // Every amount is stored as supplied, with no recomputation. CostAmount_, ProfitAmount_
        // and ProfitRate_ can differ from their parts if the caller sends inconsistent values.
        // AppUser_ and AppDate_ stay as they are.
        ds.edit();
        ds.setValue("Num_", dataIn.getDouble("Num_"));
        ds.setValue("MatAmount_", dataIn.getDouble("MatAmount_"));
        ds.setValue("LabAmount_", dataIn.getDouble("LabAmount_"));
        ds.setValue("MakeAmount_", dataIn.getDouble("MakeAmount_"));
        ds.setValue("CostAmount_", dataIn.getDouble("CostAmount_"));
        ds.setValue("CostUP_", dataIn.getDouble("CostUP_"));
        ds.setValue("SaleUP_", dataIn.getDouble("SaleUP_"));
        ds.setValue("SaleAmount_", dataIn.getDouble("SaleAmount_"));
        ds.setValue("ProfitRate_", dataIn.getDouble("ProfitRate_"));
        ds.setValue("ProfitAmount_", dataIn.getDouble("ProfitAmount_"));
        ds.setValue("Remark_", dataIn.getString("Remark_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    public DataSet searchLastDept(IHandle handle, DataRow headIn)
            throws cn.cerc.mis.core.DataValidateException {
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));

        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun(Lang.as("制程名称不允许为空！"), "".equals(procCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_")) {
            // Only codes not starting with "S" must be at least 8 characters long, because the
            // price lookup below may cut them to 8.
            if (!deptCode.startsWith("S"))
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"),
                        deptCode.length() < 8);
            f.byField("h.TakeDept_", headIn.getString("DeptCode_"));
        }
        f.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_",
                            "oh.Remark_", "ob.Remark_"},
                    headIn.getString("SearchText_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"oh.ManageNo_"},
                    headIn.getString("ManageNo_"));

        // ProcCode_ is the requested process as a literal, so every row carries the value passed
        // in.
        f.add("select '%s' as ProcCode_,b.PartCode_,b.OrdNo_,b.OrdIt_,ob.Desc_,ob.Spec_,ob.Unit_,ob.Rate1_,",
                escapeText(procCode));
        f.add("oh.ManageNo_,oh.TBDate_,bp.Name_ as ProcName_,sum(b.OutNum_) as InNum_,ob.MakeNum_,s.ProcUP_,ob.Remark_");
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_",
                "OrdB");
        f.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_",
                "OrdH");
        f.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb",
                "BOMB");
        f.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_", "BOML2");
        f.add("and bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1",
                this.getCorpNo());
        // Only final BOMs count, and only BOM lines whose type is blank or MBOM, so the standard
        // ProcUP_ comes from those.
        f.add("and l2.Final_=1 and (l2.BomType_='' or l2.BomType_='%s'))s",
                "MBOM");
        f.add("on s.CorpNo_='%s' and ob.CorpNo_=s.CorpNo_ and ob.PartCode_=s.PartCode_ and s.ProcCode_='%s'",
                this.getCorpNo(), escapeText(procCode));
        f.add("left join %s bp on bp.CorpNo_='%s' and s.CorpNo_=bp.CorpNo_ and s.ProcCode_=bp.Code_",
                "BOMProcess", this.getCorpNo());

        // The group by clause is passed through the order text. It makes InNum_ the sum of OutNum_
        // per order, line and process.
        f.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");

        MysqlQuery query = f.openReadonly();

        // 是否启用OP相关字段
        boolean enableOP = CorpConfig.enableOPFields(this);
        OPFinishNum opNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);

        for (query.first(); query.fetch(); ) {
            String partCode = query.getString("PartCode_");
            double makeNum = query.getDouble("MakeNum_");
            double defUP = query.getDouble("ProcUP_");
            String ordNo = query.getString("OrdNo_");
            int ordIt = query.getInt("OrdIt_");
            double procUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, makeNum, defUP);
            // A zero price for the full department code is retried once with its first 8
            // characters. Codes starting with "S" are never shortened.
            if (procUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                // The check above ensures any non-"S" department code given here has at least 8
                // characters. deptCode itself stays whole for getOutNum and the later rows.
                procUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), procCode, partCode, makeNum, defUP);
            }
            query.setValue("ProcUP_", procUP);
            query.setValue("Num", opNum.getOPNum(this, ordNo, ordIt, procCode));

            // 已报工数量，根据部门+制程去查询
            query.setValue("OutNum_", getOutNum(deptCode, ordNo, ordIt, procCode));
            // 指定完工筛选时，已完工或已全部报工的记录不显示
            if (headIn.hasValue("MKFinish_") && (makeNum <= query.getDouble("Num")
                    || query.getDouble("OutNum_") >= query.getDouble("InNum_"))) {
                query.delete();
                continue;
            }
            if (enableOP) {
                query.setValue("Num2_",
                        procDay.getField(this, procCode, ordNo, ordIt, "Num2_"));
                query.setValue("Technician_",
                        procDay.getField(this, procCode, ordNo, ordIt, "Technician_"));
                // The machine number is looked up with an empty process code, unlike the other
                // fields.
                query.setValue("MachineNo_",
                        procDay.getField(this, "", ordNo, ordIt, "MachineNo_"));
            }
            // WatchStaff_ is filled even when the OP fields are turned off.
            query.setValue("WatchStaff_",
                    procDay.getField(this, procCode, ordNo, ordIt, "WatchStaff_"));
        }
        // Returns the rows with state 1 and storage turned off.
        return query.setState(1).disableStorage();
    }

    /**
     * Sums the final reported output of one department for an order line and process.
     */
    public double getOutNum(String deptCode, String ordNo, int ordIt, String procCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(b.OutNum_) as OutNum_ from %s b", "ProDayB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        query.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.ProcCode_='%s'", this.getCorpNo(),
                escapeText(ordNo), ordIt, escapeText(procCode));
        query.add("and h.DeptCode_='%s' and b.Final_=1", escapeText(deptCode));
        query.open();
        return query.getDouble("OutNum_");
    }

    public boolean searchDeptOP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        // A blank reporting department is rejected before any query runs.
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));

        builder.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("h.DeptCode_", deptCode);
        builder.byField("h.Final_", true);
        // 生产工单
        if (headIn.hasValue("OrdNo_"))
            builder.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            builder.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        // 工序条件
        if (headIn.hasValue("ProcCode_"))
            builder.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        // 物料编号/描述/规格
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"}, headIn.getString("SearchText_"));
        // 产品货号
        if (headIn.hasValue("ManageNo_"))
            builder.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        builder.add("select b.ProcCode_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.It_,b.OriUP_,ob.Unit_,ob.Desc_,ob.Spec_,");
        builder.add("h.TBNo_,h.TBDate_,oh.ManageNo_,b.OutNum_,b.OriUP_,b.WatchStaff_,b.Remark_");
        builder.add("from %s h", "ProDayH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        builder.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        builder.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        builder.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        builder.openReadonly();

        // 获取已核准的工序报工记录
        this.dataOut().appendDataSet(builder.dataSet());

        // 获取设定的工序名称  --start--
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Fills names row by row from batch caches, so each code is looked up through the cache
        // rather than by one query per row.
        while (this.dataOut().fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, this.dataOut().getString("ProcCode_"));
            this.dataOut().setValue("ProcName_", procName);
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
        }
        // 获取设定的工序名称  --end--
        return true;
    }

    /**
     * 取得所有委外订单信息，仅限于委外订单
     */
    public DataSet SearchODToOP(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        // 订单日期
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // Both dates are required for this filter, and the span may not exceed 365 days.
            DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            builder.byBetween("h.TBDate_", dateFrom, dateTo);
            // Restricts to MK orders or OD orders marked ToMK_. It applies only when a full date
            // range is given.
            builder.byParam("(h.TB_='MK' or (h.TB_='OD' and h.ToMK_=1))");
        }
        if (headIn.hasValue("ShowAll"))
            builder.byParam("b.MakeNum_>0");
        // 客户代码
        if (headIn.hasValue("CusCode_"))
            builder.byField("h.CusCode_", headIn.getString("CusCode_"));
        // 订单号
        if (headIn.hasValue("TBNo_")) {
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                builder.byLink(new String[]{"h.TBNo_", "h.FreightWay_"}, headIn.getString("TBNo_"));
            else
                builder.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        // 序号
        if (headIn.hasValue("It_"))
            builder.byField("b.It_", headIn.getString("It_"));
        // 客户货号
        if (headIn.hasValue("ManageNo_"))
            builder.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 委外生产未完成
        if (headIn.hasValue("MKFinish_"))
            builder.byField("b.MKFinish_", 0);
        // 条码信息
        if (headIn.hasValue("Barcode_"))
            builder.byLink(new String[]{"pi.Barcode_", "pi.OldBarcode_", "pi.IDCode_", "pi.BoxCode_"},
                    headIn.getString("Barcode_"));
        // 物料编号/描述/规格
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // When the text yields one or more items, part codes must match exactly. Otherwise it
            // is a fuzzy search over many fields.
            if (items.size() > 0)
                builder.byRange("b.PartCode_", items.toArray(new String[0]));
            else
                builder.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_",
                        "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"}, headIn.getString("SearchText_"));
        }
        // 物料名称
        if (headIn.hasValue("Desc_"))
            builder.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        // 物料规格
        if (headIn.hasValue("Spec_"))
            builder.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        // 要求交期
        if (headIn.hasValue("OutDate_From"))
            builder.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));

        String deptInput = "";
        if (headIn.hasValue("DeptCode_")) {
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                // Department codes not starting with "S" must have at least 8 characters. The
                // price retry below cuts them to 8.
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"), headIn.getString("DeptCode_").length() < 8);
            }
            deptInput = headIn.getString("DeptCode_");
        }

        builder.byField("h.Final_", 1);
        builder.byField("b.ToMK_", 1);

        builder.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        builder.add("pi.BoxNum_ as Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_,h.ManageNo_,pi.DeliveryCycle_");
        builder.add("from %s h", "OrdH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        builder.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery query = builder.openReadonly();

        // 按订单号查找派工单并缓存
        Map<String, List<WorkplanEntity>> workMap = new HashMap<>();
        if (headIn.hasValue("SearchWK")) {
            // Order numbers may repeat, one per order line. They only feed an "in" filter.
            List<String> ordNos = query.records().stream().map(m -> m.getString("TBNo_")).toList();
            workMap = this.getWorkMap(handle, ordNos, headIn);
        }

        // 提前执行 BOML2
        List<String> partCodes = query.records().stream().map(m -> m.getString("PartCode_")).toList();
        Map<String, List<DataRow>> boml2Map = this.getBoml2Map(handle, partCodes);

        // 填充数据
        DataSet dataOut = new DataSet();
        // Rewinds the cursor so the fetch loop starts at the first row.
        query.first();
        while (query.fetch()) {
            //  判断客户及工序设置,如没有设置则终止执行    --start--
            String cusCode = query.getString("CusCode_");
            String partCode = query.getString("PartCode_");
            String key = cusCode + partCode;
            // A BOM tied to this customer takes precedence. Otherwise the lookup falls back to the
            // part code alone, which matches BOM rows with an empty customer code. Order lines
            // that match neither are dropped and never reach the output.
            if (!boml2Map.containsKey(key)) {
                key = partCode;
                if (!boml2Map.containsKey(key)) {
                    continue;
                }
            }
            List<DataRow> boml2 = boml2Map.get(key);
            // SearchWK builds rows per work plan and process. Otherwise rows come per order line
            // via searchMK.
            if (headIn.hasValue("SearchWK")) {
                //案领取制需将派发工单信息进行填充
                this.searchWK(query, dataOut, headIn, boml2, workMap);
            } else {
                //其他使用原来的
                this.searchMK(query, dataOut, headIn, boml2);
            }
        }

        // 获取客户名称 及 工序名称  --start--
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

        boolean enableOP = CorpConfig.enableOPFields(this);
        // Beans are fetched once, outside the row loop.
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        // 订单相关的排程记录
        WorkInfo workInfo = new WorkInfo(handle);
        //完工工序
        String stepCode = headIn.getString("StepCode_");
        dataOut.first();
        while (dataOut.fetch()) {
            //客户名称/工序名称/部门名称  --start--
            String cusCode = dataOut.getString("CusCode_");
            String procCode = dataOut.getString("ProcCode_");
            String partCode = dataOut.getString("PartCode_");
            String deptCode = dataOut.getString("DeptCode_");
            double makeNum = dataOut.getDouble("MakeNum_");
            //委外订单信息
            String tbNo = dataOut.getString("TBNo_");
            int it = dataOut.getInt("It_");
            dataOut.setValue("CusName", cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            dataOut.setValue("DeptName", deptBatch.getOrDefault(DeptEntity::getName_, deptCode));
            // MK order rows show the make quantity as Num_.
            if (TBType.MK.name().equals(dataOut.getString("TB_")))
                dataOut.setValue("Num_", dataOut.getDouble("MakeNum_"));
            // A default of 0 here makes 0 mean "no delegated price found", which drives the retry
            // below.
            double oriUP = withNum.getProcDeputeUP1(this, deptInput, procCode, partCode, makeNum, 0);
            // No price for the full department code, so retry with its first 8 characters. The
            // check above guarantees at least 8 characters for codes not starting with "S".
            if (oriUP == 0 && !deptInput.startsWith("S") && !"".equals(deptInput)) {
                oriUP = withNum.getProcDeputeUP1(this, deptInput.substring(0, 8), procCode, partCode, makeNum, dataOut.getDouble("ProcUP_"));
            }
            // Without a delegated price, the BOM process price copied in by searchMK/searchWK is
            // used.
            dataOut.setValue("OriUP_", oriUP == 0 ? dataOut.getDouble("ProcUP_") : oriUP);
            // 已完成数量
            if (headIn.hasValue("SearchWK")) {
                //如果是按ProcCode_=='空' 的工序分组，则需要再加上制令单之前未完工的数量
                double opFinishNum = 0;
                // Only rows that searchWK expanded from a work plan without a process carry this
                // flag. For them the earlier finished quantity of the plain order line is added.
                if (dataOut.getBoolean("NoWP_ProcCode")) {
                    //获取未完成的数量,此时tb和it的订单信息是传统的订单信息不是WK单号和序号
                    opFinishNum = finishNum.getOPFinishNum(this, tbNo, it, procCode, true);
                }
                dataOut.setValue("FinishNum", Utils.roundTo(dataOut.getDouble("OutNum_") + opFinishNum, -4));
                double wkNum = dataOut.getDouble("WKNum_");
                // Example: WKNum_ 100, OutNum_ 30 and 20 finished before the work plan gives
                // FinishNum 50 and NoPay_ 50.
                dataOut.setValue("NoPay_", wkNum - dataOut.getDouble("FinishNum"));
            } else {
                dataOut.setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
                dataOut.setValue("NoPay_", makeNum - dataOut.getDouble("FinishNum"));
            }
            // 启用工序字段时取报工信息
            if (enableOP) {
                dataOut.setValue("Num2_", procDay.getField(this, procCode, tbNo, it, "Num2_"));
                dataOut.setValue("Technician_", procDay.getField(this, procCode, tbNo, it, "Technician_"));
                // The machine number is looked up with an empty process code, unlike the other
                // report fields.
                dataOut.setValue("MachineNo_", procDay.getField(this, "", tbNo, it, "MachineNo_"));
            }
            dataOut.setValue("WatchStaff_", procDay.getField(this, procCode, tbNo, it, "WatchStaff_"));
            // 删除完成的记录
            if (headIn.hasValue("NotFinish")) {
                // For this company and process, completion is compared with Num_ instead of
                // MakeNum_. For MK orders Num_ was already overwritten with MakeNum_ above.
                if ("164003".equals(this.getCorpNo()) && "170012".equals(procCode)) {
                    if (dataOut.getDouble("FinishNum") >= dataOut.getDouble("Num_")) {
                        dataOut.delete();
                        continue;
                    }
                } else {
                    if (dataOut.getDouble("FinishNum") >= dataOut.getDouble("MakeNum_")) {
                        dataOut.delete();
                        continue;
                    }
                }
            }
            // 删除已经制定完工（工序）的信息
            if (headIn.hasValue("UsedWP")) {
                double wpNum = workInfo.getFinishNum(tbNo, it, stepCode);
                double wkNum = EntityQuery
                        .findMany(handle, WorkplanEntity.Ix_Workplan.class, new String[]{tbNo, String.valueOf(it)})
                        .stream().mapToDouble(item -> item.getNum_()).sum();
                // 已完工的
                if (wpNum >= wkNum) {
                    dataOut.delete();
                } else {
                    // Overwrites the single work plan quantity set by searchWK with the total over
                    // all plans of this order line.
                    dataOut.setValue("WKNum_", wkNum);
                }
            }
        }
        return dataOut.setState(1).disableStorage();
    }

    private Map<String, List<WorkplanEntity>> getWorkMap(IHandle handle, List<String> ordNos, DataRow headIn) {
        if (Utils.isEmpty(ordNos))
            return new HashMap<>();

        // 按订单号查找派工单，以订单号和序号分组
        EntityMany<WorkplanEntity> entityWP = EntityMany.open(handle, WorkplanEntity.class, where -> {
            where.in("OrdNo_", ordNos);
            if (headIn.hasValue("ProcCode_"))
                where.AND().eq("ProcCode_", headIn.getString("ProcCode_")).or().eq("ProcCode_", "").or().isNull("ProcCode_", true);
        });
        // The "OrdNo,OrdIt" key must match the key rebuilt in searchWK. The comma keeps order "A1"
        // item 2 apart from order "A" item 12.
        return entityWP.stream().collect(Collectors.groupingBy(k -> k.getOrdNo_() + "," + k.getOrdIt_()));
    }

    private Map<String, List<DataRow>> getBoml2Map(IHandle handle, List<String> partCodes) {
        if (Utils.isEmpty(partCodes))
            return new HashMap<>();

        MysqlQuery mysqlQuery = new MysqlQuery(handle);
        mysqlQuery.add("select b.PartCode_,h.CusCode_,l2.ProcCode_,l2.ProcUP_");
        mysqlQuery.add("from %s b", "BOMB");
        mysqlQuery.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        mysqlQuery.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        // 查询条件
        SqlWhere where = mysqlQuery.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo())
                .in("b.PartCode_", partCodes)
                .eq("b.Final_", true).AND()
                .eq("l2.BomType_", "")
                .or().eq("l2.BomType_", "MBOM").build();
        mysqlQuery.add("order by b.It_");
        mysqlQuery.openReadonly();

        // The key is customer code plus part code with no separator. It must be built the same way
        // as the lookup key in SearchODToOP. Groups keep the b.It_ order of the query.
        return mysqlQuery.records().stream().collect(Collectors.groupingBy(k -> k.getString("CusCode_") + k.getString("PartCode_")));
    }

    private void searchWK(DataSet query, DataSet dataOut, DataRow headIn, List<DataRow> boml2, Map<String, List<WorkplanEntity>> workMap) {
        String ordNo = query.getString("TBNo_");
        String ordIt = query.getString("It_");

        List<WorkplanEntity> listWPs = workMap.get(ordNo + "," + ordIt);
        // In SearchWK mode an order line without work plans produces no output row.
        if (listWPs == null)
            return;
        //查询工单的完工数量
        Map<String, Double> prodayMap;
        if (listWPs.size() > 0) {
            Set<Prodayb> proSet = EntityQuery.findMany(this, Prodayb.class, where -> {
                where.in("WPNo_", listWPs.stream().map(WorkplanEntity::getTBNo_).toList());
                where.AND().or().eq("Final_", true).eq("IsReceive_", true);
            });
            // Reported output is summed per work plan number plus process code, the same key used
            // for the lookups below.
            prodayMap = proSet.stream().collect(Collectors.groupingBy(k -> (k.getWPNo_() + k.getProcCode_()), Collectors.summingDouble(v -> v.getOutNum_())));
        } else {
            prodayMap = new HashMap<>();
        }
        // 最后循环工单信息
        for (WorkplanEntity itemWP : listWPs) {
            String procCode = itemWP.getProcCode_();
            String wkNo = itemWP.getTBNo_();
            double wkNum = itemWP.getNum_();
            Datetime tbDate = itemWP.getTBDate_();
            if (headIn.hasValue("WKNo_") && !headIn.getString("WKNo_").equals(wkNo))
                continue;
            // One output row per BOM process, each flagged NoWP_ProcCode so the finished quantity
            // of the plain order is added later.
            if (Utils.isEmpty(procCode)) {
                //工单未指定工序，按BOM工序展开
                for (DataRow itemBOML2 : boml2) {
                    String boml2ProcCode = itemBOML2.getString("ProcCode_");
                    if (headIn.hasValue("ProcCode_") && !headIn.getString("ProcCode_").equals(boml2ProcCode))
                        continue;
                    Double outNum = prodayMap.getOrDefault(wkNo + boml2ProcCode, 0D);
                    dataOut.append();
                    dataOut.copyRecord(query.current());
                    dataOut.setValue("WKDate_", tbDate);
                    dataOut.setValue("WKNo_", wkNo);
                    dataOut.setValue("WKNum_", wkNum);
                    dataOut.setValue("OutNum_", outNum);
                    dataOut.setValue("ProcCode_", boml2ProcCode);
                    dataOut.setValue("ProcUP_", itemBOML2.getDouble("ProcUP_"));
                    dataOut.setValue("NoWP_ProcCode", true);
                }
            } else {
                Double outNum = prodayMap.getOrDefault(wkNo + procCode, 0D);
                double procUP = 0D;
                // 取出工单的工序单价
                for (DataRow itemBOML2 : boml2) {
                    // If several BOM rows share the process, the last one's price wins. If none
                    // matches, the price stays 0.
                    if (procCode.equals(itemBOML2.getString("ProcCode_"))) {
                        procUP = itemBOML2.getDouble("ProcUP_");
                    }
                }
                dataOut.append();
                dataOut.copyRecord(query.current());
                dataOut.setValue("WKDate_", tbDate);
                dataOut.setValue("WKNo_", wkNo);
                dataOut.setValue("WKNum_", wkNum);
                dataOut.setValue("ProcCode_", procCode);
                dataOut.setValue("ProcUP_", procUP);
                dataOut.setValue("OutNum_", outNum);
            }
        }
    }

    /**
     * Appends one copy of query's current row per BOML2 entry, each with that entry's ProcCode_
     * and ProcUP_. When headIn names a ProcCode_, only matching entries are appended, so nothing
     * may be added.
     */
    private void searchMK(DataSet query, DataSet dataOut, DataRow headIn, List<DataRow> boml2) {
        for (DataRow itemBOML2 : boml2) {
            String boml2ProcCode = itemBOML2.getString("ProcCode_");
            if (headIn.hasValue("ProcCode_")) {

                if (!headIn.getString("ProcCode_").equals(boml2ProcCode)) {
                    continue;
                }
            }
            dataOut.append();
            // Copies whatever row query is positioned on, so the caller must position it first.
            dataOut.copyRecord(query.current());
            dataOut.setValue("ProcCode_", boml2ProcCode);
            dataOut.setValue("ProcUP_", itemBOML2.getDouble("ProcUP_"));
        }
    }

    /**
     * Unlike the service methods, this works from the given handle and head and returns its own
     * result set rather than writing to dataOut.
     */
    @Deprecated
    public DataSet SearchODToOP2(IHandle handle, DataRow headIn)
            throws DataValidateException, WorkingException {
        String deptCode = "";

        String procCode = headIn.getString("ProcCode_");

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());

        // 限制查询一年
        if (headIn.hasValue("TBDate_From")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // The query is stopped when TBDate_To is more than 365 days after TBDate_From; a span
            // of exactly 365 days is allowed.
            DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"),
                    dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }

        f.byField("h.Final_", 1);
        f.byField("b.ToMK_", 1);
        if (headIn.hasValue("ShowAll")) {
            f.byParam("b.MakeNum_>0");
        }

        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getString("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 未报工状态
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("PartCode_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi",
                    Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // A SearchText_ that parses to a list is matched exactly against part codes. Otherwise
            // the raw text is matched loosely across the listed fields.
            if (items.size() > 0) {
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_",
                        "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"},
                        headIn.getString("SearchText_"));
            }
        }

        if (headIn.hasValue("OutDate_From"))
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"),
                    headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("DeptCode_")) {
            // Codes starting with "S" skip the length check; any other code must have at least 8
            // characters, because the fallback price lookup below takes its first 8.
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"),
                        headIn.getString("DeptCode_").length() < 8);
            }
            // deptCode stays empty when DeptCode_ is absent, and the price lookup below then
            // receives an empty code.
            deptCode = headIn.getString("DeptCode_");
        }

        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_");
        f.add("from %s h", "OrdH"); // 单头
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB"); // 单身
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.openReadonly();
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
            cdsTmp.setValue("CusName", cusName);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTmp.setValue("DeptName", deptName);

            String partCode = cdsTmp.getString("PartCode_");
            double makeNum = cdsTmp.getDouble("MakeNum_");
            // For MK type orders, Num_ is replaced by the make quantity.
            if (TBType.MK.name().equals(cdsTmp.getString("TB_"))) {
                cdsTmp.setValue("Num_", makeNum);
            }
            double oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, partCode, makeNum, 0.0);
            // When no price is found, the first 8 characters of the department code are tried,
            // e.g. "1234567801" becomes "12345678". "S" codes and an empty code are excluded,
            // since only other codes were length-checked.
            if (oriUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                // 取上级部门（前8位）的单价
                oriUP = withNum.getProcDeputeUP1(handle, deptCode.substring(0, 8), procCode, partCode, makeNum, 0.0);
            }
            cdsTmp.setValue("OriUP_", oriUP);

            String ordNo = cdsTmp.getString("TBNo_");
            int ordIt = cdsTmp.getInt("It_");
            // The finished quantity is looked up per order line for the requested process code.
            cdsTmp.setValue("FinishNum", finishNum.getOPFinishNum(handle, ordNo, ordIt, procCode));
        }
        return cdsTmp.setState(1).disableStorage();
    }

    public boolean getProcUP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        double oriUP = 0.0;
        // Without ProcCode_ the reply still holds one row, with OriUP_ 0.
        if (headIn.hasValue("ProcCode_")) {
            String deptCode = headIn.getString("DeptCode_");
            String procCode = headIn.getString("ProcCode_");
            String partCode = headIn.getString("PartCode_");
            // Num_ must be numeric text before getDouble reads it, so stray spaces or symbols are
            // reported rather than turned into a wrong quantity.
            DataValidateException.stopRun(Lang.as("【数量】传值有误，请检查是否包含了空格或其它符号"),
                    Utils.isNotNumeric(headIn.getString("Num_")));
            double num = headIn.getDouble("Num_");
            // An empty DeptCode_ does not start with "S", so it is rejected here as shorter than
            // 8, which keeps the substring below in range.
            if (!deptCode.startsWith("S"))
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"),
                        headIn.getString("DeptCode_").length() < 8);
            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, oriUP);
            if (oriUP == 0 && !deptCode.startsWith("S")) {
                oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), procCode, partCode, num, oriUP);
            }
        }
        // Exactly one row is always returned.
        DataSet ret = this.dataOut().append();
        ret.setValue("OriUP_", oriUP);
        return true;
    }

    public boolean SearchOrdCost() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("oc.CorpNo_", this.getCorpNo());
        f.byField("oh.Final_", true);
        if (headIn.hasValue("CusCode_"))
            f.byField("oh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("oh.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("oc.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[]{"oc.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("PartCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("oh.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("oh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select oc.CorpNo_,oc.OrdNo_,oc.OrdIt_,oc.PartCode_,oc.MatAmount_,");
        f.add("oc.LabAmount_,oc.MakeAmount_,oc.CostUP_,oc.CostAmount_,oc.SaleUP_,");
        f.add("oc.SaleAmount_,oc.ProfitRate_,oc.ProfitAmount_,oc.Remark_,oc.Num_,");
        f.add("oc.StdAmount_,pi.Desc_,pi.Spec_,oh.CusCode_,oh.DeptCode_,oh.TBDate_,oh.ManageNo_");
        f.add("from %s oc", "OrdCost");
        f.add("inner join %s pi on oc.CorpNo_=pi.CorpNo_ and oc.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s oh on oc.CorpNo_=oh.CorpNo_ and oc.OrdNo_=oh.TBNo_", "OrdH");
        MysqlQuery cdsTmp = f.open();
        // The rows are copied into dataOut, so the names and images below are set on the reply,
        // not on the query.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        // 查询部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 查询客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 查询图片
        boolean showPartImage = CorpConfig.showPartImage(this);
        // partImage stays null unless images are enabled; it is read only under the same flag.
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Distinct part codes are passed so each image is looked up once, however many lines
            // share a part.
            List<String> partCodes = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        dataOut.first();
        //如果不需要补充部门名称和客户名称。可将以下代码注释
        while (dataOut.fetch()) {
            // 设置部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            // 设置客户名称
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));

            // 设置图片
            if (showPartImage) {
                dataOut.setValue("ImgUrl_",
                        partImage.getPartImage(dataOut.getString("PartCode_")));
            }
        }
        return true;
    }

    public boolean DownloadOrdCost() {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.byField("OrdIt_", ordIt);
        f.add("select * from %s", "OrdCost");
        // Only one row is read. OrdNo_ and OrdIt_ are expected to pick a single cost line.
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // A missing cost line ends the call with a failure message instead of an empty head.
        if (cdsTmp.eof()) {
            return fail(String.format(Lang.as("单号为 %s 单序为 %d 的单不存在！"), ordNo, ordIt));
        }

        DataRow head = this.dataOut().head();
        head.copyValues(cdsTmp.current());
        return true;
    }

    public boolean SearchProPeocessOld() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f1 = new BuildQuery(this);

        f1.byField("b.CorpNo_", this.getCorpNo());
        // 管理号查询条件
        if (headIn.hasValue("ManageNo_")) {
            // The MK type and Final_ filters apply only when ManageNo_ is given; other searches
            // are not limited by TB_ or Final_.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("TBNo_"))
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("OutDate_From"))
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("CusCode_"))
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 is an exact match. -2 or lower means every status above -1.
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("MKFinish_"))
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));

        if (headIn.hasValue("Class1_"))
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f1.byField("pi.Class3_", headIn.getString("Class3_"));

        // Output Num_ holds MakeNum_, and the order quantity moves to Num, so readers of Num_ get
        // the make quantity.
        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,h.ManageNo_,");
        f1.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,pi.OutUP_,h.DeptCode_,b.OutNum_,");
        // NotFNum is MakeNum_ minus InNum_, e.g. 100 to make with 30 received gives 70.
        // OutUPAmount below is then OutUP_ times 70.
        f1.add("(b.MakeNum_-b.InNum_) as NotFNum,b.PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_,b.CusPurIt_,h.OutDate_,");
        f1.add("b.Finish_");
        f1.add("from %s b", "OrdB"); // 单身
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH"); // 单头
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f1.open();
        //查询部门与客户
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        MysqlQuery cdsTmp = f1.dataSet();
        while (cdsTmp.fetch()) {
            DataSet dataOut = this.dataOut();
            DataRow item = dataOut.append().current();
            item.copyValues(cdsTmp.current());
            item.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            item.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("PartCode_")));
            item.setValue("OutUPAmount", cdsTmp.getDouble("OutUP_") * cdsTmp.getDouble("NotFNum"));

            // Dates, department and scrap quantity are filled only for rows that carry an order
            // number.
            if (!"".equals(cdsTmp.getString("TBNo_"))) {
                item.setValue("BADate_", getBADate(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
                item.setValue("DeptCode_", getDept(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"), cdsTmp.getString("DeptCode_")));
                // This reads DeptCode_ from the row just appended, so the name follows the value
                // getDept returned rather than the order head's department.
                String deptName = deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
                item.setValue("DeptName_", deptName);
                item.setValue("SrcapNum_", getTSrcapNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
            }
        }
        return true;
    }

    public DataSet SearchProPeocess(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Both date bounds are required, and a span of more than 365 days is rejected; 365 days
        // passes, 366 fails.
        DataValidateException.stopRun(Lang.as("\u8d77\u59cb\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("\u622a\u6b62\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_To"));
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        DataValidateException.stopRun(Lang.as("\u65f6\u95f4\u67e5\u8be2\u8303\u56f4\u4e0d\u5141\u8bb8\u8d85\u8fc71\u5e74"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        BuildQuery buildQuery = new BuildQuery(this);
        buildQuery.byField("h.CorpNo_", this.getCorpNo());
        // This always holds after the checks above, so the head date range is always applied.
        if (headIn.hasValue("TBDate_From")) {
            buildQuery.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        if (headIn.hasValue("ManageNo_")) {
            // Filtering by ManageNo_ also limits the result to heads of type MK.
            buildQuery.byField("h.TB_", TBType.MK.name());
            buildQuery.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }

        //214021的委外单编号传过来是带空格分开
        if (headIn.hasValue("ManageNo")) {
            if (PluginFactory.enabled(handle, CustomerList.OEM_214021.class)) {
                // A single number keeps the plain byLink match. Several space-separated numbers
                // become an exact IN list instead.
                if (headIn.getString("ManageNo").split(" ").length == 1) {
                    buildQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
                } else {
                    // Backslashes and quotes are escaped before spaces become separators, so "A1
                    // B2" yields 'A1','B2'. Two spaces in a row add an empty '' item.
                    String sqlText = "'" + headIn.getString("ManageNo").replace("\\", "\\\\").replace("'", "''").replace(" ", "','") + "'";
                    buildQuery.byParam(String.format("h.ManageNo_ in %s", "(" + sqlText + ")"));
                }
            } else {
                buildQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
            }
        }

        if (headIn.hasValue("TBNo_")) {
            buildQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("OutDate_From")) {
            buildQuery.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if(headIn.hasValue("MakeDate_From")){
            buildQuery.byBetween("h.MakeDate_", headIn.getFastDate("MakeDate_From"), headIn.getFastDate("MakeDate_To"));
        }
        Map<String, CusInfoEntity> cusMap = getCusMap(handle);
        if (headIn.hasValue("CusCode_")) {
            buildQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
        } else if (!cusMap.isEmpty() && PdmTools.enableUserAccredit(this)) {
            buildQuery.byRange("h.CusCode_", cusMap.keySet().toArray(String[]::new));
        }
        if (headIn.hasValue("DeptCode_")) {
            buildQuery.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // If SearchText_ parses into a list, it is treated as part codes. Otherwise it is used
            // as free text.
            if (items.size() > 0) {
                buildQuery.byRange("b.PartCode_", items.toArray(String[]::new));
            } else {
                String searchText = headIn.getString("SearchText_");
                // With a space in the text, each space becomes a wildcard over Desc_ followed by
                // Spec_. For example, "bolt m8" matches "%bolt%m8%".
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%')", "b.Desc_", "b.Spec_", Utils.replace(searchText.replace("\\", "\\\\").replace("'", "''"), " ", "%"));
                    buildQuery.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    buildQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, searchText);
                }
            }
        }
        if (headIn.hasValue("Desc_")) {
            buildQuery.byParam(String.format("b.Desc_ like '%%%s%%'", new Object[]{headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")}));
        }
        if (headIn.hasValue("Spec_")) {
            buildQuery.byParam(String.format("b.Spec_ like '%%%s%%'", new Object[]{headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")}));
        }
        if (headIn.hasValue("Status_")) {
            // Values of -1 and above match exactly. Anything at -2 or below means every status
            // greater than -1.
            if (headIn.getInt("Status_") > -2) {
                buildQuery.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                buildQuery.byParam("h.Status_>-1");
            }
        }
        //最大值
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // A caller may raise the limit up to 50000; without MaxRecord_, at most 100 rows come
            // back.
            buildQuery.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        } else {
            buildQuery.setMaximum(100);
        }
        if (headIn.hasValue("MKFinish_")) {
            // The value 3 stands for both 0 and 1.
            if (headIn.getInt("MKFinish_") == 3) {
                buildQuery.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                buildQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        Map<String, DataRow> partMap = new HashMap<>();
        if (headIn.hasValue("Class1_") || headIn.hasValue("Class2_") || headIn.hasValue("Class3_")) {
            // Class filters are resolved against PartInfo first. When no part matches, an empty OK
            // result returns before the main query runs.
            checkPart(handle, headIn, partMap, DitengCommon.stringAsList(headIn.getString("SearchText_")));
            if (partMap.isEmpty()) {
                return new DataSet().setOk();
            }
            buildQuery.byRange("b.PartCode_", partMap.keySet().toArray(String[]::new));
        }

        //条件完成的时间查询
        if (headIn.hasValue("FinishDate_From")) {
            buildQuery.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"), headIn.getFastDate("FinishDate_To"));
        }

        // Only final heads and lines with a nonzero MakeNum_ are listed.
        buildQuery.byField("b.Final_", true);
        buildQuery.byField("h.Final_", true);
        buildQuery.byParam("b.MakeNum_<>0");

        //结案时候适用
        if(headIn.hasValue("CaseClosed")){
            // This keeps lines whose unreceived quantity is under 20% of MakeNum_. With MakeNum_
            // 100, InNum_ 81 leaves 19 and is kept; InNum_ 80 leaves 20 and is dropped.
            buildQuery.byParam("(b.MakeNum_-b.InNum_)<b.MakeNum_*0.2");
        }

        buildQuery.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,");
        buildQuery.add("h.DeptCode_,h.ManageNo_,b.OutNum_,b.CusPurIt_,h.OutDate_,b.PrintTimes_,b.Finish_,");
        buildQuery.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,b.FinishDate_,b.FinishRemark_,");
        buildQuery.add("(b.MakeNum_-b.InNum_) as NotFNum,(b.PlanNum_-b.BackNum_) as PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_");
        buildQuery.add("from %s h", new Object[]{"OrdH"});
        buildQuery.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"OrdB"});
        buildQuery.setOrderText("order by h.MakeDate_,h.TBNo_,b.It_");

        MysqlQuery cdsTmp = buildQuery.openReadonly();
        if (cdsTmp.eof()) {
            return cdsTmp.setOk();
        }
        DataSet query11 = new DataSet();
        Map<String, Double> map = new HashMap<>();
        Map<String, Double> map1 = new HashMap<>();
        DataSet proDay = new DataSet();

        // cdsTmp is not empty here, so the pool has between 1 and 5 threads.
        int threadCount = Math.min(5, cdsTmp.size());

        ExecutorService executor = Executors.newFixedThreadPool(threadCount);

        try {
            List<String> groupData = new ArrayList<>();
            // Partitions are sized by floor division, so there can be more groups than threads.
            // With 12 rows and 5 threads, the size is 2, giving 6 groups; the extra tasks wait in
            // the pool queue.
            int partitionSize = Math.max(1, cdsTmp.size() / threadCount);
            for (int i = 0; i < cdsTmp.size(); i += partitionSize) {
                int endIndex = Math.min(i + partitionSize, cdsTmp.size());
                StringBuilder sql = new StringBuilder();
                cdsTmp.records().subList(i, endIndex).forEach(item1 -> {
                    // Each line becomes one order-number and item condition. The conditions are
                    // joined with "or", and the trailing "or" is cut off below.
                    String noIt = String.format("(b.OrdNo_='%s' and b.OrdIt_=%s)",
                            item1.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"), item1.getInt("It_"));
                    sql.append(noIt).append("or");
                });
                groupData.add(sql.substring(0, sql.lastIndexOf("or")));
            }

            List<Future<ProProcessTask.ProProcessData>> futures = new ArrayList<>();
            for (String item : groupData) {
                futures.add(executor.submit(new ProProcessTask(this, item)));
            }

            // Results are read in submission order, so query11 and proDay follow the partition
            // order. Scrap and rework amounts for the same key are summed. Any failed task aborts
            // the whole search, and the pool is shut down either way.
            for (Future<ProProcessTask.ProProcessData> future : futures) {
                ProProcessTask.ProProcessData result = future.get();
                query11.appendDataSet(result.baList());
                result.srcapNum().forEach((key, value) -> map.merge(key, value, Double::sum));
                result.reworkNum().forEach((key, value) -> map1.merge(key, value, Double::sum));
                proDay.appendDataSet(result.proDay());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DataValidateException(Lang.as("\u67e5\u8be2\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"));
        } finally {
            executor.shutdown();
        }

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        List<String> partCodes = cdsTmp.records().stream().map(i -> i.getString("PartCode_")).toList();
        // Without class filters, part details are loaded only for the codes in the result. The
        // empty DataRow means no class, Desc_ or Spec_ condition applies.
        if (partMap.isEmpty()) {
            checkPart(handle, new DataRow(), partMap, partCodes);
        }
        PartInfoImage partImage = null;
        if (CorpConfig.showPartImage(this)) {
            partImage = new PartInfoImage(handle, partCodes);
        }

        MysqlQuery queryStock = new MysqlQuery(handle);
        queryStock.add("select Code_,Stock_ from %s", new Object[]{"PartStock"});
        queryStock.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", partCodes).build();
        queryStock.openReadonly();

        double srcapNum = 0;
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cusCode = cdsTmp.getString("CusCode_");
            // Rows are removed when their part is missing from PartInfo, or when their customer is
            // disabled or not visible to this user.
            if (!partMap.containsKey(partCode) || !cusMap.containsKey(cdsTmp.getString("CusCode_"))) {
                cdsTmp.delete();
                continue;
            }
            cdsTmp.current().copyValues(partMap.get(partCode));
            cdsTmp.setValue("CusName_", cusMap.get(cusCode).getShortName_());
            if (partImage != null) {
                cdsTmp.setValue("ImgUrl_", partImage.getPartImage(partCode));
            }
            if (queryStock.locate("Code_", new Object[]{partCode})) {
                cdsTmp.setValue("Stock_", queryStock.getDouble("Stock_"));
            }
            cdsTmp.setValue("RecNo", cdsTmp.recNo());

            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            String deptCode = cdsTmp.getString("DeptCode_");
            // A line without an order number gets no department name or process data.
            if ("".equals(tbNo)) {
                continue;
            }

            String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
            cdsTmp.setValue("DeptName_", deptName);

            if (query11.locate("OrdNo_;OrdIt_", new Object[]{tbNo, it})) {
                cdsTmp.setValue("BADate_", query11.getString("TBDate_"));
            }

            // Keys are matched as "TBNo;It", for example "OD001;3".
            String key = tbNo + ";" + it;
            if (map.containsKey(key)) {
                cdsTmp.setValue("SrcapNum_", map.get(key));
            }
            // Rework quantity is filled in for this one company only.
            if (("224005".equals(handle.getCorpNo()) && map1.containsKey(key))) {
                cdsTmp.setValue("ReworkNum_", map1.get(key));
            }
        }
        DataRow headOut = cdsTmp.head();

        cdsTmp.first();
        // Only the first remaining row's department decides whether supplier details are added to
        // the head.
        if (headIn.hasValue("_printMK_") && cdsTmp.getString("DeptCode_").startsWith("S")) {
            String supCode = cdsTmp.getString("DeptCode_");
            //查询供应商名称、传真号码
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Name_,Fax_,ReportRemark_,Contact_ from %s", new Object[]{"supinfo"});
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", supCode).build();
            ds.openReadonly();
            if (!ds.eof()) {
                headOut.setValue("SupName_", ds.getString("Name_"));
                headOut.setValue("SupFax_", ds.getString("Fax_"));
                headOut.setValue("SupContact_", ds.getString("Contact_"));
                headOut.setValue("SupReportRemark_", ds.getString("ReportRemark_"));
            }
        }
        Set<String> set = new LinkedHashSet<>();
        // After sorting by It_, the LinkedHashSet keeps each process code with its name in
        // first-seen order.
        proDay.setSort(new String[]{"It_"}).first();

        while (proDay.fetch()) {
            String tbNo = proDay.getString("OrdNo_");
            int it = proDay.getInt("OrdIt_");
            if (cdsTmp.locate("TBNo_;It_", new Object[]{tbNo, it})) {
                String field = proDay.getString("ProcCode_");
                // The process code becomes a column of the result. Several proDay rows for the
                // same line and process are added together.
                double val = cdsTmp.getDouble(field) + proDay.getDouble("Num_");
                cdsTmp.setValue(field, val);
                // This total counts only that one process code, and only when the HengWang setting
                // is on.
                if (StdCommon.CUSTOMER_HengWang(this) && "180018".equals(field)) {
                    srcapNum = srcapNum + proDay.getDouble("Num_");
                }
                if (!Utils.isEmpty(field)) {
                    set.add(field + "`" + proDay.getString("Name_"));
                }
            }
        }
        headOut.setValue("set", set);
        headOut.setValue("SrcapNum", srcapNum);
        // State 1 is set and storage disabled before the DataSet is returned.
        return cdsTmp.setState(1).disableStorage();

    }

    /**
     * This returns enabled customers keyed by Code_. Collectors.toMap throws IllegalStateException
     * if two customers share a code.
     */
    private Map<String, CusInfoEntity> getCusMap(IHandle handle) {
        SqlText cusWhere = SqlWhere.create(handle, CusInfoEntity.class).eq("Disable_", 0).build();
        if (PdmTools.enableUserAccredit(this)) {
            // With accreditation on, a customer counts only when its ObjType_ starts with one of
            // the user's ObjCode_ values.
            String str = "and exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(cusinfo.ObjType_,length(ObjCode_))=ObjCode_)";
            cusWhere.add(String.format(str, "UserAccredit", getCorpNo(), getUserCode()));
        }
        Set<CusInfoEntity> cusMany = EntityQuery.findMany(handle, CusInfoEntity.class, cusWhere);
        return cusMany.stream().collect(Collectors.toMap(CusInfoEntity::getCode_, i -> i));
    }

    /**
     * This fills map with PartInfo rows keyed by Code_. Class, Desc_ and Spec_ filters come from
     * headIn.
     */
    private void checkPart(IHandle handle, DataRow headIn, Map<String, DataRow> map, List<String> items) {
        String corpNo = handle.getCorpNo();

        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Volume_,EnDesc_,EnSpec_ from %s", new Object[]{"PartInfo"});
        SqlWhere where = part.addWhere(headIn).eq("CorpNo_", corpNo).eq("Class1_").eq("Class2_").eq("Class3_");
        if (headIn.hasValue("Desc_")) {
            where.like("Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }

        // A non-empty code list takes precedence over the free search text.
        if (items.size() > 0) {
            where.in("Code_", items);
        } else {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                where.AND().like("(concat(Desc_,Spec_)", Utils.replace(searchText, " ", "%"), SqlWhere.LinkOptionEnum.All)
                        .or().like("(concat(PYCode_,Spec_)", Utils.replace(searchText, " ", "%"), SqlWhere.LinkOptionEnum.All);
            } else {
                where.AND().like("Code_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Spec_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }

        where.build();
        part.openReadonly();

        // Rows already in map are replaced when the same code comes back.
        if (!part.eof()) {
            part.forEach(item -> {
                map.put(item.getString("Code_"), item);
            });
        }

    }

    public interface Plugin_TAppODToTB_searchProPassRate extends Plugin {
        void searchProPassRate_attachCondition(BuildQuery condition);
    }

    public DataSet searchProPassRate(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");

        // Both dates are required, and the range may be at most 365 days. For example, Jan 1 to
        // Dec 31 of a leap year is exactly 365 days and passes.
        DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"),
                dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        List<Plugin_TAppODToTB_searchProPassRate> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppODToTB_searchProPassRate.class);

        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("ph.TBDate_", dateFrom, dateTo);
        }

        if (headIn.hasValue("TBNo_")) {
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            query.byField("ph.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("StaffCode_")) {
            query.byField("pb.StaffCodes_", "*" + headIn.getString("StaffCode_") + "*");
        }

        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                query.byRange("b.PartCode_", items.toArray(new String[]{}));
            } else {

                String searchText = headIn.getString("SearchText_");
                // With a space, each word must appear in order. For example, "red 10mm" becomes
                // like '%red%10mm%' against description+spec or pinyin code+spec.
                if (Utils.pos(" ", searchText) > 0) {
                    // 转义引号与反斜杠，避免拼接进SQL
                    String safeText = searchText.replace("\\", "\\\\").replace("'", "''");
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_",
                            Utils.replace(safeText, " ", "%"));

                    SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_",
                            Utils.replace(safeText, " ", "%"));

                    query.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));

                } else // 否则按一般情况执行
                    query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"},
                            searchText);
            }
        }
        if (headIn.hasValue("Desc_")) {
            query.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_")) {
            query.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("ManageNo")) {
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
        }

        if (headIn.hasValue("Status_")) {
            // A value of -2 or lower means no single status is chosen, and only statuses above -1
            // are kept.
            if (headIn.getInt("Status_") > -2) {
                query.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                query.byParam("h.Status_>-1");
            }
        }

        // Without MaxRecord_, at most 100 rows are returned.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }

        // 完工状态
        if (headIn.hasValue("MKFinish_")) {
            // A value of 3 means both 0 and 1. Any other value is matched exactly.
            if (headIn.getInt("MKFinish_") == 3) {
                query.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                query.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        if (headIn.hasValue("Class1_")) {
            query.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_")) {
            query.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            query.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        query.byField("b.Final_", true);
        query.byField("h.Final_", true);
        query.byField("ph.Final_", true);
        query.byField("pb.Final_", true);
        query.byNull("pb.WPNo_", true);

        // Plugins run after the built-in conditions and before the SQL text is added, so they can
        // only add conditions.
        pluginsList.forEach(item -> item.searchProPassRate_attachCondition(query));// 执行插件内容

        // 开始编辑sql语句
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_ as Num_,");
        query.add("b.MKFinish_,h.TBDate_,h.ManageNo_,h.CusCode_,pb.WPNo_,pb.ProcCode_,");
        query.add("pb.StaffCodes_,pb.TBNo_ as PBNo,pb.OutNum_,ph.DeptCode_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        query.add("inner join %s pb on b.CorpNo_=pb.CorpNo_ and b.TBNo_=pb.OrdNo_ and b.It_=pb.OrdIt_",
                "ProDayB");

        query.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and pb.TBNo_=ph.TBNo_", "ProDayH");

        // The inner join drops order lines whose part has no PartInfo row.
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        query.setOrderText("order by h.OutDate_,h.TBNo_,b.It_,pb.TBNo_");
        MysqlQuery cdsTmp = query.openReadonly();

        // 准备部门信息
        var deptList = EntityQuery.findBatch(this, DeptEntity.class);

        // 准备客户信息
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 准备工艺信息
        var bomProList = EntityQuery.findBatch(this, BomProcessEntity.class);

        // 准备人事信息
        var hrList = EntityQuery.findBatch(this, PhrEntity.class);

        // 准备工作计划信息
        Set<String> wpnolist = new HashSet<>();

        // 准备派工单信息
        Set<String> pblist = new HashSet<>();
        // Work plan and dispatch numbers are collected once and deduplicated, so the two lookups
        // below run as single range queries instead of one query per row.
        for (DataRow row : cdsTmp) {
            wpnolist.add(row.getString("WPNo_"));
            pblist.add(row.getString("PBNo"));
        }

        // 准备工作计划信息
        BuildQuery workPlanQuery = new BuildQuery(this);
        workPlanQuery.byField("CorpNo_", this.getCorpNo());
        workPlanQuery.byRange("TBNo_", wpnolist.toArray(new String[wpnolist.size()]));
        workPlanQuery.add("select TBNo_,Num_ from %s", "WorkPlan");
        MysqlQuery workplan = workPlanQuery.openReadonly();

        // 准备派工单不良明细信息
        BuildQuery detailQuery = new BuildQuery(this);
        detailQuery.byField("CorpNo_", this.getCorpNo());
        detailQuery.byRange("TBNo_", pblist.toArray(new String[pblist.size()]));
        // This gives one row per dispatch number and reject code, with the quantities summed.
        detailQuery.add("select TBNo_,Reject_,sum(Num_) as num");
        detailQuery.add("from %s", "t_proday_detail");
        detailQuery.setGroup("group by TBNo_,Reject_");
        SqlQuery detailTtmp = detailQuery.openReadonly();

        // 处理派工单信息
        Map<String, List<DataRow>> detailMap = detailTtmp.records().stream()
                .collect(Collectors.groupingBy(record -> record.getString("TBNo_")));

        DataRow headOut = cdsTmp.head();
        Set<String> set = new LinkedHashSet<>();
        // The cursor is reset because the loop above has already walked the dataset.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 工艺名称
            if (!Utils.isEmpty(cdsTmp.getString("ProcCode_"))) {
                // Name_ is set only here and is read again further down when the procedure set is
                // built.
                String bomProName = bomProList.getOrDefault(BomProcessEntity::getName_, cdsTmp.getString("ProcCode_"));
                cdsTmp.setValue("Name_", bomProName);
            }

            // 处理工作计划信息
            if (workplan.locate("TBNo_", cdsTmp.getString("WPNo_"))) {
                cdsTmp.setValue("PlanNum_", workplan.getString("Num_"));
            }

            // 部门名称
            if (!Utils.isEmpty(cdsTmp.getString("DeptCode_"))) {
                String deptName = deptList.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                cdsTmp.setValue("DeptName_", deptName);
            }

            // 拼接人员信息
            String staffCode = cdsTmp.getString("StaffCodes_");
            if (!Utils.isEmpty(staffCode)) {
                String[] staffCodes = staffCode.split(",");
                StringBuffer staffCodeName = new StringBuffer();
                // All codes except the last get a trailing comma. The last one is added
                // separately, so "c1,c2" becomes "name1,name2". Codes with no name are skipped.
                for (int i = 0; i < staffCodes.length - 1; i++) {
                    String name = hrList.getOrDefault(PhrEntity::getName_, staffCodes[i]);
                    if (!Utils.isEmpty(name)) {
                        staffCodeName.append(name).append(",");
                    }

                }
                // 最后一个code单独做
                String lname = hrList.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length - 1]);
                if (!Utils.isEmpty(lname)) {
                    staffCodeName.append(lname);
                }
                cdsTmp.setValue("StaffCodesName_", staffCodeName.toString());
            }

            // 客户名称
            if (!Utils.isEmpty(cdsTmp.getString("CusCode_"))) {
                String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
                cdsTmp.setValue("CusName_", cusName);
            }
            // This turns procedures into columns. The output quantity is stored under a column
            // named after the procedure code.
            String field = cdsTmp.getString("ProcCode_");
            double val = cdsTmp.getDouble("OutNum_");
            cdsTmp.setValue(field, val);
            if (!Utils.isEmpty(field)) {
                // This records each procedure as code`name, in first-seen order, so the caller can
                // build the dynamic columns.
                set.add(field + "`" + cdsTmp.getString("Name_"));
            }

            // 防止不良明细为空
            if (detailMap.containsKey(cdsTmp.getString("PBNo"))) {
                List<DataRow> list = detailMap.get(cdsTmp.getString("PBNo"));

                double total = 0;
                for (DataRow row : list) {
                    double num = row.getDouble("num");
                    total += num;

                    // Each reject code becomes its own column, Reject_<code>, holding that code's
                    // total.
                    cdsTmp.setValue("Reject_" + row.getString("Reject_"), num);
                }
                // A total of zero would divide by zero, so in that case no pass rate is set.
                if (total != 0) {
                    // The pass rate is Reject_1's share of all detail quantity, as a percent with
                    // 2 decimals. For example, 45 of 50 gives 90.0.
                    double result = Utils.roundTo(cdsTmp.getDouble("Reject_1") / total * 100, -2);
                    cdsTmp.setValue("Passrate", result);
                }
            }
        }
        // The procedure list goes back in the head under the key "set".
        headOut.setValue("set", set);
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * 结合用户指定的程序，生成对应的生产派工
     */
    public boolean Append() throws DataValidateException, DataQueryException {
        // 开始事务控制
        try (Transaction tx = new Transaction(this)) {
            // 接收校验资料
            DataRow headIn = this.dataIn().head();
            // The limit of 30 characters is what the message calls 6 levels. The empty check comes
            // later, so an empty code passes this test.
            DataValidateException.stopRun(Lang.as("部门代码层次太深，最多只允许6层"), headIn.getString("DeptCode_").length() > 30);
            boolean getPrice = headIn.hasValue("GetPrice");
            String deptCode = headIn.getString("DeptCode_");
            // 产生一个新的生产派工单号
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.OP);

            // 禁止重复添加
            BuildQuery headQuery = new BuildQuery(this);
            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", tbNo);
            headQuery.setMaximum(1);
            headQuery.add("select * from %s", "ProDayH");
            // This query does two jobs. It checks the number, and since it comes back empty it is
            // reused below as the dataset the new header row is appended to.
            headQuery.open();
            if (!headQuery.dataSet().eof()) {
                throw new DataQueryException(String.format(Lang.as("单据编号 %s 已存在，不允许重复添加！"), tbNo));
            }
            // 确认该仓别是否停用
            boolean disable = getWHCodeDisable(headIn.getString("WHCode_"));
            if (disable) {
                throw new DataValidateException(String.format(Lang.as("当前仓别 %s 已被停用，请您更换仓别后再继续作业！"), headIn.getString("WHCode_")));
            }
            if ("".equals(headIn.getString("DeptCode_"))) {
                throw new DataValidateException(Lang.as("报工部门不允许为空！"));
            }

            // 构建表头内容
            headQuery.dataSet().append();
            // Only fields that ProDayH also has are copied from the input head. The fields set
            // next then override whatever the input sent.
            headQuery.dataSet().copyRecord(this.dataIn().head(), headQuery.dataSet().fields());

            // 自动完工入库参数
            boolean autoInStock = headIn.getInt("WorkType_") == 2;
            headQuery.dataSet().setValue("AutoInStock_", autoInStock);
            headQuery.dataSet().setValue("TBNo_", tbNo);
            headQuery.dataSet().setValue("AppUser_", this.getUserCode());
            headQuery.dataSet().setValue("AppDate_", new Datetime());
            headQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
            headQuery.dataSet().setValue("UpdateDate_", new Datetime());
            headQuery.dataSet().post();

            // 准备表身数据
            BuildQuery bodyQuery = new BuildQuery(this);
            // A maximum of 0 opens an empty dataset. It is used only for its ProDayB structure and
            // as the target for new lines.
            bodyQuery.setMaximum(0);
            bodyQuery.byField("CorpNo_", this.getCorpNo());
            bodyQuery.add("select * from %s", "ProDayB");
            bodyQuery.open();

            // 指定帐套按品名规格排序
            if ("164003".equals(this.getCorpNo())) {
                dataIn().setSort("Desc_", "Spec_");
            }

            // 生成表身资料内容
            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            MakeInfo mi = new MakeInfo(this);
            // The header was already posted, but the limit is checked before any line is written.
            // Everything is committed only at the end of the try block.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);

            // Only input columns that ProDayB also has are copied, so extra input fields are
            // ignored.
            FieldDefs fields = new FieldDefs();
            this.dataIn().fields().forEach(item -> {
                if (bodyQuery.dataSet().exists(item.code())) {
                    fields.add(item);
                }
            });
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                bodyQuery.dataSet().append();
                bodyQuery.dataSet().copyRecord(this.dataIn().current(), fields);

                // An empty unit price is stored as 0 rather than left blank.
                if ("".equals(bodyQuery.dataSet().getString("OriUP_")))
                    bodyQuery.dataSet().setValue("OriUP_", 0);
                bodyQuery.dataSet().setValue("TBNo_", tbNo);
                // 当前的工序是否启用派工单价
                if (getPrice) {
                    // The price depends on the department, procedure, part and the make quantity
                    // of the source order line.
                    double oriUP = withNum.getProcDeputeUP1(this, deptCode, this.dataIn().getString("ProcCode_"),
                            this.dataIn().getString("PartCode_"),
                            mi.getMakeNum(this.dataIn().getString("OrdNo_"), this.dataIn().getInt("OrdIt_")), 0.0);
                    if (oriUP == 0 && deptCode.length() >= 8) {
                        // 取不到单价时，改按部门代码前8位再取一次
                        oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), this.dataIn().getString("ProcCode_"),
                                this.dataIn().getString("PartCode_"),
                                mi.getMakeNum(this.dataIn().getString("OrdNo_"), this.dataIn().getInt("OrdIt_")), 0.0);
                    }
                    bodyQuery.dataSet().setValue("OriUP_", oriUP);
                }
                // Every new line starts as not received.
                bodyQuery.dataSet().setValue("IsReceive_", false);
                bodyQuery.dataSet().post();
            }

            // The output carries the saved header and all inserted lines.
            dataOut().head().copyValues(headQuery.dataSet().current());
            this.dataOut().appendDataSet(bodyQuery.dataSet());
            // 提交保存
            tx.commit();
        }
        // These flushes run only after the try block has ended normally. When an exception is
        // thrown, none of them run.
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);
        return true;
    }

    public boolean Modify() throws DataValidateException, TBNoNotFindException, WorkingException, DataQueryException,
            ServiceExecuteException, PartNotFindException {
        DataRow headIn = this.dataIn().head();
        // 防止重复提交处理
        String tbNo = headIn.getString("TBNo_"); // 单号
        String key = String.join(".", this.getCorpNo(), tbNo);
        // The lock key is corp plus order number, so two saves of the same order in one corp never
        // run together. The lock and the transaction both close at the end of the block, so the
        // refresh calls after it run unlocked and after commit.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // If the lock is not obtained within the 3000 wait, this fails with a retry message
            // instead of queueing the second submit.
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");
            // 检查是否越过报工单修改权限
            PassportRecord ps = new PassportRecord(this, "make.process.record");
            DataValidateException.stopRun(Lang.as("您没有报工单修改权限，不允许修改单据！"), !ps.isModify());

            // 判定单号是否为空
            DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));
            // 打开相关单据数据；1、表头；2、表身
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.openTranDetail(cdsTranH, cdsTranB, tbNo);

            // 保存前检查项目
            DataValidateException.stopRun(Lang.as("不能保存已生效的单据！"), cdsTranH.getBoolean("Final_"));
            DataValidateException.stopRun(Lang.as("不能保存已作废的单据！"), cdsTranH.getInt("Status_") == -1);
            // This returns fail without commit, so nothing written in this transaction is kept.
            boolean disable = this.getWHCodeDisable(headIn.getString("WHCode_"));
            if (disable)
                return fail(String.format(Lang.as("当前仓别 %s 已被停用，请您更换仓别后再继续作业！"), headIn.getString("WHCode_")));

            // This must be read before copyRecord overwrites the header. The OEM_214021 branch
            // uses it to decide whether row staff codes come from the row or from the header.
            boolean changed = !Objects.deepEquals(cdsTranH.getString("StaffCodes_"), headIn.getString("StaffCodes_"));

            if (headIn.getDatetime("TBDate_").isEmpty()) {
                throw new DataValidateException(Lang.as("单据日期不能为空"));
            }

            // copyRecord copies every header field from the input, including UID_. The stored UID_
            // is saved here and put back after the copy.
            int uid = cdsTranH.getInt("UID_");

            //赋值前仓库是否改过了
            boolean modifyCWCode = !cdsTranH.getString("WHCode_").equals(headIn.getString("WHCode_"));

            cdsTranH.edit();
            // 赋值，包括单据编号等
            cdsTranH.copyRecord(headIn, cdsTranH.fields());
            cdsTranH.setValue("UID_", uid);
            // 重置是否自动入库的判断
            boolean ais = headIn.getInt("WorkType_") == 2;
            cdsTranH.setValue("AutoInStock_", ais);

            if (headIn.hasValue("StaffCodes_"))
                cdsTranH.setValue("StaffCodes_", headIn.getString("StaffCodes_"));

            // 更新修改资料
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());


            if (headIn.getDatetime("StartTime_").isEmpty())
                cdsTranH.setValue("StartTime_", null);

            if (headIn.getDatetime("EndTime_").isEmpty())
                cdsTranH.setValue("EndTime_", null);

            cdsTranH.setValue("WorkTime_", headIn.getDouble("WorkTime_"));

            // The take department is filled in only when the order has no stored rows yet, is not
            // auto in stock, has no TakeDept_, and has at least one input row. Only the first
            // input row's WPNo_ is used.
            if (!ais && (!cdsTranH.current().hasValue("TakeDept_")) && (dataIn().size() > 0) && cdsTranB.size() == 0) {
                dataIn().first();
                String wkNo = dataIn().getString("WPNo_");

                String takeDept = this.getTakeDept(wkNo);

                if (!Utils.isEmpty(takeDept)) {
                    cdsTranH.setValue("TakeDept_", takeDept);
                    cdsTranH.setValue("WorkType_", 1);
                }
            }

            // This is checked before post, so a header with a ManageNo_ over 30 characters is
            // never posted.
            if (cdsTranH.getString("ManageNo_").length() > 30)
                throw new DataValidateException(Lang.as("管理编号输入过长，不允许超过30个字符，请重新输入！"));
            // 提交更改
            cdsTranH.post();
            // 检查报工部门
            if ("".equals(cdsTranH.getString("DeptCode_")))
                throw new DataValidateException(Lang.as("报工部门不允许为空！"));
            // 单身记录数不能超过500笔
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);

            // 确认当前主体账套是否扫码报工
            boolean scanQrcode = EnableScanWPQRCode.isOn(this);

            // 取出传来的实体数据，待会还要比对哪个是新值，哪个是旧值
            DataSet dataIn = this.dataIn();

            // 如果传递来的itNo与原来的itNo不相同，就进行删除
            cdsTranB.first();
            // Stored rows whose It_ is not in the input are removed. There is no next() after
            // delete, because the delete leaves the cursor on the following row.
            while (!cdsTranB.eof()) {
                // 如果记录存在，则忽略
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                // 刪除前检查此笔是否是来源扫码添加
                if (this.verifyScan(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"), tbNo)) {
                    if (!headIn.hasValue("ScanBarcode")) {
                        throw new DataValidateException(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！"));
                    }
                }


                if (scanQrcode) {
                    if (cdsTranB.getBoolean("IsReceive_")) {
                        // 如果需要扫码且已领取纸质报工单，则取消领取
                        DataRow paramRow = new DataRow();
                        paramRow.setValue("TBNo_", tbNo);
                        paramRow.setValue("It_", cdsTranB.getInt("It_"));
                        paramRow.setValue("IsReceive_", false);

                        var resultRow = ManufactureServices.TAppODToTB.receiveBody.callLocal(this, paramRow);
                        resultRow.elseThrow();
                    }
                }

                // 减少相应占用的库存
                UpdateLineStock stock = Application.getBean(this, UpdateLineStock.class);
                // The stock release runs before the row delete, because it needs this row's It_.
                stock.setTbNo(tbNo);
                stock.setIt(cdsTranB.getInt("It_"));
                stock.delete();
                // 删除未传来的项目
                cdsTranB.delete();
            }

            double workTime = 0;
            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            BatchCache<PartinfoEntity> partInfoBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
            MysqlQuery ds = new MysqlQuery(this);
            boolean allowScan = AllowScanBarcodeToOP.isOn(this);
            dataIn.first();
            while (dataIn.fetch()) {
                // 检查数量项
                if (dataIn.current().hasValue("Kilograms_") && !Utils.isNumeric((dataIn.getString("Kilograms_")))) {
                    throw new DataValidateException(Lang.as("公斤(Kilograms_)输入有误，它只能输入数字"));
                }
                // 如果记录存在，则修改，反之新增
                if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // 完工入库默认仓别的取得
                    if (!dataIn.current().hasValue("DefaultCW_")) {
                        partInfoBatch.get(dataIn.getString("PartCode_")).ifPresent(item -> {
                            cdsTranB.setValue("DefaultCW_", item.getDefaultCW_());
                        });
                    }
                }

                // 如果单身的以下信息被修改，则取消已领取的纸质报工单
                if ((!cdsTranB.getString("TakeDept_").equals(dataIn.getString("TakeDept_"))
                        || !cdsTranB.getString("LineDept_").equals(dataIn.getString("LineDept_"))
                        || !cdsTranB.getString("WatchStaff_").equals(dataIn.getString("WatchStaff_"))
                        || cdsTranB.getDouble("OutNum_") != dataIn.getDouble("OutNum_")
                        || cdsTranB.getDouble("SrcapNum_") != dataIn.getDouble("SrcapNum_"))
                ) {
                    if (scanQrcode) {
                        if (cdsTranB.getBoolean("IsReceive_")) {
                            // 如果需要扫码且已领取纸质报工单，则取消领取
                            DataRow paramRow = new DataRow();
                            paramRow.setValue("TBNo_", tbNo);
                            paramRow.setValue("It_", dataIn.getInt("It_"));
                            paramRow.setValue("IsReceive_", false);

                            var resultRow = ManufactureServices.TAppODToTB.receiveBody.callLocal(this, paramRow);
                            resultRow.elseThrow();
                        }
                    }
                }

                String ordNo = dataIn.getString("OrdNo_");
                int ordIt = dataIn.getInt("OrdIt_");

                String deptCode = cdsTranH.getString("DeptCode_");
                String procCode = dataIn.getString("ProcCode_");
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("Num_");

                // The stored Num_ is compared before copyRecord overwrites it. A new row has no
                // stored Num_, so any nonzero quantity takes this path.
                if (cdsTranB.getDouble("Num_") != num) {
                    if ("222019".equals(this.getCorpNo())) {
                        getMKToOPDetail(dataIn, tbNo, num, partCode, procCode);
                    }

                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        existOPToBA(tbNo);
                    }

                    if (SupplyQuotationGrade.isOn(this)) {
                        // 数量变更时自动更新一次工价
                        double aDefault = cdsTranB.getDouble("OriUP_");
                        // The new unit price is written back into the input row, and copyRecord
                        // then carries it into the body. For example, oriUP 2.5 with num 40 gives
                        // Amount_ 100. A result of 0 keeps the incoming OriUP_ and Amount_.
                        double oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, aDefault);
                        if (oriUP != 0) {
                            dataIn().setValue("OriUP_", oriUP);
                            dataIn().setValue("Amount_", oriUP * num);//更新金额
                        }
                    }
                }

                // Rows are matched by the incoming It_, then renumbered to the input record
                // number, so body It_ follows the input order.
                cdsTranB.setValue("It_", dataIn.recNo());// 确保it相同

                // 确认该单是通过扫描条码添加
                if (this.verifyScan(ordNo, ordIt, tbNo)) {
                    if (!allowScan && !headIn.hasValue("ScanBarcode")) {
                        throw new DataValidateException(Lang.as("该单是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！"));
                    }
                }

                // With CheckToBA, each row's order line must exist in WorkPlan and have ToBA_ = 1.
                // Backslashes and quotes in OrdNo_ are escaped because the value is spliced into
                // the SQL text.
                if (headIn.hasValue("CheckToBA")) {
                    // 检查是否已经领料
                    ds.clear();
                    ds.setMaximum(1);
                    ds.add("select * from %s", "WorkPlan");
                    ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%s", this.getCorpNo(),
                            ordNo.replace("\\", "\\\\").replace("'", "''"), ordIt);
                    ds.openReadonly();
                    if (ds.eof()) {
                        throw new DataQueryException(String.format(Lang.as("订单 %s，序 %s 还未派工，不允许添加到报工单！"), ordNo, ordIt));
                    } else if (ds.getInt("ToBA_") != 1) {
                        throw new DataValidateException(
                                String.format(Lang.as("订单 %s，序 %s 还未领料，不允许添加到报工单！"), ordNo, ordIt));
                    }
                }

                // Only these fields are copied as a block. The optional fields below are set only
                // when present, so a missing key keeps the stored value on edited rows.
                cdsTranB.copyRecord(dataIn.current(), new String[]{"OrdNo_", "OrdIt_", "ProcCode_", "PartCode_", "Rate1_", "Num1_",
                        "Num_", "OriUP_", "Amount_", "Remark_", "Final_", "OutNum_", "SrcapNum_"});
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));

                if (dataIn.current().hasValue("OPNo_")) {
                    cdsTranB.setValue("OPNo_", dataIn.getString("OPNo_"));
                }
                if (dataIn.current().hasValue("OPIt_")) {
                    cdsTranB.setValue("OPIt_", dataIn.getString("OPIt_"));
                }
                if (dataIn.current().hasValue("Kilograms_")) {
                    cdsTranB.setValue("Kilograms_", dataIn.getDouble("Kilograms_"));
                }
                if (dataIn.current().hasValue("Num2_")) {
                    cdsTranB.setValue("Num2_", dataIn.getDouble("Num2_"));
                }

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    if (!dataIn.current().hasValue("StaffCodes_")) {
                        cdsTranB.setValue("StaffCodes_", "");
                    } else {
                        cdsTranB.setValue("StaffCodes_", dataIn.current().getString("StaffCodes_"));
                    }
                    cdsTranB.setValue("MachineHead_", dataIn.getString("MachineHead_"));
                }
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    // If the header staff codes were not changed, each row keeps its own codes.
                    // Otherwise the header value is pushed to every row.
                    if (!changed)
                        cdsTranB.setValue("StaffCodes_", dataIn.getString("StaffCodes_"));
                    else cdsTranB.setValue("StaffCodes_", headIn.getString("StaffCodes_"));
                }

                if (dataIn.current().hasValue("Technician_")) {
                    cdsTranB.setValue("Technician_", dataIn.getString("Technician_"));
                }
                cdsTranB.setValue("MachineNo_", dataIn.getString("MachineNo_"));

                if (dataIn.current().hasValue("DefectiveNum_")) {
                    cdsTranB.setValue("DefectiveNum_", dataIn.getDouble("DefectiveNum_"));
                }

                if (dataIn.current().hasValue("DefaultCW_")) {
                    cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
                }

                cdsTranB.setValue("OverDays_", dataIn.getInt("OverDays_"));

                if (dataIn.current().hasValue("WPNo_")) {
                    cdsTranB.setValue("WPNo_", dataIn.getString("WPNo_"));
                }

                if (dataIn.current().hasValue("ReworkNum_")) {
                    cdsTranB.setValue("ReworkNum_", dataIn.getString("ReworkNum_"));
                }
                cdsTranB.setValue("IsReceive_", dataIn.getBoolean("IsReceive_"));
                cdsTranB.setValue("DeptCode_", dataIn.getString("DeptCode_"));
                cdsTranB.setValue("WatchStaff_", dataIn.getString("WatchStaff_"));

                // The rule is plain string containment: WatchStaff_ must contain DeptCode_ as a
                // substring.
                if (cdsTranB.current().hasValue("WatchStaff_")) {
                    if (!cdsTranB.getString("WatchStaff_").contains(cdsTranB.getString("DeptCode_")))
                        throw new DataQueryException(Lang.as("报工线别必须是报工部门的子部门"));

                }
                cdsTranB.setValue("LineDept_", dataIn.getString("LineDept_"));
                cdsTranB.setValue("TakeDept_", dataIn.getString("TakeDept_"));
                // The header WorkTime_ set earlier from the input is replaced by this sum of row
                // work times.
                workTime += dataIn.getDouble("WorkTime_");
                cdsTranB.setValue("WorkTime_", dataIn.getDouble("WorkTime_"));
                cdsTranB.setValue("WorkNum_", dataIn.getInt("WorkNum_"));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_")); // 默认仓别

                // 表头仓别改过则同步到单身
                if (modifyCWCode) {
                    cdsTranB.setValue("CWCode_", cdsTranH.getString("WHCode_"));
                }

                // 将表头的领用部门存入表身以便生效时领用
                if (cdsTranH.current().hasValue("TakeDept_")) {
                    cdsTranB.setValue("TakeDept_", cdsTranH.getString("TakeDept_"));
                }

                cdsTranB.post();
            }
            this.setBodyReindex(cdsTranB);
            // 按WPNo_与WatchStaff_分组取WorkNum_最大值，再相加
            Map<String, List<DataRow>> map = dataIn().records().stream().collect(Collectors.groupingBy(item -> item.getString("WPNo_") + item.getString("WatchStaff_")));
            int workNum = map.keySet().stream().mapToInt(item ->
                    map.get(item).stream().mapToInt(value -> value.getInt("WorkNum_")).max().orElse(0)
            ).sum();

            cdsTranH.edit();
            // 更新工时及人数
            cdsTranH.setValue("WorkTime_", workTime);
            cdsTranH.setValue("WorkNum_", workNum);
            cdsTranH.post();
            // 返回新数据
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // 确认
            tx.commit();
        }

        // 刷新成品完工数
        Application.getBean(OPFinishNum.class).flush(this);

        // 刷新工序报工数
        Application.getBean(ProcDeputeWithNum.class).flush(this);

        // 刷新工序日结
        Application.getBean(ProcDayWithOrder.class).flush(this);

        // The three refreshes above run after commit and outside the lock. A failure in them
        // leaves the saved order committed.
        return true;

    }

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

    /**
     * Lists lines from final daily reports for one process. FinishNum on each line is the quantity
     * already received on final AD documents for the same order line. Throws when nothing matches,
     * so a true result always has at least one row.
     */
    public boolean SearchOPToAD() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 查询条件
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("IsReceive_")) {
            f.byField("b.IsReceive_", headIn.getBoolean("IsReceive_"));
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.Final_", 1);
        // Unlike the other filters, ProcCode_ is applied whether or not the caller sent it.
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        // 正式查询
        f.add("select b.CorpNo_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.ProcCode_,");
        f.add("b.OriUP_,b.Rate1_,b.Num_,b.Amount_,b.Final_,b.Remark_,h.TBDate_,h.DeptCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.CWCode_,b.DefaultCW_,pi.DefaultCW_ as partDefaultCW,");
        // FinishNum covers every final AD document of the company for the same OrdNo_ and OrdIt_,
        // not just this report. It is 0 when there are none.
        f.add("(select ifnull(sum(Num_),0) from %s tb", "TranC2B");
        f.add("inner join %s th on th.CorpNo_=tb.CorpNo_ and th.TBNo_=tb.TBNo_", "TranC2H");
        f.add("where th.CorpNo_='%s' and th.TB_='%s' and th.Final_=1 and tb.CorpNo_=b.CorpNo_", getCorpNo(),
                TBType.AD.name());
        f.add("and tb.OrdNo_=b.OrdNo_ and tb.OrdIt_=b.OrdIt_) as FinishNum");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_,b.ProcCode_,b.PartCode_");
        MysqlQuery cdsTmp = f.openReadonly();
        DataValidateException.stopRun(Lang.as("未找到符合查询条件的数据，请重新查询！"), cdsTmp.eof());
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // 补充部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 补充工艺名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // Rewind after appendDataSet so the fetch loop visits every appended row.
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);
            // 补充默认仓库，如果明细中有值，就用明细的
            if (!dataOut.current().hasValue("DefaultCW_") && dataOut.current().hasValue("partDefaultCW")) {
                dataOut.setValue("DefaultCW_", dataOut.getString("partDefaultCW"));
            }
        }
        return true;
    }

    /**
     * 生产日报报表数据
     */
    public boolean GetReportData() throws ServiceExecuteException, DataValidateException {
        DataRow headIn = dataIn().head();
        // 初始化报表信息
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        // 开始进行读档及相关转换
        String opNo = headIn.getString("TBNo_");
        if ("".equals(opNo))
            throw new DataValidateException(Lang.as("生产日报表单号不允许为空!"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.PlanNum_,h.WorkNum_,h.Logistics_,h.FastMail_,");
        cdsTmp.add("h.DeptCode_,h.WorkTime_,h.PrintTimes_,h.Remark_,h.AppUser_,h.TakeDept_,h.WHCode_");
        cdsTmp.add("from %s h", "ProDayH");
        cdsTmp.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", opNo).build();
        cdsTmp.open();

        MysqlQuery query5 = new MysqlQuery(this);

        // If the header is not found, the detail query still runs and the head stays empty, so
        // DeptCode_ in QrCode below is then empty.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("PlanNum_", cdsTmp.getDouble("PlanNum_"));
            cdsTranH.setValue("WorkNum_", cdsTmp.getDouble("WorkNum_"));
            cdsTranH.setValue("WorkTime_", cdsTmp.getDouble("WorkTime_"));
            cdsTranH.setValue("PrintTimes_", cdsTmp.getInt("PrintTimes_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");

            cdsTranH.setValue("AppUser_", userList.getName(appUser));//审核人
            cdsTranH.setValue("PrintUser_", userList.getName(getUserCode()));//打印人
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
            cdsTranH.setValue("TakeDeptName_", takeDeptName);

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            // For this company only, contact and mobile come from the supplier whose ShortName_
            // equals the department name.
            if ("222019".equals(getCorpNo())) {
                query5.clear();
                query5.add("select Contact_,Mobile_ from %s", "supinfo");
                query5.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", deptName).build();
                query5.open();
                if (!query5.eof()) {
                    cdsTranH.setValue("Contact_", query5.getString("Contact_"));
                    cdsTranH.setValue("Mobile_", query5.getString("Mobile_"));
                }
            }

        }
        // 读取生产日报明细
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.OrdNo_,b.OrdIt_,b.OriUP_,");
        // For this company, lines are grouped by PartCode_ and OutNum_ is summed. The other
        // columns then come from one row of each group.
        if ("222019".equals(getCorpNo())) {
            cdsTmp.add("sum(b.OutNum_) as Num_,");
        } else {
            cdsTmp.add("b.OutNum_ as Num_,");
        }
        cdsTmp.add("b.Num1_,b.Amount_,b.Remark_,pi.Desc_,pi.Spec_,pi.BoxUnit_,pi.Unit_,bp.Name_ as ProcName_,");
        cdsTmp.add("b.SrcapNum_,pi.Remark_ as StContName_,pi.LastSupCode_,od.OutDate_,b.WPNo_,b.StaffCodes_,");
        cdsTmp.add("b.MachineHead_,b.WPNo_,b.ProcCode_");
        cdsTmp.add("from %s b", "ProDayB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("inner join %s bp on b.CorpNo_=bp.CorpNo_ and b.ProcCode_=bp.Code_", "BOMProcess");
        // Inner joins drop any line whose part, process or order header has no match.
        cdsTmp.add("inner join %s od on b.CorpNo_=od.CorpNo_ and b.OrdNo_=od.TBNo_", "OrdH");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", opNo).build();
        // 这个客户只显示汇总项
        if ("222019".equals(getCorpNo())) {
            cdsTmp.add("group by b.PartCode_");
        }

        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        BatchCache<WorkplanEntity> findWKBatch = EntityQuery.findBatch(this, WorkplanEntity.class);
        MakeInfo mi = new MakeInfo(this);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        // Plan output is loaded once for all orders in the report. The key is WPNo_ and ProcCode_
        // joined with no separator, e.g. "WP01" + "P2" = "WP01P2". Rows need a non-null WPNo_ and
        // meet the IsReceive_/Final_ condition.
        Set<String> ordSet = cdsTmp.records().stream().map(item -> item.getString("OrdNo_")).collect(Collectors.toSet());
        Map<String, Double> wkOutNum = new HashMap<>();
        // Skipped for an empty order set, so no query runs with an empty IN list.
        if (ordSet.size() > 0) {
            wkOutNum = EntityQuery.findMany(this, Prodayb.class, (Consumer<SqlWhere>) where -> where.in("OrdNo_", ordSet).isNull("WPNo_", false).AND().or().eq("IsReceive_", true).eq("Final_", true)).stream().collect(Collectors.groupingBy(k -> k.getWPNo_() + k.getProcCode_(), Collectors.summingDouble(Prodayb::getOutNum_)));
        }
        // Staff code-to-name map, loaded once and reused for every row.
        final Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "OrdNo_", "OrdIt_", "PartCode_", "BoxUnit_",
                    "Spec_", "Unit_", "OriUP_", "Num_", "Num1_", "Amount_", "Remark_", "ProcName_", "Desc_",
                    "SrcapNum_", "StContName_", "WPNo_");
            // wpNo comes from WPNo_, or from Remark_ when WPNo_ is empty. It stays "" when both
            // are empty. The plan lookup below uses WPNo_ only.
            String wpNo = "";
            String ordNo = cdsTranB.getString("OrdNo_");
            String procCode = cdsTmp.getString("ProcCode_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            // 优先用生产计划单号WPNo_，否则用备注Remark_
            if (!Utils.isEmpty(cdsTmp.getString("WPNo_"))) {
                wpNo = cdsTmp.getString("WPNo_");
            } else if (!Utils.isEmpty(cdsTmp.getString("Remark_"))) {
                wpNo = cdsTmp.getString("Remark_");
            }
            if ("214011".equals(getCorpNo())) {
                // 管理编号
                cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
                cdsTranB.setValue("WPNum_", getWorkPlanNum(wpNo));
                cdsTranB.setValue("InNum", getInNum(wpNo));
                // Example: plan 100, output 90, scrap 5 gives LostRate 5.
                cdsTranB.setValue("LostRate", cdsTranB.getDouble("WPNum_") - cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SrcapNum_"));
            }
            if ("222019".equals(getCorpNo())) {
                cdsTranB.setValue("OutDate_", cdsTmp.getString("OutDate_"));
                // getUsedAndOdNum sets MakeNum, but the plan lookup and the no-plan branch below
                // overwrite it. Its value survives only when WPNo_ is set and no plan is found.
                cdsTranB.setValue("ODNum_", getODNum(cdsTmp.getString("OrdNo_")));
                // 用料及生产数
                getUsedAndOdNum(cdsTranB);

            }
            // Applied to every company, after the company-specific block.
            cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
            // 计划
            findWKBatch.get(cdsTranB.getString("WPNo_")).ifPresent(item -> {
                cdsTranB.setValue("MakeNum", item.getNum_());
                // 如果生产计划未指定工序，视为汇报必为最后一个工序
                cdsTranB.setValue("NoWP_ProcCode", Utils.isEmpty(item.getProcCode_()));
            });
            // 生产数
            double makeNum = mi.getMakeNum(ordNo, ordIt);
            // 纳入产量
            if (Utils.isEmpty(cdsTranB.getString("WPNo_"))) {//无生产计划
                // Without a plan, the order line's make quantity and the process finish quantity
                // are used.
                cdsTranB.setValue("MakeNum", makeNum);
                cdsTranB.setValue("OutNumTotal",
                        finishNum.getOPFinishNum(this, ordNo, ordIt, procCode)
                );
            } else {//存在有计划
                // 如果有的计划没有指定工序，则按照最后一道工序累计所有生产数/退货数（只有最后一道工序存在）
                // 指定了工序则按照当前工序生产数
                double opFinishNum = 0;
                if (cdsTranB.getBoolean("NoWP_ProcCode")) {
                    // 非指定工序查累计领退（大于1次）
                    opFinishNum = finishNum.getOPFinishNum(this, ordNo, ordIt, procCode, true);
                }
                // Planned output for this plan and process, plus the cumulative figure when the
                // plan names no process.
                cdsTranB.setValue("OutNumTotal", Utils.roundTo(wkOutNum.getOrDefault(wpNo + procCode, 0.0) + opFinishNum, -4));
            }

            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                String staffCode = cdsTmp.getString("StaffCodes_");
                // 员工编号转为姓名
                if (!Utils.isEmpty(staffCode)) {
                    // Names are joined with commas and unknown codes are skipped. With both codes
                    // known, "A,B" gives "NameA,NameB".
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {

                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                // Example: plan WP01 and department D1 give "WPNoAndDeptCode=WP01_D1".
                cdsTranB.setValue("QrCode", String.format("WPNoAndDeptCode=%s_%s", wpNo, cdsTranH.getString("DeptCode_")));
                String machineHead = cdsTmp.getString("MachineHead_");
                cdsTranB.setValue("MachineHeadName_", hr.get(machineHead));
            }
        }
        // 添加二维码信息
        String qrUrl = createQRCode(this, opNo, "TFrmBOMDayProduce.modify");
        cdsTranH.setValue("QRCode_", qrUrl);
        return true;
    }

    /**
     * Registers a long-lived QR entry for the document and returns its short URL. Returns "" when
     * creation fails (the failure is logged) or when no code comes back, so callers must accept an
     * empty URL.
     */
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("生产报工单二维码"));
        // Valid for one year from the time of generation.
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo); // 设置来源单号
        qrEntity.setClass_("FrmSpecialDecoder");

        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        if (svrQR.isFail()) {
            log.error("生产报工单二维码生成失败 {}", svrQR.message(), new KnowallException().add("headIn", qrHeadIn.json()));
            return "";
        }
        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = (MyConfig) SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            // Result has the form "<external>/i.<code>", with the code joined by a dot, not a
            // slash.
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    /**
     * Fills UseNum and MakeNum from the make-list remark of the order line's make order. Both are
     * reset to 0 first, so a row with no order, no match or a blank remark shows zero.
     */
    private void getUsedAndOdNum(DataSet cdsTranB) throws ServiceExecuteException {
        String ordNo = cdsTranB.getString("OrdNo_");
        int ordIt = cdsTranB.getInt("OrdIt_");
        // 默认为0
        cdsTranB.setValue("UseNum", 0);
        cdsTranB.setValue("MakeNum", 0);
        // 如果没有订单号，直接返回
        if (Utils.isEmpty(ordNo)) {
            return;
        }
        MysqlQuery cdsOD = new MysqlQuery(this);
        cdsOD.add("select h.MakeNo_,h.CusCode_,b.MakeNum_,h.TB_,b.PartCode_ from %s h", "OrdH");
        cdsOD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // One order line at most, selected by number and item.
        cdsOD.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt).build();
        cdsOD.openReadonly();
        if (!cdsOD.eof()) {

            List<String> makeNo = cdsOD.records().stream().map(item -> item.getString("MakeNo_")).distinct().collect(Collectors.toList());
            MysqlQuery mq = new MysqlQuery(this);
            // When there is no make number, mq stays unopened and the locate below finds nothing.
            if (!Utils.isEmpty(makeNo)) {
                mq = new MysqlQuery(this);
                mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
                mq.addWhere().eq("CorpNo_", getCorpNo()).in("OrdNo_", makeNo).build();
                mq.openReadonly();
            }
            // Matches the order line's part within its make order.
            if (mq.locate("PartCode_;OrdNo_", cdsOD.getString("PartCode_"), cdsOD.getString("MakeNo_"))) {
                if (Utils.isEmpty(mq.getString("Remark_"))) {
                    return;
                }
                // 备注格式：用料数`生产数
                String[] arr = mq.getString("Remark_").split("`");
                if (arr.length < 2) {
                    return;
                }
                // Example: remark "12`30" gives UseNum "12" and MakeNum "30", both stored as
                // strings.
                String useNum = arr[0];
                String makeNum = arr[1];
                cdsTranB.setValue("UseNum", useNum);
                cdsTranB.setValue("MakeNum", makeNum);
            }

        }
    }
    
    private double getInNum(String wkNo) {
        if (Utils.isEmpty(wkNo)) return 0;
        if (!wkNo.startsWith("WK")) return 0;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(OutNum_) as InNum from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and ProcCode_='210013' " +
                "and (Remark_='%s' or WPNo_='%s') and Final_=1", getCorpNo(), wkNo, wkNo);
        ds.openReadonly();
        return ds.getDouble("InNum");
    }

    private double getWorkPlanNum(String wkNo) {
        if (Utils.isEmpty(wkNo)) return 0;
        if (!wkNo.startsWith("WK")) return 0;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_-BackNum_ as WPNum_ from %s", "WorkPlan");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), wkNo);
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("WPNum_");
    }

    public boolean RepairLabUP() {
        var head = this.dataIn().head();
        var deptCode = head.getString("DeptCode_");

        var obj = Application.getBean(ProcDeputeWithNum.class);
        obj.flush(this);
        this.dataIn().first();
        while (!dataIn().eof()) {
            this.dataOut().append();
            dataOut().setValue("It_", dataIn().getString("It_"));
            var oriUP = obj.getProcDeputeUP1(this, deptCode, dataIn().getString("ProcCode_"),
                    dataIn().getString("PartCode_"), 0, 0);
            this.dataOut().setValue("OriUP_", oriUP);
            this.dataIn().next();
        }
        return true;
    }

    public boolean SearchOPProcess() {
        var head = this.dataIn().head();
        var f = new BuildQuery(this);

        f.byField("ph.CorpNo_", this.getCorpNo());
        if (head.hasValue("TBDate_From")) {
            f.byBetween("ph.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        f.byParam("ph.Final_=1");
        if (head.hasValue("ManageNo_"))
            f.byField("oh.ManageNo_", head.getString("ManageNo_"));
        if (head.hasValue("OrdNo_")) {
            f.byField("pb.OrdNo_", head.getString("OrdNo_"));
        }
        if (head.hasValue("TBNo_"))
            f.byField("ph.TBNo_", head.getString("TBNo_"));

        if (head.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, head.getString("SearchText_"));

        if (head.hasValue("DeptCode_")) {
            // 转义引号与反斜杠，避免拼接到SQL中被注入
            String deptCodeParam = head.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''");
            f.byParam(String.format("(ph.DeptCode_='%s' or ph.TakeDept_='%s')", deptCodeParam, deptCodeParam));
        }

        f.add("select pb.OrdNo_,pb.OrdIt_,ph.DeptCode_,ph.TakeDept_,ph.WorkType_,oh.ManageNo_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pb.Num1_,pb.Num_,pb.OutNum_,pb.SrcapNum_,pb.PartCode_,ob.MakeNum_,ob.Remark_,pb.DefectiveNum_,ob.MKFinish_,");
        f.add("pi.EnSpec_,pi.EnDesc_");
        f.add("from %s ph", "ProDayH");
        f.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayB");
        f.add("inner join %s oh on pb.CorpNo_=oh.CorpNo_ and pb.OrdNo_=oh.TBNo_", "OrdH");
        f.add("inner join %s ob on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_ and pb.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pb.ordNo_,pb.OrdIt_,ph.WorkType_,ph.DeptCode_");
        var cdsTmp = f.open();

        var dataOut = this.dataOut();
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            if (dataOut.locate("OrdNo_;OrdIt_;DeptCode_", new Object[]{cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("DeptCode_")})) {
                // 针对原始数据累加
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataOut.getDouble("SrcapNum_") + cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", dataOut.getDouble("DefectiveNum_") + cdsTmp.getDouble("DefectiveNum_"));
            } else {
                dataOut.append().current().copyValues(cdsTmp.current());
                String deptName = findDeptBatch.getOrDefault(
                        DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", 0.0);
                dataOut.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", cdsTmp.getDouble("DefectiveNum_"));
            }

            if (dataOut.locate("OrdNo_;OrdIt_;DeptCode_", new Object[]{cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("TakeDept_")})) {
                // 针对接收部门累加
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("Num1_", dataOut.getDouble("Num1_") + cdsTmp.getDouble("Num1_"));
            } else {
                dataOut.append().current().copyValues(cdsTmp.current());
                dataOut.setValue("DeptCode_", cdsTmp.getString("TakeDept_"));
                String deptName = findDeptBatch.getOrDefault(
                        DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("OutNum_", 0.0);
                dataOut.setValue("SrcapNum_",0);
                dataOut.setValue("Num1_", cdsTmp.getDouble("Num1_"));
            }
        }

        dataOut.first();
        while (dataOut.fetch()) {
            var Num_ = dataOut.getDouble("Num_");
            var OutNum_ = dataOut.getDouble("OutNum_");
            var SrcapNum_ = dataOut.getDouble("SrcapNum_");

            // 计算差异数量
            dataOut.setValue("DiffNum_", Num_ - OutNum_ - SrcapNum_);
            if (Num_ != 0) {
                // 计算报废率
                dataOut.setValue("SrcapRate_", Utils.roundTo(SrcapNum_ / Num_ * 100, -1));
                // 计算不良率
                dataOut.setValue("DefectiveRate_", Utils.roundTo(dataOut.getDouble("DefectiveNum_") / Num_ * 100, -1));
            }

            // 筛掉用户过滤的部门及部门为空的记录
            if (head.hasValue("DeptCode_") && !head.getString("DeptCode_").equals(dataOut.getString("DeptCode_"))
                    || "".equals(dataOut.getString("DeptCode_")))
                dataOut.delete();
        }
        return true;
    }

    /**
     * 订单明细结案状态调整
     * 必要的输入栏位：<br>
     * TBNo_:主单号<br>
     * It_:明细项次号<br>
     * Value:调整后订单单身状态, 0: 未结案，2：已结案<br>
     * FinishRemark_:备注说明(字符串)
     */
    public boolean update_finish() throws DataException {
        // 提取订单需要结案的单据号
        Set<String> tbNos = dataIn().records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return this.fail(Lang.as("需要更新结案状态的明细为空！"));
        }

        try (Transaction tx = new Transaction(this)) {
            var objUpdate = new TStringList();
            var um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            var passport = new PassportRecord(this, "make.plan.manage");
            String tempStr;
            var entityB = EntityMany.open(this, OrdBodyEntity.class, where -> where.in("TBNo_", tbNos));
            var proDayCheck = new ProDayFinishCheck(this);
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                String finishRemark = this.dataIn().getString("FinishRemark_");
                var finishDate = this.dataIn().current().hasValue("FinishDate_") ? this.dataIn().getFastDate("FinishDate_") : new FastDate();
                objUpdate.add(tbNo);

                if (entityB == null || !entityB.dataSet().locate("TBNo_;It_", tbNo, it)) {
                    String errorMsg = String.format(Lang.as("订单 %s-%s 不存在"), tbNo, it);
                    return this.fail(errorMsg);
                }
                var item = entityB.get(entityB.dataSet().recNo() - 1);
                if (!item.getFinal_()) {
                    return this.fail(Lang.as("草稿或作废状态的单据不允许结案"));
                }
                if (item.getMKFinish_() == finish)
                    continue;
                item.setMKFinish_(finish);
                item.setFinishRemark_(finishRemark);

                if (finish == 2) { // 更改状态：结案
                    if (proDayCheck.check(tbNo, it))
                        continue;
                    item.setFinishDate_(finishDate);
                } else if (finish == 0) { // 更改状态：未结案
                    // 判断订单入库数量是否大于或等于生产数量；满足条件则将订单明细状态改为 1，否则保持不变
                    if (item.getMakeNum_() <= item.getInNum_()) {
                        item.setMKFinish_(1);
                    }
                    item.setFinishDate_(null);
                }
                item.post();

                String partCode = item.getPartCode_();
                String cwCode = item.getCWCode_();
                var data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                double num = item.getMakeNum_() - item.getInNum_();
                if (finish == 2) { // 结案
                    if (!passport.isFinish())
                        return this.fail(Lang.as("您没有订单结案的权限"));
                    data.setMakeNum(num * -1);
                    updateMakeLsitB(um, tbNo, partCode, cwCode, -1 * num, finish);
                    tempStr = String.format(Lang.as("%s 在 %s 结案了订单 %s-%d，结案备注：%s"),
                            this.getSession().getUserName(),
                            new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else if (finish == 0) { // 未结案
                    if (!passport.isCancel())
                        return this.fail(Lang.as("您没有订单反结案的权限"));
                    data.setMakeNum(num);
                    updateMakeLsitB(um, tbNo, partCode, cwCode, num, finish);
                    tempStr = String.format(Lang.as("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s"),
                            this.getSession().getUserName(),
                            new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    return this.fail(String.format(Lang.as("订单 %s-%s 结案状态 %d 错误!"), tbNo, it, finish));
                }
            }
            proDayCheck.outCheckMap(this.dataOut());
            // 更新到ERP
            var sync = new SyncERP(this);
            var ds = this.dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishMK", ds);
            // 更新存库
            um.execute();
            tx.commit();
        }

        this.dataIn().first();

        // u9订单的状态更新
        for (var tbNo : tbNos) {
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9MKFinish(this, tbNo,
                        this.dataIn().getEnum("Value", OrdBodyEntity.MKFinishEnum.class));
            }
        }
        return true;
    }

    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            var dataIn = dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从OP单复制"), !TBType.OP.name().equals(srcTB));

            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到OP单"), !TBType.OP.name().equals(tarTB));

            var source = new CustomCredential(this, TBType.OP);
            source.open(dataIn.getString("srcTBNo"), true);

            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);

            var target = new CustomCredential(this, TBType.OP);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", new Object[]{partCode}));
            }

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.copyRecord(cdsSrcB.current());

                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("Amount_", cdsTarB.getDouble("OriUP_") * cdsTarB.getDouble("OutNum_"));
                if (cdsTarB.getDouble("Rate1_") == 0) {
                    cdsTarB.setValue("Rate1_", 1);
                    cdsTarB.setValue("Num1_", cdsTarB.getDouble("Num_"));
                }
                cdsTarB.post();
            }
            tx.commit();
        }
        return true;
    }
    
    /**
     * Returns piece-work detail rows, followed by the final material transfer rows matching the
     * same filters, with department, process and staff names filled in.
     */
    public boolean getPartOPDetail()  {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        // 班组代码
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        // 部门查询
        if (headIn.hasValue("DeptCode"))
            f.byParam(String.format("h.DeptCode_ like '%s%%'",
                    headIn.getString("DeptCode").replace("\\", "\\\\").replace("'", "\\'")));

        // 产品代码
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        // 工序代码
        if (headIn.hasValue("ProcCode_")){
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
            if (headIn.hasValue("TBNo_")) {
                // The work plan must be either for the requested process or have no process set.
                // Plans without a process then still match every process.
                f.byParam(String.format("(w.ProcCode_='%s' or ifnull(w.ProcCode_,'')='')",
                        headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "\\'")));
            }
        }
        // 计件日期
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));

        // 订单号
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));

        // 订单行
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));

        // 制令编号
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "\\'");
            // A production order number matches either the row's Remark_ or its WPNo_, so rows
            // linked by either field are returned.
            f.byParam(String.format("(b.Remark_='%s' or b.WPNo_='%s')",
                    tbNo, tbNo));
        }
        // Headers with a negative status are always excluded.
        f.byParam("h.Status_>-1");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TBDate_,h.StartTime_,");
        f.add("h.EndTime_,h.ManageNo_,h.WorkTime_");
        if (headIn.hasValue("TBNo_")){
            f.add(",w.TBNo_ as WKNo_");
        }
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        // 根据制令单号进行查询，需要关联生产计划进行查询
        if (headIn.hasValue("TBNo_"))
            f.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.OrdNo_=b.OrdNo_ and w.OrdIt_=b.OrdIt_", "WorkPlan");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ and bp.Disable_=0",
                "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();

        dataOut().appendDataSet(ds);

        // 获取最终数据
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // All staff are loaded once as a Code_ to Name_ map for the name lookups in the loop.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        while (dataOut().fetch()) {
            // When TBNo_ is given, the WorkPlan join matches every plan for the same order line.
            // Rows whose own plan number WPNo_ differs from the joined plan's number are dropped
            // here. WKNo_ is only selected in that case, so without TBNo_ no row is deleted.
            if (dataOut().current().hasValue("WPNo_") && dataOut().current().hasValue("WKNo_")  && !dataOut().getString("WPNo_").equals(dataOut().getString("WKNo_"))) {
                 dataOut().delete();
            } else {
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)){
                    String staffCode = dataOut().getString("StaffCodes_");
                    if (!Utils.isEmpty(staffCode)){
                        String[] staffCodes = staffCode.split(",");
                        StringBuffer staffCodeName = new StringBuffer();
                        // Staff codes are a comma list. Each known code adds its name and a comma,
                        // and the last code is appended below without a trailing comma. Example:
                        // "S1,S2" with both known gives "Name1,Name2". Unknown codes are skipped.
                        for (int i = 0; i < staffCodes.length-1; i++) {
                            if (!Utils.isEmpty(hr.get(staffCodes[i]))){
                                staffCodeName.append(hr.get(staffCodes[i])).append(",");
                            }
                        }
                        if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1])))
                            staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                        dataOut().setValue("StaffCodesName_",   staffCodeName.toString());
                    }else{
                        dataOut().setValue("StaffCodesName_", "");
                    }
                    String machineHead = dataOut().getString("MachineHead_");
                    // When the machine head code has no staff name, the code itself is shown.
                    dataOut().setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
                }
                // 部门
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
                dataOut().setValue("DeptName", deptName);
                // 监工
                String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
                dataOut().setValue("WatchStaffName_", watchDeptName);
                // 技工
                String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
                dataOut().setValue("TechnicianName_", techDeptName);
            }
        }

        //材料转移
        MysqlQuery dsRW = new MysqlQuery(this);
        dsRW.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OutNum_,b.SrcapNum_,b.OutNum_+b.SrcapNum_ as Num_,");
        if (headIn.hasValue("ProcCode_")) {
            // With a process filter, every transfer row reports the requested code instead of the
            // header's process list, so ProcName_ below resolves only that process.
            dsRW.add("'%s' as ProcCode_,",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "\\'"));
        } else {
            dsRW.add("h.ProcCode_,");
        }
        dsRW.add("h.TBNo_,h.DeptCode_,b.Remark_");
        dsRW.add("from %s b", "transferb");
        dsRW.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "transferh");
        if (headIn.hasValue("OrdNo_")) {
            dsRW.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.WPNo_", "WorkPlan");
        }
        SqlWhere sqlWhere = dsRW.addWhere();
        sqlWhere.eq("b.CorpNo_", this.getCorpNo());

        if(headIn.hasValue("TBNo_"))
            sqlWhere.eq("b.WPNo_", headIn.getString("TBNo_"));

        // 班组代码
        if (headIn.hasValue("DeptCode_"))
            sqlWhere.eq("h.DeptCode_", headIn.getString("DeptCode_"));

        if (headIn.hasValue("ProcCode_")) {
            // The transfer header can list several processes, so the requested code is matched
            // inside that list rather than by equality.
            sqlWhere.like("h.ProcCode_", headIn.getString("ProcCode_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("OrdNo_")) {
            sqlWhere.eq("w.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            sqlWhere.eq("w.OrdIt_", headIn.getInt("OrdIt_"));
        }
        if (headIn.hasValue("LotNo_")) { //批次
            sqlWhere.eq("w.LotNo_", headIn.getInt("LotNo_"));
        }
        sqlWhere.eq("b.Final_", true);
        sqlWhere.build();
        dsRW.add("order by h.TBDate_");
        dsRW.openReadonly();
        // The process cache is only opened when there are transfer rows to name.
        if (!dsRW.eof()) {
            BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(this, BomProcessEntity.class);
            while (dsRW.fetch()) {
                // 部门
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsRW.getString("DeptCode_"));
                dsRW.setValue("DeptName", deptName);
                //工序
                String procName = "";
                // ProcCode_ may hold several codes separated by commas. Joining onto an empty
                // start gives a leading comma. Example: "P1,P2" gives ",N1,N2", and substring(1)
                // below leaves "N1,N2".
                String[] split = dsRW.getString("ProcCode_").split(",");
                for (String proc : split) {
                    procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
                }
                dsRW.setValue("ProcName_", procName.substring(1, procName.length()));
                //材料类：按原逻辑 材料转领料为正数，材料转退料为负数。计件明细为负数
                dsRW.setValue("OutNum_", dsRW.getDouble("OutNum_") * -1);
                dsRW.setValue("SrcapNum_", dsRW.getDouble("SrcapNum_") * -1);
                dsRW.setValue("Num_", dsRW.getDouble("Num_") * -1);
            }
            // Transfer rows are appended after the piece-work rows, with their quantities already
            // negated, into the same output set.
            dataOut().appendDataSet(dsRW);
        }

        return true;
    }

    /**
     * 查询工序信息,根据计件表查
     */
    public boolean getSrcapDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String ordNo = headIn.getString("OrdNo_");
        // An empty order number stops the call before any query runs.
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only final piece-work rows with nonzero scrap for one order line are returned, priced at
        // the part's InUP_.
        f.byParam("b.SrcapNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.SrcapNum_ as SrcapAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_",
                "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        // Prices are shown unless the report option is upHide. When hidden, unit price and amount
        // are zeroed but the rows are still returned.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
                dataOut().setValue("SrcapAmount", 0);
            }
        }

        return true;
    }


    /**
     * 查询加工详细数据--返工
     */
    public boolean getReworkDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String ordNo = headIn.getString("OrdNo_");
        // An empty order number stops the call before any query runs.
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only final piece-work rows with nonzero rework for one order line are returned, priced
        // at the part's InUP_.
        f.byParam("b.ReworkNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.ReworkNum_ as ReworkAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_",
                "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        // Prices are shown unless the report option is upHide. When hidden, the rework amount is
        // zeroed along with the unit price.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
                dataOut().setValue("ReworkAmount", 0);
            }
        }

        return true;
    }


    /**
     * 批量查询加工详细数据
     */
    public boolean getSrcapDetailAll() throws DataValidateException {
        DataRow headIn = dataIn().head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f1.byField("b.Final_", true);
        if (headIn.hasValue("ManageNo_")) {
            // A management number restricts the search to final MK orders.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        f1.byParam("b.MakeNum_<>0");

        if (headIn.hasValue("TBNo_"))
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));

        //添加出货日期
        if (headIn.hasValue("OutDate_From"))
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        //客户
        if (headIn.hasValue("CusCode_"))
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        //部门
        if (headIn.hasValue("DeptCode_"))
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // A search text that yields a list is matched exactly against part codes. Otherwise it
            // is matched loosely across part, description, spec, remarks and management number.
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(
                        new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 filters on that exact status. -2 or lower means every status above
            // -1.
            if (headIn.getInt("Status_") > -2)
                f1.byField("h.Status_", headIn.getInt("Status_"));
            else
                f1.byParam("h.Status_>-1");
        }

        if (headIn.hasValue("MKFinish_")) {
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }

        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        //工序代码
        if (headIn.hasValue("ProcCode_")) {
            f1.byField("ob.ProcCode_", headIn.getString("ProcCode_"));
        }
        f1.add("select ob.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*ob.SrcapNum_ as SrcapAmount");
        f1.add("from %s b", "OrdB");
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        //如果工序代码不为空，只查计件的发工资数量，否则只查有废品数量的计件
        if (headIn.hasValue("ProcCode_")) {
            // With a process filter, only piece-work rows with a paid quantity (OutNum_) are
            // joined. Otherwise only rows with scrap are joined. This choice drives the
            // SrcapAmount recalculation below.
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.OutNum_<>0 and ob.Final_=1", "ProDayB");
        } else {
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.SrcapNum_<>0 and ob.Final_=1", "ProDayB");
        }
        f1.add("inner join %s bp on bp.CorpNo_=ob.CorpNo_ and bp.Code_=ob.ProcCode_", "BOMProcess");
        f1.setOrderText("order by ob.TBNo_,ob.It_");
        f1.openReadonly();

        dataOut().appendDataSet(f1.dataSet());

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            //如果工序代码不为空，按发料数，即实际发工资数量，乘以单价，计算计件总额
            if (headIn.hasValue("ProcCode_")) {
                // Here the amount comes from the paid quantity times the unit price, replacing the
                // query's SrcapNum_-based amount.
                dataOut().setValue("SrcapAmount", dataOut().getDouble("OutNum_") * dataOut().getDouble("InUP_"));
            }
            // The scrap rate is a percentage of Num_. Example: SrcapNum_ 3 and Num_ 40 give 7.5.
            // Rows with Num_ 0 get no rate, which avoids dividing by zero.
            if (dataOut().getDouble("Num_") != 0) {
                dataOut().setValue("SrcapRate_", Utils.roundTo(dataOut().getDouble("SrcapNum_") / dataOut().getDouble("Num_") * 100, -1));
            }
            // Price hiding runs after the amount is computed, so hidden rows always end with InUP_
            // and SrcapAmount at 0.
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
                dataOut().setValue("SrcapAmount", 0);
            }
        }

        return true;
    }

    /*
     * 输入：DateFrom_,DateTo_,DeptCode_,PartCode_,ProcCode_,OrdNo_,OrdIt_
     */
    public boolean getDeptStockDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.Final_", true);
        if (headIn.hasValue("DeptCode_")) {
            // 转义引号与反斜杠，防止拼接条件被注入
            String deptCode = headIn.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''");
            f.byParam(String.format("h.DeptCode_='%s' or h.TakeDept_='%s' ", deptCode, deptCode));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("DateFrom_")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        }
        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TB_");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);

        // 按本部门为出方或接收方，分别填写出、入数量
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        while (dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName", deptName);
            if (headIn.getString("DeptCode_").equals(dataOut().getString("DeptCode_"))) {
                dataOut().setValue("OutNum_", dataOut().getDouble("Num_"));
                dataOut().setValue("InNum_", 0);
            } else if (headIn.getString("DeptCode_").equals(dataOut().getString("TakeDept_"))) {
                dataOut().setValue("InNum_", dataOut().getDouble("OutNum_"));
                dataOut().setValue("OutNum_", 0);
            } else {
                dataOut().setValue("OutNum_", 0);
                dataOut().setValue("InNum_", 0);
            }
        }
        // 追加该部门 BA、AM 单据中此料品的入库记录
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TB_,b.TBNo_,b.It_,b.ProductCode_ as PartCode_,b.MakeNum_ as InNum_,b.Remark_,");
        cdsTmp.add("pi.Desc_,pi.Spec_,pi.Unit_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.ProductCode_", "PartInfo");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.ProductCode_", headIn.getString("PartCode_"))
                .eq("b.Final_", 1)
                .in("h.TB_", List.of(TBType.BA.name(), TBType.AM.name()))
                .eq("h.DeptCode_", headIn.getString("DeptCode_"))
                .build();
        cdsTmp.add("and h.TBDate_ between '%s' and '%s'",
                headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        cdsTmp.open();

        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().copyRecord(cdsTmp.current());
            dataOut().setValue("ProcName_", "");
            dataOut().setValue("OutNum_", 0);
            dataOut().setValue("SrcapNum_", 0);
        }

        return true;
    }

    public boolean getExportDetail() throws DataValidateException {
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), this.dataIn().eof());
        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (this.dataIn().fetch()) {
            tbNos.add(this.dataIn().getString("TBNo_"));
        }
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byRange("b.TBNo_", tbNos.toArray(new String[0]));
        f.add("select b.*,oh.ManageNo_,ph.TBDate_,ph.DeptCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,pi.Class1_,");
        f.add("pi.Class2_,pi.Class3_,oh.CusCode_,ph.Remark_ as headRemark,b.Remark_ as bodyRemark");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s ph on b.CorpNo_=ph.CorpNo_ and ph.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s oh on oh.CorpNo_=b.CorpNo_ and oh.TBNo_=b.OrdNo_", "OrdH");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        MakeInfo mi = new MakeInfo(this);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().first();
        while (dataOut().fetch()) {
            String tbNo = dataOut().getString("OrdNo_");
            String procCode = dataOut().getString("ProcCode_");
            int it = dataOut().getInt("OrdIt_");
            dataOut().setValue("MakeNum", mi.getMakeNum(tbNo, it));
            dataOut().setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut().setValue("ProcName_", procName);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
            dataOut().setValue("WatchStaffName_", watchDeptName);
            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
            dataOut().setValue("TechnicianName_", techDeptName);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_"));
            dataOut().setValue("CusName_", cusName);
        }
        return true;
    }

    public boolean getPrintData() throws ServiceExecuteException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        String procCode = headIn.getString("ProcCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ordNo).eq("It_", ordIt).build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("订单 %s 订序 %s 记录不存在！"), ordNo, ordIt));
        }
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        this.dataOut().head().setValue("ProcName_", procName);
        this.dataOut().head().setValue("TBNo_", ordNo);
        this.dataOut().head().setValue("It_", ordIt);
        this.dataOut().head().setValue("PartCode_", ds.getString("PartCode_"));
        this.dataOut().head().setValue("PrintTime_",
                new Datetime().toString().substring(0, new Datetime().toString().length() - 3));
        this.dataOut().head().setValue("PrintUser", userList.getName(this.getUserCode()));
        this.dataOut().head().setValue("FootRemark_",
                String.format(
                        Lang.as("注：%s1、此单作为生产派工单交财务核算工人工资依据，各工序须严格按表格实际填写清楚，并有相关人员交接签字生效%s"),
                        "\r\n", "\r\n")
                        + Lang.as("2、若本工序生产完成检验无质量问题，下工序应无条件签字接收转序产品，若交接双方相互推委，影响生产进度, 将按《考核制度》执行考核")
                        + "\r\n\n");
        Set<WorkStepEntity> cdsTmp = EntityQuery.findMany(this, WorkStepEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("ProcCode_", procCode).eq("Disable_", 0));
        for (WorkStepEntity item : cdsTmp) {
            this.dataOut().append();
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().setValue("DescSpec", ds.getString("Desc_"));
            if (!"".equals(ds.getString("Spec_"))) {
                this.dataOut()
                        .setValue("DescSpec", this.dataOut().getString("DescSpec") + "," + ds.getString("Spec_"));
            }
            if (item.getStepName_().length() <= 3) {
                this.dataOut().setValue("StepName_", "\r\n\r\n\r" + item.getStepName_() + "\n\r\n\r\n\r\n");
                if (headIn.hasValue("Index") && headIn.getInt("Index") == 4) {
                    this.dataOut().setValue("StepName_", "\r\n\r\n" + item.getStepName_() + "\r\n\r\n\r\n");
                }
            } else {
                this.dataOut().setValue("StepName_", "\r\n\r\n" + item.getStepName_() + "\n\r\n\r\n\r\n");
            }
            this.dataOut().setValue("MakeNum_", ds.getDouble("MakeNum_"));
            this.dataOut().setValue("ProcUP", this.getProcUP(ds.getString("PartCode_"), item.getStepCode_()));
            this.dataOut().setValue("Wage", ds.getDouble("MakeNum_") * this.dataOut().getDouble("ProcUP"));
        }
        this.dataOut().first();
        // 删除没有维护单价的工序
        while (this.dataOut().fetch()) {
            if (this.dataOut().getDouble("ProcUP") == 0) {
                this.dataOut().delete();
            }
        }
        return true;
    }

    // 单据分析
    public boolean searchMakeListAnalysis() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            f1.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_").getDate(),
                    headIn.getFastDate("DateTo_").getDate());
        }
        if (headIn.hasValue("TBNo_")) {
            f1.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f1.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f1.byLink(new String[] { "b.Desc_", "b.Spec_", "b.PartCode_" }, headIn.getString("SearchText_"));
        }
        f1.byField("h.Final_", 1);
        f1.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ManageNo_,min(case when b.MKFinish_=2 then 1 else b.MKFinish_ end) as MinFinish,");
        f1.add("max(case when b.MKFinish_=2 then 1 else b.MKFinish_ end) as MaxFinish");
        f1.add("from %s h", "OrdH");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f1.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ManageNo_");
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("mb.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f2.byField("mb.OrdNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f2.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("OverTake")) {
            if ("1".equals(headIn.getString("OverTake"))) {
                f2.byParam("mb.TakeNum_>mb.NeedNum_ and mb.NeedNum_>0");
            } else {
                f2.byParam("mb.TakeNum_<=mb.NeedNum_ and mb.NeedNum_>0");
            }

        }
        f2.add(
                "select mb.OrdNo_,sum(mb.NeedNum_*p.CostUP_) as CostAmount1,sum(mb.TakeNum_*p.CostUP_) as CostAmount2,");
        f2.add("s.ManageNo_,s.TBDate_,s.MinFinish,s.MaxFinish,sum(case when mb.TakeNum_>mb.NeedNum_ and mb.NeedNum_>0 then 1 else 0 end) as OverTake");
        f2.add("from %s mb inner join (", "MakeListB");
        f2.add(f1.getCommandText());
        f2.add(")s on s.CorpNo_='%s' and s.TBNo_=mb.OrdNo_", this.getCorpNo());
        f2.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        f2.setOrderText("group by mb.OrdNo_");
        f2.openReadonly();

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        dataOut().appendDataSet(f2.dataSet());
        MysqlQuery mq = null;
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            List<String> ordNo = dataOut().records().stream()
                    .filter(f -> f.getString("OrdNo_").startsWith(TBType.OD.name()))
                    .map(m -> m.getString("OrdNo_"))
                    .collect(Collectors.toList());
            if (!Utils.isEmpty(ordNo)) {
                mq = new MysqlQuery(this);
                mq.add("select TBNo_,PartModel_,CusName_,ConfigML_,ConfigGG_ from %s", "t_reviewod");
                mq.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", ordNo).build();
                mq.openReadonly();
            }
        }

        while (dataOut().fetch()) {
            if (dataOut().getInt("MinFinish") != dataOut().getInt("MaxFinish")) {
                dataOut().setValue("FinishName", Lang.as("部分完成"));
            } else {
                dataOut().setValue("FinishName",
                        dataOut().getInt("MinFinish") == 0 ? Lang.as("未完成") : Lang.as("已完成"));
            }
            dataOut().setValue("TakeName", dataOut().getInt("OverTake") > 0 ? Lang.as("已超领") : Lang.as("未超领"));
            if (!showInUP) {
                dataOut().setValue("CostAmount1", 0);
                dataOut().setValue("CostAmount2", 0);
            }
            if (mq != null) {
                if (mq.locate("TBNo_", dataOut().getString("OrdNo_"))) {
                    dataOut().setValue("PartModel_", mq.getString("PartModel_"));
                    dataOut().setValue("CusName_", mq.getString("CusName_"));
                    dataOut().setValue("ConfigML_", mq.getString("ConfigML_"));
                    dataOut().setValue("ConfigGG_", mq.getString("ConfigGG_"));
                } else {
                    dataOut().setValue("PartModel_", "");
                    dataOut().setValue("CusName_", "");
                    dataOut().setValue("ConfigML_", "");
                    dataOut().setValue("ConfigGG_", "");
                }
            }
        }

        return true;
    }

    public boolean searchAnalysisDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(ordNo));

        ReportOptions app = new ReportOptions(this);
        // Cost figures are shown unless the unit price option is upHide; when hidden they are
        // zeroed per row below.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        boolean is194005 = "194005".equals(this.getCorpNo());

        MysqlQuery ds = new MysqlQuery(this);
        // Difference columns are need minus taken, e.g. need 10, taken 4, cost 2 gives DiffNum_ 6
        // and DiffAmount_ 12.
        ds.add("select mb.PartCode_,p.Desc_,p.Spec_,mb.NeedNum_,mb.TakeNum_,(mb.NeedNum_-mb.TakeNum_) as DiffNum_,");
        ds.add("(mb.NeedNum_*p.CostUP_) as CostAmount_,(mb.TakeNum_*p.CostUP_) as BAAmount_,p.CostUP_,");
        ds.add("((mb.NeedNum_-mb.TakeNum_)*p.CostUP_) as DiffAmount_,mb.OrdIt_");
        if (is194005)
            ds.add(",ob.Desc_ as PDesc,ob.Spec_ as PSpec,ob.PartCode_ as Code_");
        ds.add("from %s mb", "MakeListB");
        ds.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        if (is194005)
            ds.add("inner join %s ob on ob.CorpNo_=mb.CorpNo_ and ob.TBNo_=mb.OrdNo_", "OrdB");
        ds.add("where mb.CorpNo_='%s' and mb.OrdNo_='%s'", this.getCorpNo(), escapeString(ordNo));
        ds.open();

        // 当前库存
        var partStock = EntityQuery.findBatch(this, PartstockEntity.class);

        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current(), new String[] {});
            var stock = partStock.get(ds.getString("PartCode_"));
            // Parts with no stock record report a stock of 0.
            dataOut().setValue("Stock_", stock.isPresent() ? stock.get().getStock_() : 0d);
            if (!showInUP) {
                dataOut().setValue("CostUP_", 0);
                dataOut().setValue("CostAmount_", 0);
                dataOut().setValue("BAAmount_", 0);
                dataOut().setValue("DiffAmount_", 0);
            }
        }
        return true;
    }

    public boolean takeDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun(Lang.as("料号不允许为空！"), !headIn.hasValue("PartCode_"));

        String ordNo = headIn.getString("OrdNo_"), partCode = headIn.getString("PartCode_");
        int ordIt = headIn.getInt("OrdIt_");

        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s h", "TranC2H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");

        f.byField("h.CorpNo_", this.getCorpNo());
        // Only final BA and AM documents are listed.
        f.byParam(String.format("h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name()));
        f.byField("h.Final_", 1);
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.PartCode_", partCode);

        // The line filter applies only when the option is on and OrdIt_ is non-zero; otherwise
        // every line of the order with this part is returned.
        if (EnableMakelistbByIt.isOn(this) && ordIt != 0)
            f.byField("b.OrdIt_", ordIt);

        f.open();
        dataOut().appendDataSet(f.dataSet());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    public boolean createMKByODIt() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ManageNo_,h.CusCode_,b.* from %s b", "OrdB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeString(tbNo));
        ds.open();

        // Fails early unless at least one line is marked ToMK_ = 1, so no transaction is opened
        // with nothing to do.
        var findToMK = ds.records().stream().filter(item -> item.getInt("ToMK_") == 1).findAny();
        if (findToMK.isEmpty())
            throw new DataQueryException(Lang.as("请先将需要排产的商品排产后再执行此操作！"));

        // 订单头
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), escapeString(tbNo));
        dsH.open();

        try (Transaction tx = new Transaction(this)) {

            // 引入月结功能
            UpdateManager um = new UpdateManager(this);
            // The book month comes from the first row's TBDate_; every row shares one order head,
            // so all rows carry the same date.
            um.setBookMonth(ds.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // 引入步进消息
            QueueMakePlanAutoMRP queue = SpringBean.get(QueueMakePlanAutoMRP.class);
            MessageGroup group = new MessageGroup(this, String.format("%s(%s)", Lang.as("MRP自动计算"), this.getCorpNo()));

            ds.first();
            while (ds.fetch()) {
                // 只处理需要排产的记录
                if (ds.getInt("ToMK_") != 1) {
                    continue;
                }
                // 转换单号
                String mkNo = ds.getString("TBNo_") + "-" + ds.getInt("It_");
                double num = -ds.getDouble("MakeNum_");
                // 生成生产单
                createMK(mkNo, ds.current());
                // 计算排产表
                group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", mkNo)));
                group.next();

                // MakeNum_ was read into num before this edit because the row's MakeNum_ is
                // cleared here; ODToMKNum_ gets the original amount back, e.g. MakeNum_ 10 gives
                // num -10 and ODToMKNum_ 10.
                ds.edit();
                ds.setValue("ToMK_", 2);
                ds.setValue("MakeNum_", 0);
                ds.setValue("MKNos_", mkNo);
                ds.setValue("ODToMKNum_", num * -1);
                ds.post();
                // 调整生产需求量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(ds.getFastDate("TBDate_"));
                data.setCwCode(ds.getString("CWCode_"));
                data.setPartCode(ds.getString("PartCode_"));
                // The negative num lowers the production demand by the amount just turned into a
                // production order, e.g. -10 for a line with MakeNum_ 10.
                data.setMakeNum(num);
            }

            // 提交变动
            um.execute();
            // 自动计算排产表
            group.start();

            // 根据 ToMK 结果更新单头
            CountRecord count = new CountRecord(ds).run(record -> record.getString("ToMK_"));
            dsH.edit();
            if (count.getCount("0") > 0)
                dsH.setValue("ToMK_", 0);
            else if (count.getCount("1") > 0)
                dsH.setValue("ToMK_", 1);
            else
                dsH.setValue("ToMK_", 2);
            dsH.post();
            tx.commit();
        }
        return true;
    }

    public boolean proProcessPrintTimes() throws DataQueryException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeString(ordNo),
                escapeString(ordIt));
        ds.open();

        // An unknown order line fails instead of silently counting nothing.
        if (ds.eof())
            throw new DataQueryException(
                    String.format(Lang.as("订单 %s 订序 %s 记录不存在，更新打印次数失败！"), ordNo, ordIt));
        ds.edit();
        ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
        ds.post();
        return true;
    }

    public boolean copyItem() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("报工单号不允许为空"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("单序不允许为空"), !headIn.hasValue("It_"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        try (Transaction tx = new Transaction(this)) {
            // 原记录
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeString(tbNo));
            ds.add("and It_='%s'", it);
            ds.open();
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), ds.eof());
            // 后续记录
            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "ProDayB");
            items.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeString(tbNo));
            items.add("and It_>'%s'", it);
            // Rows are renumbered from the highest It_ down, so each row moves into a number
            // already vacated; ascending order would briefly give two rows the same It_. Example:
            // copying line 3 with lines 4 and 5 moves 5 to 6, then 4 to 5, and the copy becomes 4.
            items.add("order by It_ desc");
            items.open();
            while (items.fetch()) {
                items.edit();
                items.setValue("It_", items.getInt("It_") + 1);
                items.post();
            }
            // The source row is captured before append, because append moves the cursor to the new
            // row.
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem, new String[] {});
            ds.setValue("It_", it + 1);
            ds.post();
            tx.commit();
        }
        return true;
    }

    public boolean createBA() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("报工单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        MysqlQuery dsBA = new MysqlQuery(this);
        dsBA.add("select TBNo_ from %s", "TranC2H");
        // Any BA with Status_ above -1 that references this report number blocks a second one.
        dsBA.add("where CorpNo_='%s' and ManageNo_='%s' and TB_='%s' and Status_>-1", this.getCorpNo(),
                escapeString(tbNo), TBType.BA.name());
        dsBA.openReadonly();
        DataValidateException.stopRun(Lang.as("此报工单已存在有效的领料单，不允许生成！"), !dsBA.eof());

        String deptCode = cdsTranH.getString("DeptCode_");
        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        // A DeptCode_ passed in overrides the department from the report head.
        deptCode = headIn.hasValue("DeptCode_") ? headIn.getString("DeptCode_") : deptCode;
        dataRow.setValue("deptCode", deptCode);
        dataRow.setValue("class1", "");
        dataRow.setValue("toFinal", false);
        dataRow.setValue("tbDate", cdsTranH.getFastDate("TBDate_"));

        String baNo = appendBA(dataRow, cdsTranB);
        dataOut().head().setValue("BANo_", baNo);
        return true;
    }

    // 生成生产单
    private void createMK(String mkNo, DataRow record) throws DataException {
        // 判断当前生产单号是否已被使用
        MysqlQuery dsMK = new MysqlQuery(this);
        // Rows with Status_ -1 do not count, so only an existing order with a higher status blocks
        // reuse of the same number.
        dsMK.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Status_>-1", "OrdH",
                this.getCorpNo(), escapeString(mkNo));
        dsMK.open();
        if (!dsMK.eof()) {
            throw new DataQueryException(String.format(Lang.as("%s 已存在有效生产单，不允许重复生成！"), mkNo));
        }
        // 生产单数据
        DataSet dataIn = new DataSet();
        // 创建单头
        createMKH(dataIn, mkNo, record);
        // 创建单身
        createMKB(dataIn, mkNo, record);
        // 生成生产单
        TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn).isOkElseThrow();
        // 生产单需要特殊处理
        TradeServices.TAppTranOD_updateStatus1.execute.callLocal(this, DataRow.of("TBNo_", mkNo, "NoMRP", true))
                .isOkElseThrow();
    }

    // 创建生产单头
    private void createMKH(DataSet dataIn, String mkNo, DataRow record)
            throws CusNotFindException, ServiceExecuteException {
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();
        head.setValue("TBNo_", mkNo);
        head.setValue("TB_", TBType.MK.name());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("Final_", false);
        head.setValue("ManageNo_", record.getString("ManageNo_"));
        head.setValue("CusCode_", record.getString("CusCode_"));
        head.setValue("RecCode_", record.getString("CusCode_"));
        // The expected output date is set three days after today.
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产订单"))).getHeadOutElseThrow();
        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        head.setValue("SalesCode_", this.getUserCode());

        // 读取客户信息的业务员替换单头中的生产业务员
        if (SalesValueByCusInfo.isOn(this)) {
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            // A customer code with no matching customer record throws CusNotFindException; an
            // empty sales code on the customer keeps the current user.
            String code = cus.get(head.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(head.getString("CusCode_"))).getSalesCode_();
            if (!Utils.isEmpty(code))
                head.setValue("SalesCode_", code);
        }
    }

    // 创建生产单身
    private void createMKB(DataSet dataIn, String mkNo, DataRow record) {
        final String[] tranBtr = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_", "MakeNum_"};
        final String[] tranATr = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_",
                "MakeNum_"};
        dataIn.append();
        // Fields are copied by position from the first list to the second, so the order's TBNo_
        // and It_ land in CusPurNo_ and CusPurIt_ before TBNo_ is overwritten with the production
        // number.
        dataIn.copyRecord(record, tranBtr, tranATr);
        dataIn.setValue("TBNo_", mkNo);
        dataIn.setValue("SpareNum_", 0);
        dataIn.setValue("Discount_", 1);
        dataIn.setValue("OriAmount_", 0);
        dataIn.setValue("GoodUP_", 0);
        dataIn.setValue("OriUP_", 0);
        dataIn.setValue("InNum_", 0);
        // Only one row is appended, so It_ is always 1.
        dataIn.setValue("It_", dataIn.recNo());
        dataIn.setValue("Final_", false);
        dataIn.setValue("IsFree_", false);
    }

    // 获取工序单价
    private double getProcUP(String partCode, String stepCode) {
        BuildQuery f = new BuildQuery(this);
        // Takes the single newest final, enabled price, ordered by document date and then update
        // time; returns 0 when none exists.
        f.setMaximum(1);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.StepCode_", stepCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        f.byField("b.Disable_", false);
        f.add("select OriUP_ from %s h", "stepdeputeh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.open();
        return f.dataSet().eof() ? 0 : f.dataSet().getDouble("OriUP_");
    }

    // 验证制程是否录入
    protected void validateProcCode(DataSet cdsTranB) throws DataValidateException {
        cdsTranB.first();
        // Stops at the first line without a process code and reports its line number.
        while (cdsTranB.fetch()) {
            String msg = String.format(Lang.as("序 %d 制程代码不允许为空！"), cdsTranB.getInt("It_"));
            DataValidateException.stopRun(msg, cdsTranB.isNull("ProcCode_"));
        }
    }

    private String getBADate(String ordNo, int ordIt) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select min(h.TBDate_) as TBDate_ from %s b", "TranC2B");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
        query.add("where h.CorpNo_='%s' and h.TB_='%s'", this.getCorpNo(), TBType.BA.name());
        query.add("and b.OrdNo_='%s' and b.OrdIt_=%d and h.Final_=1", escapeString(ordNo), ordIt);
        query.openReadonly();
        // Gives the earliest final BA date for the order line, or an empty string when there is
        // none.
        return query.eof() ? "" : query.getString("TBDate_");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again, e.g. O'Neil becomes O\'Neil. Null passes through unchanged.
     */
    private static String escapeString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public interface Plugin_TAppODToTB_updateStatus0 extends Plugin {
        void updateStatus0_verifyProdayDetail(IHandle handle, MysqlQuery ds) throws Exception;
    }

    private double getTSrcapNum(String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(SrcapNum_) as SrcapNum_ from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%s and Final_=1", getCorpNo(), ordNo, ordIt);
        ds.openReadonly();
        return ds.getDouble("SrcapNum_");
    }

    private void updateWorkPiece(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "WorkPiece");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToOP_", 0);
            ds.setValue("OPNo_", "");
            ds.post();
        }

        ds.clear();
        ds.add("select * from %s ", "workpieceb");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToOP_", 0);
            ds.setValue("OPNo_", "");
            ds.post();
        }
    }

    /**
     * @param um 更新管理器
     * @param tbNo 单号
     * @param partCode 父商品代码
     * @param cwCode 仓库代码
     * @param num 数量（可以是负数）
     * @param finish 是否结束
     */
    private void updateMakeLsitB(UpdateManager um, String tbNo, String partCode, String cwCode, double num, int finish) throws DataValidateException {
        var f = new BuildQuery(this);
        if ("".equals(tbNo))
            throw new DataValidateException(Lang.as("错误的调用方式：单据编号不允许为空！"));
        if ("".equals(partCode))
            throw new DataValidateException(Lang.as("错误的调用方式：商品料号不允许为空！"));
        //1.找到MBOM表，查找其下所有的明细
        f.byField("a.CorpNo_", this.getCorpNo());
        f.byField("a.PartCode_", partCode);
        f.byParam("b.Final_=1");
        f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        f.add("select b.* from %s a", "BOMB");
        f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        DataSet ds = f.open();
        if (ds.eof())
            return;

        //2.更新生产计划明细的结束状态，并登记计划数量
        var entity = EntityMany.open(this, Makelistb.class, tbNo);
        for (Makelistb item : entity) {
            double notFNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);  //未生产数量
            if (ds.locate("PartCode_", item.getPartCode_()) && notFNum > 0) {
                double needNum = 0;
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 结束时扣减未生产数量，否则加回未生产数量
                    needNum = finish > 0 ? notFNum * -1 : notFNum;
                } else
                // 按 数量 * 用量 / 底数 * (1 + 损耗率) + 固定损耗
                {
                    needNum = Utils.roundTo(num * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4);
                }
                item.setFinish_(finish);
                item.post();

                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setCwCode(cwCode);
                data.setPartCode(item.getPartCode_());
                data.setPlanNum(needNum);
            }
        }
    }

    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", this.getCorpNo(), escapeSql(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", this.getCorpNo(), escapeSql(tbNo));
        cdsTranB.open();
    }

    private double getStdAmount(String ordNo, int ordIt) {
        // 使用标准单价（金额）
        var ds = new MysqlQuery(this);
        ds.add("select sum(pi.InUP_*b.Num_) as CostAmount from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("CostAmount");
    }

    private double getCostUP(String ordNo, int ordIt) {
        double result = 0;
        var ds = new MysqlQuery(this);
        ds.add("select pi.InUP_,pi.CostUP_ from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            result = ds.getDouble("CostUP_");
            if (result == 0)
                result = ds.getDouble("InUP_");
        }
        return result;
    }

    private String getDept(String ordNo, int ordIt, String def) {
        // 抓取领料单的领料部门（排除同部门已有AD单的），若不存在则使用传入的默认部门。
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.DeptCode_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.add("where h.CorpNo_='%s' and h.TB_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d", this.getCorpNo(), TBType.BA.name(), ordNo, ordIt);
        ds.add("and b.Final_=1 and not exists(select h1.TBNo_ from %s h1", "TranC2H");
        ds.add("inner join %s b1 on h1.CorpNo_=b1.CorpNo_ and h1.TBNo_=b1.TBNo_", "TranC2B");
        ds.add("where h1.CorpNo_='%s' and h1.TB_='%s' and b.OrdNo_=b1.OrdNo_ and b.OrdIt_=b1.OrdIt_", this.getCorpNo(), TBType.AD.name());
        ds.add("and h.DeptCode_=h1.DeptCode_ and h1.Final_=1)");
        ds.openReadonly();
        return ds.eof() ? def : ds.getString("DeptCode_");
    }

    private double getLabAmount(String ordNo, int ordIt) {
        // 计算人工金额（计算公式：sum(单价 * 数量)）
        var ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(OriUP_*Num_),0) as LabAmount from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%d and Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("LabAmount");
    }

    private double getMakeAmount(String ordNo, int ordIt) {
        // 计算制造金额（计算公式：sum(MBOM 中 MakeUP_ * 数量)）
        var ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(l2.MakeUP_*b.Num_),0) as MakeAmount from %s b", "OrdB");
        ds.add("inner join %s bb on b.CorpNo_=bb.CorpNo_ and b.PartCode_=bb.PartCode_", "BOMB");
        ds.add("inner join %s l2 on bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_", "BOML2");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d", this.getCorpNo(), ordNo, ordIt);
        ds.add("and (l2.BomType_='' or l2.BomType_='%s') and b.Final_=1 and bb.Final_=1 and l2.Final_=1", "MBOM");
        ds.open();
        return ds.getDouble("MakeAmount");
    }

    private double getMatAmount(String ordNo, int ordIt) {
        // 计算领料单的材料金额
        var ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(pi.InUP_*b.Num_), 0) as MatAmount from %s b", "TranC2B");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='%s'", "TranC2H", TBType.BA.name());
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("MatAmount");
    }

    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        List<Plugin_TAppODToTB_updateStatus0> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppODToTB_updateStatus0.class);
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有报工单撤销权限，不允许撤销！"), !ps.isCancel());
        double amount = 0;
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 已对应ERP中完工入库单的报工单不允许撤销
        // dataIn.head 中包含 SyncERPToVine 时不做此检查
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;
        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException(Lang.as("此报工单对应ERP中完工入库单此已抛转结账单，不允许撤销！"));

        // 由插件校验，无插件时检查分箱批号明细是否已出库
        if (!pluginsList.isEmpty()) {
            for (var item : pluginsList) {
                item.updateStatus0_verifyProdayDetail(this, cdsTranH);
            }
        } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
            var ds = new MysqlQuery(this);
            ds.add("select sum(l.OutNum_) as OutNum_ from %s pd", "t_proday_detail");
            ds.add("left join %s l on l.CorpNo_=pd.CorpNo_ and l.PartCode_=pd.PartCode_ and l.LotNo_=pd.LotNo_", "t_lotno_total");
            ds.add("where pd.CorpNo_='%s' and pd.TBNo_='%s'", getCorpNo(), cdsTranH.getString("TBNo_"));
            ds.openReadonly();
            if (!ds.eof() && ds.getDouble("OutNum_") > 0)
                throw new DataQueryException(Lang.as("分箱数据维护，存在已出库扫描的批号明细，不允许撤销！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0); // 重置同步状态
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        int workType = cdsTranH.getInt("WorkType_");
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        Set<String> opNoList = new HashSet<>();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            if (cdsTranH.getInt("WorkType_") == 2) {
                cdsTranB.setValue("ToTF_", false);
            }

            if (!scanQrcode || CusMenus.isOrderMenu(this, "FrmPartLotNo"))
                cdsTranB.setValue("IsReceive_", false);
            cdsTranB.post();
            amount = amount + cdsTranB.getDouble("Amount_");
            if (!scanQrcode) {
                if (!"".equals(cdsTranB.getString("TakeDept_"))) {
                    UpdateLineStock upTakeDept = (UpdateLineStock) Application.getBean(this, UpdateLineStock.class);
                    upTakeDept.setTbNo(cdsTranB.getString("TBNo_"));
                    upTakeDept.setIt(cdsTranB.getInt("It_"));
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    //部门
                    upTakeDept.setDeptCode(cdsTranB.getString("TakeDept_").length() > 12 ? cdsTranB.getString("TakeDept_").substring(0, 12) : cdsTranB.getString("TakeDept_"));
                    //班组
                    upTakeDept.setLineCode(cdsTranB.getString("LineDept_").length() > 16 ? cdsTranB.getString("LineDept_").substring(0, 16) : cdsTranB.getString("LineDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                    upTakeDept.exec();
                }

                UpdateLineStock upDept = (UpdateLineStock) Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                //部门
                upDept.setDeptCode(cdsTranB.getString("DeptCode_").length() > 12 ? cdsTranB.getString("DeptCode_").substring(0, 12) : cdsTranB.getString("DeptCode_"));
                //班组
                upDept.setLineCode(cdsTranB.getString("WatchStaff_").length() > 16 ? cdsTranB.getString("WatchStaff_").substring(0, 16) : cdsTranB.getString("WatchStaff_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_") * -1);
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                upDept.exec();
            } else {
                if (cdsTranB.getBoolean("IsReceive_")) {
                    // 取消明细的接收状态
                    ManufactureServices.TAppODToTB.receiveBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"), "IsReceive_", false)).elseThrow();
                }
            }

            if (!"".equals(cdsTranB.getString("OPNo_"))) {
                // 更新制令单工序的完成数量
                opNoList.add(cdsTranB.getString("OPNo_"));
                this.updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_") * -1);
            }
        }

        // 重新计算制令单的工序进度
        this.updateOPProcess(opNoList);

        // 删除完工入库单数据
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011024".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        // 删除完工入库单数据
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011019".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        // WorkType_ 为 2 时删除对应的单据
        if (workType == 2) {
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                TAppTranAL.DeleteAL(this, tbNo);
            }
            TAppTranAD.DeleteAD(this, tbNo);
        }

        Application.getBean(OPFinishNum.class).flush(this);//刷新工单工序完成数量表
        Application.getBean(ProcDeputeWithNum.class).flush(this); // 刷新派工数量
        Application.getBean(ProcDayWithOrder.class).flush(this); // 刷新日报汇总数量

        String tempStr = String.format(Lang.as("%s 撤消了已生效的报工单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    public interface Plugin_TAppODToTB_updateStatus1 extends Plugin {

        void updateStatus1_afterPost(IHandle sender, String tbNo);
    }

    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有报工单生效权限，不允许生效单据！"), !ps.isFinish());

        List<Plugin_TAppODToTB_updateStatus1> pluginsList = PluginFactory
                .getPlugins(this, Plugin_TAppODToTB_updateStatus1.class);

        double amount = 0;
        // 打开单据
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        } else if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        if (scanQrcode && (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                || "231185".equals(this.getCorpNo()))) {
            if (cdsTranH.getString("DeptCode_").length() != 16 && cdsTranH.getString("DeptCode_").length() != 20) {
                throw new DataValidateException(Lang.as("报工部门必须为三级部门或者四级部门！"));
            }
            if (!Utils.isEmpty(cdsTranH.getString("TakeDept_"))
                    && cdsTranH.getString("TakeDept_").length() != 16
                    && cdsTranH.getString("TakeDept_").length() != 20) {
                throw new DataValidateException(Lang.as("转至部门必须为三级部门或者四级部门！"));
            }
        }

        if ("2".equals(cdsTranH.getString("WorkType_"))) {
            // 判断单据是否已超过订单完工数量
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.OP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                MakeInfo mi = new MakeInfo(this);
                OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
                MysqlQuery cdsPartInfo = new MysqlQuery(this);
                while (cdsTranB.fetch()) {
                    cdsPartInfo.clear();
                    cdsPartInfo.add("select Code_,OverScale_ from %s", "PartInfo");
                    cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(),
                            cdsTranB.getString("PartCode_"));
                    cdsPartInfo.openReadonly();

                    double makeNum = mi.getMakeNum(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    BigDecimal mDecimal = new BigDecimal(makeNum);
                    double opFinishNum = finishNum.getOPFinishNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"), cdsTranB.getString("ProcCode_"));
                    BigDecimal opDecimal = new BigDecimal(opFinishNum);

                    if (opDecimal.compareTo(mDecimal.add(mDecimal.multiply(cdsPartInfo.getBigDecimal("OverScale_")))) > 0) {
                        // 超过时，判断是否设置如果物件自动走入库审核流程
                        String flowClass = TbUtils.getFlowClass(this, TBType.OP);
                        WorkflowImpl obj = Application.getBean(this, flowClass);
                        if (!obj.check(cdsTranH.current())) {
                            cdsTranH.edit();
                            cdsTranH.setValue("Status_", 2);
                            cdsTranH.setValue("UpdateDate_", new Datetime());
                            cdsTranH.setValue("UpdateUser_", this.getUserCode());
                            cdsTranH.post();
                            this.dataOut().head().setValue("WorkFlow_", true);
                            return true;
                        }
                    }
                }
            }
        }

        boolean isFrmPartLotNo = CusMenus.isOrderMenu(this, "FrmPartLotNo");
        //判断 一个订单序号“总数量”是否与“分箱总数量”相同，相同在生效
        if (isFrmPartLotNo) {
            // 检查 B类和C类的原因问题
            checkReject(this, tbNo);

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select OrdNo_,OrdIt_,sum(OutNum_) as OutNum_ from %s", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            ds.add("group by OrdNo_,OrdIt_");
            ds.openReadonly();
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();
            while (ds1.fetch()) {
                if (ds.locate("OrdNo_;OrdIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))) {
                    if (ds.getDouble("OutNum_") != ds1.getDouble("Num_")) {
                        throw new DataValidateException(String.format(Lang.as("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！"),
                                ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                    }
                }
            }
        }

        if (StdCommon.CUSTOMER_HengWang(this)) {
            if (cdsTranH.getString("AppUser_").equals(getUserCode()))
                throw new DataValidateException(Lang.as("不允许生效自己登记的报工单！"));
        }

        //判断部门代码层次是否过深 只允许六层或者小于六层
        DataValidateException.stopRun(Lang.as("部门代码层次太深，最多只允许6层"), cdsTranH.getString("DeptCode_").length() > 6 * 5);

        this.validateProcCode(cdsTranB);

        int workType = cdsTranH.getInt("WorkType_");
        if ((workType == 2) && ("204017".equals(this.getCorpNo())
                ||"204020".equals(this.getCorpNo()))) {
            checkOrdMKFinish(cdsTranB);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);

        /*
         * 更新单据日期为当前日期
         */
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }

        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmPartBarcode");
        Set<String> ordNoList = new HashSet<>();
        Set<String> partList = new HashSet<>();
        Set<String> opNoList = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("Num_", cdsTranB.getDouble("OutNum_") + cdsTranB.getDouble("SrcapNum_"));
            cdsTranB.setValue("Amount_", cdsTranB.getDouble("OutNum_") * cdsTranB.getDouble("OriUP_"));
            if (!scanQrcode || isFrmPartLotNo) {
                cdsTranB.setValue("IsReceive_", true);
            }
            if (workType == 2) {
                cdsTranB.setValue("ToTF_", true);
            }
            cdsTranB.post();
            ordNoList.add(cdsTranB.getString("OrdNo_"));
            partList.add(cdsTranB.getString("PartCode_"));
            // 检查扫描的条码数量与报工数量是否一致
            if (isOrderMenu) {
                checkScanBarcode(tbNo, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"),
                        cdsTranB.getString("ProcCode_"), cdsTranB.getDouble("OutNum_"));
            }
            // 累计单据金额
            amount += cdsTranB.getDouble("Amount_");

            // 扫码时候，手机扫码入库
            if (!scanQrcode) {
                // 部门转仓中间库
                if (!"".equals(cdsTranB.getString("TakeDept_"))) {
                    UpdateLineStock upTakeDept = Application.getBean(this, UpdateLineStock.class);
                    upTakeDept.setTbNo(cdsTranB.getString("TBNo_"));
                    upTakeDept.setIt(cdsTranB.getInt("It_"));
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upTakeDept.setDeptCode(cdsTranB.getString("TakeDept_").length() > 12 ? cdsTranB.getString("TakeDept_").substring(0, 12) : cdsTranB.getString("TakeDept_"));
                    upTakeDept.setLineCode(cdsTranB.getString("LineDept_").length() > 16 ? cdsTranB.getString("LineDept_").substring(0, 16) : cdsTranB.getString("LineDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_"));
                    upTakeDept.exec();
                }

                // 部门仓库扣账
                UpdateLineStock upDept = Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(cdsTranB.getString("DeptCode_").length() > 12 ? cdsTranB.getString("DeptCode_").substring(0, 12) : cdsTranB.getString("DeptCode_"));
                upDept.setLineCode(cdsTranB.getString("WatchStaff_").length() > 16 ? cdsTranB.getString("WatchStaff_").substring(0, 16) : cdsTranB.getString("WatchStaff_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_"));
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                upDept.exec();
            }

            // find opNo list
            if (!"".equals(cdsTranB.getString("OPNo_"))) {
                opNoList.add(cdsTranB.getString("OPNo_"));
                updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_"));
            }

            /*
             * 适用于 PDA 扫码报工，报工单生效后，自动将产品转入转至部门
             */
            if (scanQrcode && !isFrmPartLotNo) {
                if (!cdsTranB.getBoolean("IsReceive_") && cdsTranB.current().hasValue("TakeDept_")) {
                    // 开始入库并扣减在制品数量
                    ManufactureServices.TAppODToTB.receiveBody.callLocal(this, cdsTranB.current().setValue("IsReceive_", true)).elseThrow();
                }
            }
        }

        this.updateStatusBA(cdsTranB, partList, ordNoList);
        // 报工单生效后，更新工序的完工数
        this.updateOPProcess(opNoList);

        cdsTranH.edit();
        cdsTranH.setValue("TAmount_", amount);
        cdsTranH.post();

        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        dataRow.setValue("deptCode", cdsTranH.getString("DeptCode_"));
        dataRow.setValue("toFinal", true);

        if (StdCommon.CUSTOMER_HengWang(this)) {
            if ("100500011024".equals(cdsTranH.getString("DeptCode_"))) {//配节
                dataRow.setValue("class1", Lang.as("配节类"));
                this.appendBA(dataRow, cdsTranB);
            }
        }

        if (StdCommon.CUSTOMER_HengWang(this)) {
            if ("100500011019".equals(cdsTranH.getString("DeptCode_"))) {//音筑
                dataRow.setValue("class1", "");
                this.appendBA(dataRow, cdsTranB);
            }
        }

        // 判断部门是否需要推送完工入库信息
        if ((!scanQrcode || isFrmPartLotNo) && (workType == 2)) {
            // 调整工单的完工数量 做个异常控制,满足条件再写入
            if (CorpConfig.effectOPValidateBA(this)) {
                this.validateBA(cdsTranB);
            }
            // 追加其它出库单加入生产单的编号
            String adNo = TAppTranAD.AppendTranAD(this, cdsTranH.current(), cdsTranB);
            // 注入自定义挂接的方式
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {//取TranAD的编号做为TranAL的上层编号;
                TAppTranAL.AppendTranAL(this, cdsTranH, adNo);
            }
        }

        // 更新报工和制令关联表
        Application.getBean(OPFinishNum.class).flush(this);
        // 更新部门待工数
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        // 更新当日产能表
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的报工单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        pluginsList.forEach(plugin -> {
            plugin.updateStatus1_afterPost(this, tbNo);
        });
        return true;
    }

    // 检查 B类和C类的原因问题
    private void checkReject(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select * from %s", "t_proday_detail");
        mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        mq.open();
        mq.first();
        while (mq.fetch()) {
            if (mq.getInt("Reject_") == 2 || mq.getInt("Reject_") == 3) {
                if (Utils.isEmpty(mq.getString("Cause_"))) {
                    throw new DataValidateException(Lang.as("分箱数据维护B等和C等异常原因不能为空"));
                }
            }
        }
    }

    // 检查扫描的条码数量与报工数量是否一致
    private void checkScanBarcode(String tbNo, String ordNo, String ordIt, String procCode, double num) throws DataValidateException {
        if ("".equals(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s and ProcCode_='%s' and OPNo_='%s'",
                this.getCorpNo(), ordNo, ordIt, procCode, tbNo);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        double size = ds.size();
        if (size != num) {
            throw new DataValidateException(String.format(Lang.as("订单 %s 序 %s 制程 %s 已扫描数量 %s，报工数量 %s，二者不一致，不允许生效！"),
                    ordNo, ordIt, procCode, size, num));
        }

    }

    // 检查订单是否已完成或已结案
    private void checkOrdMKFinish(MysqlQuery cdsTranB) throws DataException {
        StringBuilder build = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            ds.clear();
            ds.add("select MKFinish_ from %s", "OrdB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
            ds.openReadonly();
            if (ds.eof()) {
                throw new DataQueryException(String.format(Lang.as("订单 %s-%s 不存在"), ordNo, ordIt));
            }
            if (ds.getInt("MKFinish_") != 0) {
                build.append(cdsTranB.getString("It_")).append("，");
            }
        }

        if (!Utils.isEmpty(build.toString())) {
            throw new DataValidateException(String.format(Lang.as("序 %s 对应产品已完成或已结案，不允许再报工入库！"),
                    build.toString()));
        }
    }

    /**
     * 根据报工单生成完工入库单
     *
     * @param dataRow  单号、部门、类别等参数
     * @param cdsTranB detail
     * @throws DataException
     */
    private String appendBA(DataRow dataRow, MysqlQuery cdsTranB) throws DataException {
        String tbNo = dataRow.getString("tbNo");
        String deptCode = dataRow.getString("deptCode");
        String class1 = dataRow.getString("class1");
        boolean toFinal = dataRow.getBoolean("toFinal");
        CreateBAByOP obj = new CreateBAByOP();
        obj.init(this);
        obj.setOpNo(tbNo);
        obj.setDeptCode(deptCode);
        obj.setClass1(class1);
        obj.setDsOP(cdsTranB);
        obj.setToFinal(toFinal);
        obj.setProcCode(this.dataIn().head().getString("ProcCode_"));

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            obj.setTbDate(dataRow.getFastDate("tbDate"));
            obj.createBA_JiangShan();
        } else {
            obj.createBA();
        }
        return obj.getBaNo();
    }

    // 作废与此报工关联的领料转拨单
    private void deleteBA(String tbNo) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        ds.add("where CorpNo_='%s' and TB_='BA' and ManageNo_='%s' and Final_=1", this.getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            String baNo = ds.getString("TBNo_");
            TAppTranBA.cancelTranBA(this, baNo);
        }
    }

    private void updateOPProcess(Set<String> opNoList) {
        if (opNoList.size() == 0) {
            return;
        }
        for (String opNo : opNoList) {
            int process = this.getProcess(opNo);
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set Process_=%d where CorpNo_='%s' and TBNo_='%s' and Process_<>%d", "ProDayH", process, this.getCorpNo(), opNo, process);
            bs.exec();
        }
    }

    private int getProcess(String opNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Count_,sum(OutNum_) as Num_,");
        ds.add("sum(case Finish_ when false then 0 else 1 end) as Total_,sum(QCRetNum_) as OutNum_");
        ds.add("from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", this.getCorpNo(), opNo);
        ds.open();
        int result = 0;
        if (ds.getInt("Count_") > 0) {
            if (ds.getInt("Total_") != ds.getInt("Count_") && ds.getDouble("Num_") != ds.getDouble("OutNum_")) {
                if (ds.getDouble("OutNum_") > 0) {
                    result = 1;
                }
            } else {
                result = 2;
            }
        } else {
            result = 2;
        }
        return result;
    }

    private void updateOPNo(String opNo, int opIt, double outNum) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), opNo, opIt);
        ds.open();
        if (ds.eof()) {
            return;
        }
        double num = ds.getDouble("QCRetNum_");
        if (outNum + num > ds.getDouble("OutNum_")) {
            String msg = Lang.as("商品 %s 本次报工数量不允许大于合格数量");
            throw new DataValidateException(String.format(msg, ds.getString("PartCode_")));
        }
        ds.edit();
        ds.setValue("QCRetNum_", num + outNum);
        ds.setValue("Finish_", ds.getDouble("QCRetNum_") >= ds.getDouble("OutNum_"));
        ds.post();
    }

    private void validateBA(MysqlQuery cdsTranB) throws DataValidateException, ServiceExecuteException {
        OPFinishNum opFinishNum = Application.getBean(OPFinishNum.class);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            // 若没有与订单关联上，则跳过
            if ("".equals(ordNo)) {
                continue;
            }

            // 使用缓存读取工艺名称
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = cdsTranB.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

            double finishNum = opFinishNum.getOPFinishNum(this, ordNo, ordIt, procCode);

            // 读取订单对应的产品与客户
            MysqlQuery dsMK = new MysqlQuery(this);
            dsMK.add("select b.PartCode_,h.CusCode_ from %s b", "OrdB");
            dsMK.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            dsMK.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s' and b.Final_=1", this.getCorpNo(),
                    ordNo, ordIt);
            dsMK.open();
            if (dsMK.eof()) {
                continue;
            }

            // 读取此产品的BOM表
            DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this,
                        DataRow.of("product", dsMK.getString("PartCode_"), "makeNum", finishNum, "cusCode", dsMK.getString("CusCode_")))
                    .elseThrow();
            if (dsDetail.eof()) {
                continue;
            }
            // 只包含本次制程
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                }
            }
            dsDetail.first();
            if (dsDetail.eof() && !CustomerList.CustomerYouHuiList().contains(this.getCorpNo())) {
                String msg = "订单 %s 序 %s 制程 %s BOM表不存在，不允许生效！";
                throw new DataValidateException(String.format(Lang.as(msg), ordNo, ordIt, procName));
            }
            // 打开领料单做对比
            MysqlQuery dsBA = new MysqlQuery(this);
            dsBA.add("select b.TBNo_ from %s b", "TranC2B");
            dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            dsBA.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and b.Final_=1", this.getCorpNo(), ordNo,
                    ordIt);
            dsBA.open();
            if (dsBA.eof()) {
                String msg = "订单 %s 序 %s 还未领料，不允许生效！";
                throw new DataValidateException(String.format(Lang.as(msg), ordNo, ordIt));
            }
        }
    }

    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, TBNoNotFindException, ServiceExecuteException {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有报工单作废权限，不允许作废单据！"), !ps.isRecycle());
        // 打开单据
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // 作废状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 生产管理系统报工单作废报工扣登记
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        while (cdsTranB.fetch()) {
            if (scanQrcode && cdsTranB.getBoolean("IsReceive_")) {
                ManufactureServices.TAppODToTB.receiveBody.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"), "IsReceive_", false))
                        .elseThrow();
            }
        }

        // 删除库存
        UpdateLineStock updateStock = Application.getBean(this, UpdateLineStock.class);
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();

        // 检查并删除计件记录
        if (EnableWorkPieceToOP.isOn(this)) {
            updateWorkPiece(tbNo);
        }

        // 检查并删除条码记录
        if (CusMenus.isOrderMenu(this, "FrmPartBarcode")) {
            deleteTranBarcode(tbNo);
        }

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'", "t_proday_detail", this.getCorpNo(), tbNo);
            bs.exec();
        }

        // 清除服务端报工完成数量的缓存
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的报工单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 删除条码打印记录
    private void deleteTranBarcode(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    private void updateStatusBA(MysqlQuery cdsTranB, Set<String> partList, Set<String> ordNoList)
            throws DataValidateException {
        if (partList.size() == 0 || ordNoList.size() == 0) {
            return;
        }
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("bb.CorpNo_", this.getCorpNo());
        f1.byField("bb.Final_", true);
        f1.byRange("bb.PartCode_", partList.toArray(new String[] {}));
        f1.byParam(String.format("bl.BomType_='' or bl.BomType_='%s'", "MBOM"));
        f1.add("select bb.PartCode_,group_concat(bl.PartCode_) as PartList from %s bb", "BOMB");
        f1.add("inner join %s bl on bl.CorpNo_=bb.CorpNo_ and bb.TBNo_=bl.TBNo_", "BOML1");
        f1.setOrderText("group by bb.PartCode_");
        MysqlQuery ds1 = f1.openReadonly();

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byRange("OrdNo_", ordNoList.toArray(new String[] {}));
        f2.add("select * from %s", "MakeListB");
        MysqlQuery ds2 = f2.openReadonly();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (ds1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                String[] items = ds1.getString("PartList").split(",");
                for (String partCode : items) {
                    if (ds2.locate("PartCode_", partCode)) {
                        if (ds2.getDouble("TakeNum_") > 0) {
                            cdsTranB.edit();
                            cdsTranB.setValue("ToBA_", 1);
                            cdsTranB.post();
                            break;
                        }
                    }
                }
            }
        }
    }

    // 检查该仓库是否已禁用
    private boolean getWHCodeDisable(String whCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CWCode_", whCode);
        f.add("select Disable_ from %s", "stockcwlist");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            return ds.getBoolean("Disable_");
        } else {
            return false;
        }

    }

    @SuppressWarnings("unused")
    private void setBodyReindex(MysqlQuery cdsTranB) {
        if ("164003".equals(this.getCorpNo())) {
            // 先按品名、规格排序
            cdsTranB.setSort("Desc_", "Spec_");
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
        }
    }

    public boolean getProcTaskData() throws DataException, ServiceExecuteException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入单号为空，无法获取打印数据！"), dataIn.eof());
        DataSet dataOut = this.dataOut();
        dataOut.head().setValue("UserName_", userList.getName(this.getUserCode()));

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");

            BuildQuery f = new BuildQuery(this);
            f.byField("b.CorpNo_", this.getCorpNo());
            f.byField("b.TBNo_", tbNo);
            f.byField("b.It_", it);
            f.add("select h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,p.PartType_,b.Remark_,p.EnDesc_,");
            f.add("p.Class1_,p.Class2_,p.Class3_");
            f.add("from %s b", "OrdB");
            f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            MysqlQuery ds = f.openReadonly();
            if (ds.eof()) {
                throw new DataQueryException(String.format(Lang.as("订单%s-%s不存在！"), tbNo, it));
            }
            String partCode = ds.getString("PartCode_");

            if (!dataOut.locate("PartCode_", partCode)) {
                dataOut.append();
                dataOut.copyRecord(ds.current(), "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "PartType_",
                        "Remark_", "EnDesc_");
                dataOut.setValue("TBDate_", ds.getFastDate("TBDate_").format("MM-dd"));
                dataOut.setValue("MakeNum_", ds.getDouble("MakeNum_"));
                dataOut.setValue("InNum_", ds.getDouble("InNum_"));
                dataOut.setValue("ZeroShowNull", true);
                this.setBomL1(dataOut, ds, partCode);
            } else {
                dataOut.setValue("MakeNum_", dataOut.getDouble("MakeNum_") + ds.getDouble("MakeNum_"));
                dataOut.setValue("InNum_", dataOut.getDouble("InNum_") + ds.getDouble("InNum_"));
            }
        }

        dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("RecNo", dataOut.recNo());
        }
        return true;
    }

    private void setBomL1(DataSet dataOut, MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add("select p.Class2_,p.Desc_,p.Spec_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), partCode);
        ds.add("and p.Class1_='原材料类' and p.Class2_ in('原料','色粉') and (l1.BomType_='' or l1.BomType_='%s')",
                "MBOM");
        ds.openReadonly();
        StringBuffer tempSpec = new StringBuffer();
        while (ds.fetch()) {
            if (Lang.as("色粉").equals(ds.getString("Class2_"))) {
                tempSpec.append(ds.getString("Spec_") + ",");
            } else {
                dataOut.setValue("UseMaterial", ds.getString("Desc_"));
            }
        }
        if (tempSpec.length() > 0) {
            tempSpec.deleteCharAt(tempSpec.length() - 1);
            dataOut.setValue("TonerNo", String.valueOf(tempSpec));
        }
    }

    public boolean searchODTrack() {
        DataRow headIn = this.dataIn().head();
        BuildQuery vq = new BuildQuery(this);
        vq.byField("h.CorpNo_", this.getCorpNo());
        vq.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq.byField("h.TB_", TBType.OD.name());
        // The OutDate range applies only when OutDate_From is given. OutDate_To is read as it
        // stands.
        if (headIn.hasValue("OutDate_From"))
            vq.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("CusCode_"))
            vq.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            vq.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, searchText);
        }
        if (headIn.hasValue("ManageNo_"))
            vq.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Class1_"))
            vq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            vq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            vq.byField("pi.Class3_", headIn.getString("Class3_"));
        vq.byField("b.Final_", true);
        vq.byField("h.Final_", true);
        // Lines with nothing to make are excluded.
        vq.byParam("b.MakeNum_<>0");
        vq.add(
                "select h.TBNo_,b.It_,h.CusCode_,h.ManageNo_,b.PartCode_,h.OutDate_,h.CusCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,");
        // NotFNum is the quantity still to be stocked in, e.g. MakeNum_ 100 minus InNum_ 40 gives
        // 60.
        vq.add("(b.MakeNum_-b.InNum_) as NotFNum,h.TBDate_,b.MKFinish_,pi.BomLevel_,h.ToDA_,h.ToWK_,wp.TBDate_ as WPDate");
        vq.add("from %s h", "OrdH");
        vq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        vq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // The left join keeps order lines with no work plan. Their WPDate is empty, so no
        // FinishDate is set for them.
        vq.add("left join %s wp on wp.CorpNo_=b.CorpNo_ and wp.OrdNo_=b.TBNo_ and wp.OrdIt_=b.It_", "WorkPlan");
        
        vq.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        vq.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataSet dataOut = this.dataOut().appendDataSet(vq.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_,dataOut.getString("CusCode_")));
            dataOut.setValue("HasBOM", dataOut.getInt("BomLevel_") > 0);
            if(!Utils.isEmpty(dataOut.getString("WPDate"))) {
            	// estimated finish: one day per 1500 units, counted from the work plan date
            	int day = Utils.ceil(dataOut.getDouble("MakeNum_")/1500);
            	// Worked example: MakeNum_ 3001 gives ceil(2.0007) = 3, so FinishDate is WPDate
            	// plus 3 days. 3000 gives exactly 2 days.
            	dataOut.setValue("FinishDate", dataOut.getFastDate("WPDate").inc(Datetime.DateType.Day, day).getDate());
            }
            if (dataOut.getInt("MKFinish_") != 0) {
                dataOut.setValue("InDate", getInDate(cdsTmp, dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }
            dataOut.setValue("Pur", getPurStatus(cdsTmp, dataOut.getString("ManageNo_")));
        }

        BuildQuery vq2 = new BuildQuery(this);
        vq2.byField("h.CorpNo_", this.getCorpNo());
        vq2.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq2.byField("h.TB_", TBType.MK.name());
        if (headIn.hasValue("CusCode_"))
            vq2.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            vq2.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        vq2.byField("b.Final_", true);
        vq2.byField("h.Final_", true);
        vq2.add("select distinct h.ManageNo_,h.DeptCode_,dt.Name_");
        vq2.add("from %s h", "OrdH");
        vq2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        vq2.add("inner join %s dt on dt.CorpNo_=h.CorpNo_ and dt.Code_=h.DeptCode_", "dept");
        vq2.openReadonly();
        // LinkedHashSet keeps departments in first-seen order and lists each one once, however
        // many manage numbers share it.
        Set<String> set = new LinkedHashSet<>();
        DataSet ds = vq2.dataSet();
        while (ds.fetch()) {
            String manageNo = ds.getString("ManageNo_");
            // locate moves dataOut to the first row with this ManageNo_, so the status is written
            // on that row only. MK orders whose ManageNo_ has no OD row are ignored.
            if (dataOut.locate("ManageNo_", manageNo)) {
                String field = ds.getString("DeptCode_");
                String val = getVal(cdsTmp, field, manageNo);
                // The column name is ManageNo`DeptCode, and each set entry is DeptCode`Name.
                // Readers pair a set entry with the column by the DeptCode before the backtick.
                dataOut.setValue(manageNo + "`" + field, val);
                set.add(field + "`" + ds.getString("Name_"));
            }
        }
        dataOut.head().setValue("set", set);
        return true;
    }

    private String getPurStatus(MysqlQuery cdsTmp, String manageNo) {
        // One query object serves every helper call in the loop, so each helper clears it before
        // adding its own SQL.
        cdsTmp.clear();
        cdsTmp.add("select min(b.Finish_) as Finish_ from %s h", "PurH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s'", getCorpNo(), quoteText(manageNo));
        cdsTmp.add("and h.Final_=1 and b.Final_=1");
        cdsTmp.openReadonly();
        // min(Finish_) is 0 when any matching purchase line still has Finish_ 0. The result is
        // "OK" only when the minimum is non-zero.
        return cdsTmp.getInt("Finish_") == 0 ? "" : "OK";
    }

    private String getVal(MysqlQuery cdsTmp, String deptCode, String manageNo) {
        cdsTmp.clear();
        cdsTmp.add("select min(b.MKFinish_) as MKFinish_ from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.DeptCode_='%s' and h.TB_='%s' and h.Final_=1",
                getCorpNo(), quoteText(manageNo), quoteText(deptCode), TBType.MK.name());
        cdsTmp.openReadonly();
        // "OK" only when every final MK line for this manage number and department has a non-zero
        // MKFinish_.
        return cdsTmp.getInt("MKFinish_") == 0 ? "" : "OK";
    }

    private String getInDate(MysqlQuery cdsTmp, String tbNo, String it) {
        cdsTmp.clear();
        cdsTmp.add("select h.TBDate_ from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        cdsTmp.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and h.TB_='AD'", getCorpNo(), quoteText(tbNo), it);
        cdsTmp.add("order by h.TBDate_ desc");
        // Only the latest AD date is needed, hence the descending order and a single row. With no
        // such document the result is empty.
        cdsTmp.setMaximum(1);
        cdsTmp.openReadonly();
        return cdsTmp.eof() ? "" : cdsTmp.getFastDate("TBDate_").getDate();
    }

    private String quoteText(String value) {
        if (value == null)
            return "";
        // Backslashes and single quotes are doubled so the value stays inside a '...' SQL literal.
        // A null value becomes an empty string.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean searchWorkPlan() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        // A department is required. The run stops here before any query is built.
        DataValidateException.stopRun(Lang.as("请选择生产部门查询！"), Utils.isEmpty(deptCode));
        BuildQuery vq1 = new BuildQuery(this);
        vq1.byField("wp.CorpNo_", this.getCorpNo());
        vq1.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq1.byField("wp.DeptCode_", deptCode);
        vq1.add("select wp.CorpNo_,pb.OutNum_,pb.SrcapNum_,pb.OverDays_,wp.TBNo_,ph.TBDate_");
        vq1.add("from %s wp", "WorkPlan");
        vq1.add("inner join %s pb on pb.CorpNo_=wp.CorpNo_ and pb.Remark_=wp.TBNo_ and pb.Final_=1",
                "ProDayB");
        vq1.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and pb.TBNo_=ph.TBNo_ and ph.DeptCode_='%s'",
                "ProDayH", deptCode.replace("\\", "\\\\").replace("'", "''"));
        // 计算主查询
        BuildQuery vq2 = new BuildQuery(this);
        vq2.byField("wp.CorpNo_", this.getCorpNo());
        vq2.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        vq2.byField("wp.DeptCode_", deptCode);
        if (headIn.hasValue("ManageNo_"))
            vq2.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Desc_"))
            vq2.byParam(String.format("ob.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            vq2.byParam(String.format("ob.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("MKFinish_"))
            vq2.byField("ob.MKFinish_", headIn.getInt("MKFinish_"));
        vq2.add(
                "select wp.TBDate_,wp.TBNo_,wp.DeptCode_,oh.ManageNo_,wp.OrdNo_,wp.OrdIt_,ob.PartCode_,ob.Desc_,ob.Spec_,");
        vq2.add("wp.Num_,wp.BackNum_,p.DeliveryCycle_,ob.MKFinish_,p.DeliveryCycle_,s.TBDate_ as OPDate,");
        vq2.add("ifnull(s.OutNum_,0) as OutNum_,ifnull(s.SrcapNum_,0) as SrcapNum_,ifnull(s.OverDays_,0) as OverDays_");
        vq2.add("from %s wp", "WorkPlan");
        vq2.add("inner join %s ob on wp.CorpNo_=ob.CorpNo_ and wp.OrdNo_=ob.TBNo_ and wp.OrdIt_=ob.It_",
                "OrdB");
        vq2.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        vq2.add("inner join %s p on p.CorpNo_=ob.CorpNo_ and p.Code_=ob.PartCode_", "PartInfo");
        vq2.add("left join (");
        // vq1 is never opened. Only its command text is used, as the derived table s.
        vq2.add(vq1.getCommandText());
        // The left join keeps plan rows that have no production report. The ifnull calls turn
        // their missing quantities into 0.
        vq2.add(")s on s.CorpNo_='%s' and s.TBNo_=wp.TBNo_", this.getCorpNo());
        vq2.setOrderText("order by wp.TBDate_,wp.TBNo_");
        vq2.openReadonly();
        this.dataOut().appendDataSet(vq2.dataSet());
        while (this.dataOut().fetch()) {
            int produceDay = this.dataOut().getInt("DeliveryCycle_");
            int sunDayCount = 0;
            // Counts the Sundays among TBDate+1 .. TBDate+DeliveryCycle_ and adds them as extra
            // days. Example: a Saturday date with cycle 3 covers Sun, Mon and Tue, so it gives
            // TBDate+4, a Wednesday. The extra days are not checked themselves, so a Saturday date
            // with cycle 7 ends on a Sunday. A cycle of 0 or less gives TBDate itself.
            for (int i = 1; i <= produceDay; i++) {
                String day = getWeekOfDate(this.dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, i).asBaseDate());
                // This only matches because getWeekOfDate returns the same Lang.as text.
                if (Lang.as("星期日").equals(day))
                    sunDayCount++;
            }
            this.dataOut().setValue("ReceiveDate", this.dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, sunDayCount + produceDay).getDate());
        }
        return true;
    }

    private String getWeekOfDate(Date date) {
        String[] weekDays = {Lang.as("星期日"), Lang.as("星期一"), Lang.as("星期二"), Lang.as("星期三"), Lang.as("星期四"), Lang.as("星期五"),
                Lang.as("星期六")};
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 gives indexes 0..6 into
        // weekDays.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

    // 客户定制的报工单产品明细查询插件
    public interface Plugin_TAppODToTB_searchProdayDetail extends Plugin {
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    public boolean getPieceworkSummary() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // 准备输出
        DataSet dataOut = this.dataOut();
        // 准备查询对象
        BuildQuery headQuery = new BuildQuery(this);

        // 按起始时间与截至时间查询
        // 添加安全校验
        // 开始日期不能为空
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        //  截至日期不能为空
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        // 时间最大查询范围
        DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"), headIn.getFastDate("TBDate_To").subtract(Datetime.DateType.Day, headIn.getFastDate("TBDate_From")) > 365);

        headQuery.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            headQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        // 根据管理编号查询
        if (headIn.hasValue("ManageNo_")) {
            // Filtering by management number also limits the results to MK orders.
            headQuery.byField("h.TB_", TBType.MK.name());
            headQuery.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }

        // 根据单号查询
        if (headIn.hasValue("TBNo_")) {
            headQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        // 出货日期处理
        if (headIn.hasValue("OutDate_From")) {
            headQuery.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }

        // 客户代码
        if (headIn.hasValue("CusCode_")) {
            headQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        // 部门代码
        if (headIn.hasValue("DeptCode_")) {
            headQuery.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }

        // 仅查询指定的商品编号
        if (headIn.hasValue("SearchText_")) {
            // Input that parses as a list of codes matches part codes exactly. Anything else falls
            // through to a text search.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                headQuery.byRange("b.PartCode_", items.toArray(new String[]{}));
            else {
                // 提供查询框
                String searchText = headIn.getString("SearchText_");
                // When the text contains a space, each space becomes a % wildcard. The words must
                // then appear in order within name+spec or pinyin code+spec.
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_", Utils.replace(escapeSql(searchText), " ", "%"));
                    SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_", Utils.replace(escapeSql(searchText), " ", "%"));
                    headQuery.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    headQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, searchText);
                }
            }
        }

        // 根据商品的名称、规格模糊查询
        if (headIn.hasValue("Desc_"))
            headQuery.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSql(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            headQuery.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSql(headIn.getString("Spec_"))));
        if (headIn.hasValue("ManageNo"))
            headQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));

        // 根据单据状态查询
        if (headIn.hasValue("Status_")) {
            // A status above -2 matches exactly. -2 or lower means every status above -1, which
            // leaves out voided orders.
            if (headIn.getInt("Status_") > -2)
                headQuery.byField("h.Status_", headIn.getInt("Status_"));
            else
                headQuery.byParam("h.Status_>-1");
        }
        if (headIn.hasValue("MaxRecord_"))
            headQuery.setMaximum(headIn.getInt("MaxRecord_"));

        if (headIn.hasValue("MKFinish_")) {
            int state = headIn.getInt("MKFinish_");
            // Value 3 means "either 0 or 1" rather than a stored finish state.
            if (state == 3)
                headQuery.byRange("b.MKFinish_", new int[]{0, 1});
            else
                headQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }

        // 查询一级产品类别
        if (headIn.hasValue("Class1_")) {
            headQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        // 查询二级产品类别
        if (headIn.hasValue("Class2_")) {
            headQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        // 查询三级产品类别
        if (headIn.hasValue("Class3_")) {
            headQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("FinishDate_From")) {
            headQuery.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"), headIn.getFastDate("FinishDate_To"));
        }

        // With user authorization on, only customers whose ObjType_ starts with one of the user's
        // granted ObjCode_ prefixes are shown.
        if (PdmTools.enableUserAccredit(this)) {
            headQuery.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        headQuery.byField("b.Final_", true);
        headQuery.byField("h.Final_", true);
        headQuery.byParam("b.MakeNum_<>0");
        headQuery.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.MakeNum_) as Num_,h.OutDate_,pi.EnDesc_");
        headQuery.add("from %s h", "OrdH");
        headQuery.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        headQuery.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        headQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Grouping by part code gives one row per part with MakeNum_ summed. This lets the price
        // loop locate a part by PartCode_ alone.
        headQuery.setOrderText("group by b.PartCode_ order by h.OutDate_,h.TBNo_,b.It_");
        headQuery.openReadonly();
        MysqlQuery cdsTmp = headQuery.dataSet();
        dataOut.appendDataSet(cdsTmp);

        // 查找商品工序单价
        BuildQuery stepQuery = new BuildQuery(this);
        stepQuery.byField("b.CorpNo_", this.getCorpNo());
        stepQuery.byField("b.Final_", 1);
        stepQuery.byField("b.Disable_", false);
        stepQuery.add("select distinct b.PartCode_,b.OriUP_,h.StepCode_");
        stepQuery.add("from %s h", "stepdeputeh");
        stepQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        // The subquery keeps only the highest UID_ per part and step, so each part/step pair
        // yields one current price.
        stepQuery.add("inner join (select max(c.UID_) as UID_ from %s a", "stepdeputeh");
        stepQuery.add("inner join %s c on a.CorpNo_=c.CorpNo_ and a.TBNo_=c.TBNo_", "stepdeputeb");
        stepQuery.add("where c.CorpNo_='%s' and c.Final_=1 and c.Disable_=0 group by c.Partcode_,a.StepCode_) s on s.UID_=b.UID_", this.getCorpNo());
        stepQuery.setOrderText("order by h.TBDate_ desc,b.PartCode_");
        DataSet stepDataSet = stepQuery.openReadonly();
        while (stepDataSet.fetch()) {
            String partCode = stepDataSet.getString("PartCode_");
            if (dataOut.locate("PartCode_", partCode)) {
                // Each step code becomes its own column on the part's row, holding OriUP_. Parts
                // with no price for a step have no value in that column.
                dataOut.setValue(stepDataSet.getString("StepCode_"), stepDataSet.getString("OriUP_"));
            }
        }

        // 获取所有的工序名称
        DataRow headOut = dataOut.head();
        List<String> list = new ArrayList<>();
        BuildQuery stepNameQuery = new BuildQuery(this);
        stepNameQuery.byField("CorpNo_", this.getCorpNo());
        stepNameQuery.byField("Disable_", false);
        stepNameQuery.add("select ProcCode_,StepCode_,StepName_,StepWage_,Remark_,Disable_");
        stepNameQuery.add("from %s", "WorkStep");
        stepNameQuery.setOrderText("order by Remark_");
        DataSet dataSet = stepNameQuery.openReadonly();
        dataSet.first();
        while (dataSet.fetch()) {
            // Entries are "StepCode`StepName", which pairs each step column in the data with its
            // display name.
            list.add(dataSet.getString("StepCode_") + "`" + dataSet.getString("StepName_"));
        }
        headOut.setValue("list", list);
        return true;
    }

    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("报工单号不允许为空！"), "".equals(tbNo));

        // A registered plugin replaces the whole lookup, so none of the default box generation
        // below runs.
        Optional<Plugin_TAppODToTB_searchProdayDetail> cusSearch = PluginFactory.getPlugin(handle, Plugin_TAppODToTB_searchProdayDetail.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        }

        // 获取报工单状态
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        dsH.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        // 已作废且没有产品明细时返回空数据
        if (cdsTmp.eof() && dsH.getInt("Status_") == -1) {
            return new DataSet().setState(1);
        }

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.PartCode_,b.OrdNo_,b.OrdIt_,b.OutNum_,p.BoxNum_,p.EnDesc_,oh.CusCode_");
        dsB.add("from %s b", "ProDayB");
        dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsB.add("inner join %s oh on b.CorpNo_=oh.CorpNo_ and b.OrdNo_=oh.TBNo_", "OrdH");
        // Only parts with UseLotNumber_=1 are split into boxes. Other parts get no detail rows
        // here.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), escapeSql(tbNo));
        dsB.openReadonly();

        String remark = "";
        if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
            DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_")).orElseThrow(() -> new DataQueryException(Lang.as("部门代码不存在！")));
            remark = entity.getRemark_();
            // Only the part of the department remark before the first "~" is used as the lot
            // prefix.
            int index = remark.indexOf("~");
            if (index != -1) {
                remark = remark.substring(0, index);
            }
        }
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), escapeSql(remark));
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();
        // Box numbering continues from the highest BoxNo_ already issued today for lots starting
        // with the department prefix. A second report on the same day therefore goes on from there
        // instead of starting again at 001.
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String BoxNo_Pre = "000";
        String dateStr = new Datetime().format("yyMMdd");
        MongoQuery mongoQuery = new MongoQuery(handle);
        mongoQuery.add("select * from %s where corpNo_='%s'", MongoTable.getCusPart(), handle.getCorpNo());
        mongoQuery.open();
        while (dsB.fetch()) {
            // Order lines that already have detail rows are skipped. Re-running this for the same
            // report only adds boxes for new lines and never duplicates existing ones.
            if (cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("OrdNo_"), dsB.getString("OrdIt_"))) {
                // 已存在则不生成
                continue;
            }
            // Box count is OutNum_ divided by BoxNum_, truncated. For example, 250 with 100 per
            // box gives 2 full boxes and a remainder of 50, which adds a third box.
            int size = (int) (dsB.getDouble("OutNum_") / dsB.getDouble("BoxNum_"));
            double remainder = Utils.roundTo(dsB.getDouble("OutNum_") % dsB.getDouble("BoxNum_"), -2);
            if (remainder > 0) {
                // 有零头时总包装箱数加一
                size++;
            }
            // At 100 or more boxes for one line the run stops. Past 999, the three-digit BoxNo_
            // and the LotNo_ built from it would wrap and repeat.
            if (size >= 100) {
                throw new DataValidateException(String.format(Lang.as("商品编号 %s 生成的分箱数据超过100笔明细，请检查包装量是否有误！"), dsB.getString("PartCode_")));
            }
            for (int i = 1; i <= size; i++) {
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                cdsTmp.setValue("TBNo_", tbNo);
                cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                // When the customer has its own part record, its model and remark replace the
                // part's English description.
                if (mongoQuery.locate("cusCode_;partCode_", dsB.getString("CusCode_"), dsB.getString("PartCode_"))) {
                    cdsTmp.setValue("EnDesc_", mongoQuery.getString("cusModel_"));
                    cdsTmp.setValue("Remark_", mongoQuery.getString("remark_"));
                }
                cdsTmp.setValue("OrdNo_", dsB.getString("OrdNo_"));
                cdsTmp.setValue("OrdIt_", dsB.getString("OrdIt_"));
                lastNo++;
                // BoxNo_ keeps only the last three characters of "000" plus the counter. For
                // example, lastNo 7 gives "0007" and then "007". Because box numbers are always
                // three digits, the descending string sort in the box-number query also matches
                // numeric order.
                String newBoxNo = BoxNo_Pre + lastNo;
                cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                // LotNo_ is the department prefix, then the six-digit yyMMdd date, then the
                // three-digit box number. The box-number query matches lots on this same prefix.
                cdsTmp.setValue("LotNo_", remark + dateStr + cdsTmp.getString("BoxNo_"));
                // Only the last box takes the remainder. With 250 and 100 per box, the rows get
                // 100, 100 and 50, so the rows add back up to OutNum_.
                if (i == size && remainder > 0) {
                    // 当商品不能被包装箱数量整除时保证最后一笔明细的包装数数值正确
                    cdsTmp.setValue("Num_", remainder);
                } else {
                    cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                }
                cdsTmp.setValue("CompensateNum_", 0);
                cdsTmp.setValue("Reject_", 1);
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.setValue("AppUser_", handle.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                cdsTmp.post();
            }
        }
        // 产品的名称、规格查出来赋值到描述上
        MysqlQuery detailQuery = new MysqlQuery(handle);
        detailQuery.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,");
        detailQuery.add("d.FAW_,d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Reject_,d.Remark_,");
        detailQuery.add("d.CompensateNum_,d.RealityPartCode_,p1.Desc_ as PDesc_,p1.Spec_ as PSpec_,d.QCNo_,d.Cause_,");
        detailQuery.add("d.Balance_,d.Worker_");
        detailQuery.add("from %s d", "t_proday_detail");
        detailQuery.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        detailQuery.add("left join %s p1 on d.CorpNo_=p1.CorpNo_ and d.RealityPartCode_=p1.Code_", "PartInfo");
        detailQuery.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        detailQuery.add("order by d.PartCode_,d.BoxNo_");
        detailQuery.open();
        while (detailQuery.fetch()) {
            detailQuery.setValue("RealityPartCode_Name_", detailQuery.getString("PDesc_"));
            // The display name is the description alone, or "description,spec" when a spec exists.
            if (!Utils.isEmpty(detailQuery.getString("PSpec_"))){
                detailQuery.setValue("RealityPartCode_Name_", detailQuery.getString("PDesc_") + "," + detailQuery.getString("PSpec_"));
            }
            if(detailQuery.current().hasValue("Reject_")){
                //在dataset中添加reject_name_字段
                ProdayDetailEntity.RejectEnum reject = detailQuery.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class);
                // The catch-all value gets no Reject_name_. Only specific reject states are given
                // a label.
                if(reject != ProdayDetailEntity.RejectEnum.全部)
                    detailQuery.setValue("Reject_name_", reject.name());
            }
        }
        return detailQuery.setState(1).disableStorage();
    }

    /**
     * 批号查询
     */
    public DataSet selectProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String lotNo = headIn.getString("LotNo_");
        DataValidateException.stopRun(Lang.as("批号不允许为空！"), Utils.isEmpty(lotNo));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.TBNo_,h.Status_ from %s d", "t_proday_detail");
        ds.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "ProDayH");
        ds.add("where d.CorpNo_='%s' and d.LotNo_='%s'", handle.getCorpNo(), escapeSql(lotNo));
        ds.openReadonly();
        DataValidateException.stopRun(Lang.as("批号不存在！"), ds.eof());
        // A lot number is accepted only if its report is neither effective (1) nor voided (-1).
        // Only the first matching row is checked.
        DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已生效！"), ds.getString("TBNo_")), ds.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已作废！"), ds.getString("TBNo_")), ds.getInt("Status_") == -1);
        return ds.setState(1);
    }

    /**
     * Backslashes and single quotes are doubled so values stay inside the quoted SQL literals
     * built here. Null becomes an empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public interface Plugin_TAppODToTB_copyProdayDetail extends Plugin {
        void copyProdayDetail_attachProdayDetail(IHandle handle, MysqlQuery orProdayDetail);
    }

    // 保存分箱数据维护明细
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException  , WorkingException{
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));

            DataRow dataRow = new DataRow();
            if (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) {
                EntityOne<Trana2h> entity = EntityOne.open(handle, Trana2h.class, new String[]{tbNo})
                        .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                dataRow = entity.dataSet().current();
            } else {
                EntityOne<Prodayh> entity = EntityOne.open(handle, Prodayh.class, new String[]{tbNo})
                        .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                dataRow = entity.dataSet().current();
            }

            if (!(tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name()))) {
                DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已生效！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已作废！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已生效！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已作废！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == -1);
            }

            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                String realityPartCode = dataIn.getString("RealityPartCode_");
                String realityPartCodeName = dataIn.getString("RealityPartCode_Name_");

                EntityOne<ProdayDetailEntity> entityOne = EntityOne
                        .open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid))
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("分箱数据维护明细不存在！无法修改！")));
                var prodayDetailEntity = entityOne.get();

                DataValidateException.stopRun(Lang.as("【补偿数量】只能是数值类型"), !Utils.isEmpty(dataIn.getString("CompensateNum_")) && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));

                String enDesc = dataIn.getString("EnDesc_");
                DataValidateException.stopRun(String.format(Lang.as("批号 %s 的实际产品与当前产品一致，无法保存！"), prodayDetailEntity.getLotNo_()), realityPartCode.equals(prodayDetailEntity.getPartCode_()));

                if (!Utils.isEmpty(realityPartCode)) {
                    EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, new String[]{realityPartCode})
                            .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("实际产品 %s 不存在"), realityPartCodeName)));
                    if (Utils.isEmpty(prodayDetailEntity.getRealityPartCode_()) || !prodayDetailEntity.getRealityPartCode_().equals(realityPartCode)) {
                        enDesc = entityPart.get().getEnDesc_();
                    }
                }
                String enDesc1 = enDesc;
                entityOne.update(item -> {
                    item.setRC_(dataIn.getString("RC_"));
                    item.setFK_(dataIn.getString("FK_"));
                    item.setFAW_(dataIn.getString("FAW_"));
                    item.setJTS_(dataIn.getString("JTS_").trim());
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setGrossWeight_(dataIn.getDouble("GrossWeight_"));
                    item.setNetWeight_(dataIn.getDouble("NetWeight_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setCompensateNum_(dataIn.getDouble("CompensateNum_"));
                    item.setEnDesc_(enDesc1);

                    if (Utils.isEmpty(realityPartCodeName)) {
                        item.setRealityPartCode_("");
                    } else {
                        item.setRealityPartCode_(realityPartCode);
                    }

                    if (dataIn.current().hasValue("QCNo_")) {
                        item.setQCNo_(dataIn.getString("QCNo_"));
                    }
                    if (dataIn.current().hasValue("Cause_")) {
                        item.setCause_(dataIn.getString("Cause_"));
                    }
                    if (dataIn.current().hasValue("Balance_")) {
                        item.setBalance_(dataIn.getDouble("Balance_"));
                    }
                    if (dataIn.current().hasValue("Worker_")) {
                        item.setWorker_(dataIn.getString("Worker_"));
                    }
                    if (dataIn.current().hasValue("LotNo_")) {
                        item.setLotNo_(dataIn.getString("LotNo_"));
                    }
                });
            }
            updateProdayB(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    private void updateProdayB(IHandle handle, String tbNo) throws WorkingException, DataValidateException {
        // 统计每个工单的 num_ 数量
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();

        // 同步表身
        String table1 = (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) ? "TranA2B" : "ProDayB";
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", table1);
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        cdsTmp.open();

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        if (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) {
            cdsTranH.add("select * from %s", "TranA2H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTranH.open();
        }

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        double toriAmount = 0;
        double tboxAmount = 0;
        while (cdsTmp.fetch()) {
            if (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("PurNo_"), cdsTmp.getString("PurIt_"))) {
                    cdsTmp.edit();
                    cdsTmp.setValue("Num_", ds.getDouble("Num_"));
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));
                    if (cdsTmp.getDouble("SpareNum_") > 0) {
                        cdsTmp.setValue("SpareNum_", ds.getDouble("Num_"));
                        cdsTmp.setValue("OriAmount_", 0);
                        cdsTmp.setValue("BoxOriAmount_", 0);
                    } else {
                        cdsTmp.setValue("SpareNum_", 0);

                        if (isOrderMenu) {
                            cdsTmp.setValue("OriAmount_", currencyRate.formatAmount(handle, cdsTranH.getString("Currency_"), cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("Num_")));
                            cdsTmp.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, cdsTranH.getString("Currency_"), cdsTmp.getDouble("BoxOriUP_") * cdsTmp.getDouble("Num1_")));
                        } else {
                            cdsTmp.setValue("OriAmount_", Utils.roundTo(cdsTmp.getDouble("Num_") * cdsTmp.getDouble("OriUP_"), -4));
                            cdsTmp.setValue("BoxOriAmount_", Utils.roundTo(cdsTmp.getDouble("Num1_") * cdsTmp.getDouble("BoxOriUP_"), -4));
                        }
                    }
                    cdsTmp.post();

                    toriAmount += cdsTmp.getDouble("OriAmount_");
                    tboxAmount += cdsTmp.getDouble("BoxOriAmount_");
                }
            } else {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"))) {
                    double num = cdsTmp.getDouble("SrcapNum_") + ds.getDouble("Num_");
                    if (tbNo.startsWith(TBType.OP.name()) && cdsTmp.getDouble("Num_") != num) {
                        existOPToBA(tbNo);
                    }
                    cdsTmp.edit();
                    cdsTmp.setValue("OutNum_", ds.getDouble("Num_"));
                    cdsTmp.setValue("Num_", num);
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));
                    cdsTmp.setValue("Amount_", cdsTmp.getDouble("OriUP_") * ds.getDouble("Num_"));
                    cdsTmp.post();
                }
            }
        }

        // 更新金额
        if (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) {
            cdsTranH.edit();
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(handle, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                        toriAmount * cdsTranH.getDouble("ExRate_")));
            }

            cdsTranH.setValue("BoxAmount_", tboxAmount);
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            cdsTranH.setValue("Tax_", tax);
            cdsTranH.post();
        }
    }

    // 复制一条分箱明细记录, UID_ 为记录号
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        List<Plugin_TAppODToTB_copyProdayDetail> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppODToTB_copyProdayDetail.class);

        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));

            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), escapeSql(uid));
            query.open();
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), query.eof());

            String tbNo = query.getString("TBNo_"); // 单号
            String remark = "";
            String manageNo = "";
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery max = new MysqlQuery(handle);
            if (tbNo.startsWith(TBType.OP.name())) {
                dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                dsH.openReadonly();

                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException(Lang.as("报工单已生效，不允许复制，请重新进入此页面！"));
                }

                if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
                    DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, new String[]{dsH.getString("DeptCode_")})
                            .orElseThrow(() -> new DataValidateException(Lang.as("部门代码不存在！")));
                    remark = entity.getRemark_();  // 部门说明, 取 ~ 之前的部分
                    int index = remark.indexOf("~");
                    if (index != -1) {
                        remark = remark.substring(0, index);
                    }
                }

                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), remark);
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();

            } else {
                dsH.add("select ManageNo_,Status_ from %s", "TranA2H");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                dsH.openReadonly();

                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException(Lang.as("进货单已生效，不允许复制，请重新进入此页面！"));
                }
                if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                    manageNo = dsH.getString("ManageNo_");
                } else {
                    manageNo = new Datetime().format("yyMMdd");
                }

                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%'", handle.getCorpNo(), new FastDate());
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();
            }

            // 打开明细表
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTmp.add("order by BoxNo_");
            cdsTmp.open();

            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "000";
            String date = new Datetime().format("yyMMdd");

            cdsTmp.append();
            cdsTmp.copyRecord(query.current());
            String newBoxNo = no + lastNo;
            String lotNo = "";

            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
            if (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) {
                lotNo = manageNo + cdsTmp.getString("BoxNo_");
            } else {
                lotNo = remark + date + cdsTmp.getString("BoxNo_");
            }
            cdsTmp.setValue("LotNo_", lotNo);

            pluginsList.forEach(item -> {
                item.copyProdayDetail_attachProdayDetail(this, cdsTmp);
            });

            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.post();

            //汇总
            this.updateProdayB(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }
	
	/**
	 * 删除工产单的明细记录 ，且须在单据生效前才可进行删除
	 * @param handle
	 * @param headIn
	 * @return
	 * @throws DataValidateException
	 * @throws WorkingException 
	 */
	public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
		try (Transaction tx = new Transaction(handle)) {
			String uid = headIn.getString("UID_");
			DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));
			
			MysqlQuery query = new MysqlQuery(handle);
			query.add("select * from %s", "t_proday_detail");
			query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), escapeSql(uid));
			query.open();
			DataValidateException.stopRun(Lang.as("记录不存在，无法删除"), query.eof());
			String tbNo = query.getString("TBNo_");
			String table1 = (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) ? "TranA2H" : "ProDayH";
			
			MysqlQuery mq = new MysqlQuery(handle);
			mq.add("select Status_ from %s", table1);
			mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
			mq.openReadonly();
			
			if (!(tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name()))) {
				DataValidateException.stopRun(String.format(Lang.as("报工单 %s 不存在！"), tbNo), mq.eof());
				DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已生效！,不允许删除数据"), tbNo), mq.getInt("Status_") == 1);
				DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已作废！,不允许删除数据"), tbNo), mq.getInt("Status_") == -1);
			} else {
				DataValidateException.stopRun(String.format(Lang.as("进货单 %s 不存在！"), tbNo), mq.eof());
				DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已生效！,不允许删除数据"), tbNo), mq.getInt("Status_") == 1);
				DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已作废！,不允许删除数据"), tbNo), mq.getInt("Status_") == -1);
			}
			
			query.delete();
			this.updateProdayB(handle, tbNo);

			tx.commit();
			
			return new DataSet().setState(1);
		}
	}
	
	public DataSet transferOrder(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
		String tbNo = headIn.getString("TBNo_");
		if (Utils.isEmpty(tbNo)) {
			throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
		}
		var query = new MysqlQuery(this);
		query.add("select d.PartCode_,d.LotNo_,d.Num_,d.Reject_,p.Desc_,p.Spec_,p.Unit_");
		query.add("from %s d", "t_proday_detail");
		query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
		query.add("where d.CorpNo_='%s' and d.TBNo_='%s' and d.Reject_<>1", handle.getCorpNo(), escapeSql(tbNo));
		query.add("order by d.Reject_,d.PartCode_");
		query.openReadonly();
		return query.setState(1);
	}
	
	/**
	 * 获取工产单明细的打印数据
	 * @param handle
	 * @param headIn
	 * @return
	 * @throws DataValidateException
	 * @throws TBNoNotFindException
	 * @throws PartNotFindException
	 * @throws CusNotFindException
	 */
	public DataSet getProdayDetailData(IHandle handle, DataRow headIn)
			throws DataValidateException, TBNoNotFindException, PartNotFindException, CusNotFindException {
		String uid = headIn.getString("UID_");
		DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));

		var query = new MysqlQuery(handle);
		query.add("select d.TBNo_,d.PartCode_,d.OrdNo_,d.OrdIt_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.Worker_,d.FAW_,");
		query.add("d.JTS_,d.GrossWeight_,d.NetWeight_,d.EnDesc_,d.Remark_,d.RealityPartCode_,d.CompensateNum_");
		query.add("from %s d", "t_proday_detail");
		query.add("where d.CorpNo_='%s' and d.UID_='%s'", handle.getCorpNo(), escapeSql(uid));
		query.open();
		DataValidateException.stopRun(Lang.as("记录不存在，无法获取打印数据"), query.eof());
		var dataOut = new DataSet();
		
		String tbNo = query.getString("TBNo_");
		String table = (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) ? "TranA2H" : (tbNo.startsWith(TBType.AO.name()) ? "TranC2H" : "ProDayH");
		var dsH = new MysqlQuery(handle);
		dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", table, getCorpNo(), tbNo);
		dsH.openReadonly();
		if (dsH.eof()) {
			throw new TBNoNotFindException(tbNo);
		}

		MysqlQuery dsB = null;
		var isOp = tbNo.startsWith(TBType.OP.name());
		if (isOp) {
			dsB = new MysqlQuery(handle);
			dsB.add("select WPNo_,StaffCodes_,MachineHead_ from %s", "ProDayB");
			dsB.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo,
					query.getString("PartCode_"));
			dsB.openReadonly();
			DataValidateException.stopRun(Lang.as("记录不存在，无法获取打印数据"), dsB.eof());
			
			var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
			String deptName = deptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
			dataOut.head().setValue("DeptName_", deptName);
		}
		dataOut.head().setValue("TBNo_", tbNo);
		dataOut.head().setValue("TBDate_", dsH.getFastDate("TBDate_"));

		String partCode = query.getString("PartCode_");
		if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {// 有可能有替代料号
			partCode = query.getString("RealityPartCode_");
		}
		String partCode1 = partCode;
		var entity =
				EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
						   .orElseThrow(() -> new PartNotFindException(partCode1));
		
		// 明细数据
		dataOut.append();
		dataOut.copyRecord(query.current(), "LotNo_", "Num_", "RC_", "FK_", "FAW_", "JTS_", "Worker_", "GrossWeight_",
				"NetWeight_", "Remark_", "EnDesc_", "CompensateNum_");
		dataOut.setValue("PartCode_", partCode);
		dataOut.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
		dataOut.setValue("EnSpec_", entity.getEnSpec_());
		// 备注是来自品号中的备注
		dataOut.setValue("PRemark", entity.getRemark_());
		dataOut.setValue("OldBarcode_", entity.getOldBarcode_());

		String ordNo = query.getString("OrdNo_");
		// 采购的OrdNo_是採購單號
		String table1 = (tbNo.startsWith(TBType.AB.name()) || tbNo.startsWith(TBType.AA.name())) ? "PurH" : "OrdH";
		if (!tbNo.startsWith(TBType.AO.name())) {
			MysqlQuery dsOrdH = new MysqlQuery(handle);
			dsOrdH.add("select ManageNo_");
			if (table1.equals("OrdH")) {
				dsOrdH.add(",CusCode_");
			}
			dsOrdH.add("from %s where CorpNo_='%s' and TBNo_='%s'", table1, this.getCorpNo(), ordNo);
			dsOrdH.openReadonly();
			dataOut.setValue("ManageNo_", dsOrdH.eof() ? "" : dsOrdH.getString("ManageNo_"));
			if (table1.equals("OrdH")) {
				String cusCode = dsOrdH.getString("CusCode_");
				var cusEntity =
						EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
								   .orElseThrow(() -> new CusNotFindException(cusCode));
				dataOut.setValue("CusType_", cusEntity.getCusType_());
			}
		}
		
		var myConfig = SpringBean.get(MyConfig.class);
		String host = myConfig.external();
		dataOut.setValue("QrCode", String.format("%s/%s/lotNoInfo?lotNo=%s", host, handle.getCorpNo(), query.getString("LotNo_")));
		if (dsB != null) {
			dataOut.setValue("WPNo_", dsB.getString("WPNo_"));
			
			BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
			
			if (dsB.current().hasValue("StaffCodes_")) {
				String staffCodes = dsB.getString("StaffCodes_");
				String[] arr = staffCodes.split(",");
				StringBuffer staffCodeName = new StringBuffer();
				for (String staffCode : arr) {
					String staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staffCode);
					staffCodeName.append(staffName).append(",");
				}
				// 删除最后一个“,”
				dataOut.setValue("StaffName_", staffCodeName.deleteCharAt(staffCodeName.length() - 1).toString());
			}else {
				// 塞个空
				dataOut.setValue("StaffName_", "");
			}
			
			String machineHead = dsB.getString("MachineHead_");
			dataOut.setValue("MachineHeadName_", findhrBatch.getOrDefault(PhrEntity::getName_, machineHead));
		}
		return dataOut.setState(1);
	}

	/*
	 * 拖移二维码時，檢查批號是否存在
	 */
	public DataSet lotNoInfo(IHandle handle, DataRow headIn) throws DataValidateException {
		String lotNo = headIn.getString("LotNo_");
		DataValidateException.stopRun(Lang.as("批号不允许为空！"), Utils.isEmpty(lotNo));

		var query = new MysqlQuery(handle);
		query.add("select p.Code_ as PartCode_,d.LotNo_,d.Num_,d.FK_,p.Unit_,p.WarrantyDay_,");
		query.add("d.JTS_,p.Desc_,p.Spec_,d.Remark_,h.TBDate_,d.TBNo_,");
		query.add("d.Worker_,p.Brand_,p.OldBarcode_,p.Code_ as PartCode_,");
		query.add("p.Class1_,p.Class2_,p.Class3_");
		query.add("from %s d", "t_proday_detail");
		query.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "ProDayH");
		query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and", "PartInfo");
		query.add("if(d.RealityPartCode_ is null or d.RealityPartCode_='',d.PartCode_,d.RealityPartCode_)=p.Code_");
		query.add("where d.CorpNo_='%s' and d.LotNo_='%s'", handle.getCorpNo(), escapeSql(lotNo));

		query.openReadonly();
		DataValidateException.stopRun(Lang.as("批号不存在！"), query.eof());

		return query.setState(1);
	}

	/**
	 * 商品批号查询处修改等级
	 * @param handle
	 * @param dataIn
	 * @return
	 * @throws DataValidateException
	 */
	public DataSet updateReject(IHandle handle, DataSet dataIn) throws DataValidateException {
		int reject = dataIn.head().getInt("Reject_");
		String cause = dataIn.head().getString("Cause_");
		boolean choose = dataIn.head().getBoolean("choose");
		while (dataIn.fetch()) {
			String uid = dataIn.getString("UID_");
			String lotNo = dataIn.getString("LotNo_");
			String partCode = dataIn.getString("PartCode_");
			
			if (choose) {
				DataValidateException.stopRun(Lang.as("批号不允许为空！"), Utils.isEmpty(lotNo));
				DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
			}else {
				DataValidateException.stopRun(Lang.as("记录号不允许为空！"), Utils.isEmpty(uid));
			}

			var query = new MysqlQuery(handle);
			query.add("select * from %s", "t_proday_detail");

			if (choose) {
				query.add("where CorpNo_='%s' and LotNo_='%s' and PartCode_='%s'", handle.getCorpNo(), escapeSql(lotNo), escapeSql(partCode));
			}else {
				query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), escapeSql(uid));
			}
			query.open();
			DataValidateException.stopRun(Lang.as("记录不存在,无法修改！"), query.eof());
			
			while (query.fetch()) {
				int oldReject = query.getInt("Reject_");
				if (oldReject != reject) {
					query.edit();
					if (reject > oldReject && (reject == 2 || reject == 3)) {
						DataValidateException.stopRun(Lang.as("异常原因不允许为空！"), Utils.isEmpty(cause));
						query.setValue("Cause_", cause);
					}
					query.setValue("Reject_", reject);
					query.post();
					
					if (choose) {
						Map<Integer, String> rejectName = new HashMap<>();
						rejectName.put(1, Lang.as("合格"));
						rejectName.put(2, Lang.as("让步接收"));
						rejectName.put(3, Lang.as("不合格"));
						rejectName.put(4, Lang.as("废品"));
						
						String tempStr = String.format(Lang.as("%s 在商品批号查询页面变更了批号 %s 料号 %s 的等级，从 %s 变更为 %s"), 
								this.getSession().getUserName(), 
								lotNo, 
								partCode, 
								rejectName.get(oldReject),
								rejectName.get(reject));
						HistoryLevel.Year1.append(this, tempStr);
					}
				}
			}

		}
		return new DataSet().setState(1);
	}
	
	/**
	 * 将报工单的状态恢复为未生效
	 * @return
	 * @throws TBNoNotFindException
	 * @throws DataValidateException
	 * @throws WorkingException
	 */
	public boolean updateFlowH_B() throws TBNoNotFindException, DataValidateException, WorkingException {
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		if (Utils.isEmpty(tbNo)) {
			throw new DataValidateException(Lang.as("单号不允许为空"));
		}

		WorkflowConfig.updateFlowH_B(this, tbNo);

		var dsH = new MysqlQuery(this);
		dsH.add("select * from %s", "ProDayH");
		dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
		dsH.open();
		if (dsH.eof()) {
			throw new TBNoNotFindException(tbNo);
		}
		int status = dsH.getInt("Status_");
		if (status == 1) {
			throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
		}
		dsH.edit();
		dsH.setValue("Status_", 0);
		dsH.setValue("UpdateUser_", this.getUserCode());
		dsH.setValue("UpdateDate_", new Datetime());
		dsH.post();
		return true;
	}

    
    /**
     * Adds lot LotNo_ to draft order TBNo_. It copies an existing detail row of that lot into this
     * order, then either adds its Num_ to the body line with the same part, order and item, or
     * appends a new body line. Every check runs before any post, and commit is reached only when
     * all of them pass.
     */
    public boolean appendLotNoDetail(IHandle handle, DataSet dataSet) throws DataException {
        try(Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataSet.head();
            String tbNo = headIn.getString("TBNo_");
            String lotNo = headIn.getString("LotNo_");

            DataValidateException.stopRun(Lang.as("\u62a5\u5de5\u5355\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("\u6279\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01"), Utils.isEmpty(lotNo));

            // 先找到要操作的头档资料，判断单据编号是否存在
            Optional<Prodayh> cdsTranH = EntityQuery.findOne(handle, Prodayh.class, tbNo);
            DataValidateException.stopRun(Lang.as("\u62a5\u5de5\u5355\u53f7\u4e0d\u5b58\u5728\uff01"), cdsTranH.isEmpty());
            Prodayh prodayh = cdsTranH.get();

            // 再判断当前单据的状态是否为草稿，只有草稿的状态才可以进行编辑操作
            if (prodayh.getStatus_() != 0) {
                throw new DataValidateException(
                    String.format(Lang.as("\u5f53\u524d\u9886\u6599\u5355 %s \u4e0d\u662f\u8349\u7a3f\u72b6\u6001\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01"), tbNo));
            }
            // 批号已在其他报工单进行最终制程报工时不允许再次报工
            MysqlQuery proDay = new MysqlQuery(handle);
            // Looks for other orders of this corp that hold the same lot with WorkType_ 2. Status_
            // > -1 covers drafts and effective orders, and the neq leaves the current order out.
            proDay.add("select pd.TBNo_,ph.WorkType_ from %s pd", "t_proday_detail");
            proDay.add("inner join %s ph on pd.CorpNo_=ph.CorpNo_ and pd.TBNo_=ph.TBNo_",
                    "ProDayH");
            proDay.addWhere().eq("pd.CorpNo_", handle.getCorpNo()).eq("pd.LotNo_", lotNo)
                    .eq("ph.WorkType_", 2).gt("ph.Status_", -1).neq("pd.TBNo_", tbNo).build();
            proDay.openReadonly();

            if (proDay.size() > 0) {
                DataValidateException.stopRun(
                    String.format(
                            Lang.as("\u6279\u53f7:%s ,\u5df2\u5728\u62a5\u5de5\u5355\uff1a%s \u8fdb\u884c\u6700\u7ec8\u5236\u7a0b\u62a5\u5de5\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u884c\u62a5\u5de5\uff01"),
                            lotNo, proDay.getString("TBNo_")),
                    true);
            }

            EntityMany<Prodayb> cdsTranB = EntityMany.open(handle, Prodayb.class, tbNo);
            // Keys are part-order-item, e.g. "P01-SO9-3"; a null OrdIt_ becomes "null".
            // When two body lines share a key, the first one is kept.
            Map<String, Prodayb> prodaybData = cdsTranB.stream()
                .collect(Collectors.toMap(item -> String.join("-", item.getPartCode_(), item.getOrdNo_(),
                        "" + item.getOrdIt_()), item -> item, (first, second) -> first));

            // 先查找一下此批号是否已经添加过
            EntityMany<ProdayDetailEntity> prodayDetailMany =
                    EntityMany.open(handle, ProdayDetailEntity.class, where -> {
                        where.eq("TBNo_", tbNo).eq("LotNo_", lotNo);
                    });
            // Every row here already has this lot, so the map is non-empty exactly when the lot is
            // on this order.
            Map<String, ProdayDetailEntity> prodayDetailData =
                    prodayDetailMany.map(ProdayDetailEntity::getLotNo_);

            Set<ProdayDetailEntity> oldProdayDetailSet = EntityQuery.findMany(handle,
                    ProdayDetailEntity.class, where -> {where.eq("LotNo_", lotNo);});
            if (oldProdayDetailSet.isEmpty()) {
                throw new DataQueryException(Lang.as("\u8be5\u6279\u53f7\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u624b\u52a8\u6dfb\u52a0"));
            }
            // The first row found for the lot is the template. Its TBNo_ names the order that
            // holds the source body line searched for below.
            ProdayDetailEntity oldProdayDetail = oldProdayDetailSet.stream().findFirst().get();
            String partCode = oldProdayDetail.getPartCode_();
            String ordNo = oldProdayDetail.getOrdNo_();
            Integer ordIt = oldProdayDetail.getOrdIt_();
            String oldTBNo = oldProdayDetail.getTBNo_();
            Prodayb prodayb = null;
            // 获得需要匹配的条件参数
            String key = String.join("-", partCode, ordNo, "" + ordIt);
            // The source body line must still exist on the template's order; its values seed a new
            // line when this order has no matching key.
            Set<Prodayb> oldProdaybSet = EntityQuery.findMany(handle, Prodayb.class, where -> {
                where.eq("TBNo_", oldTBNo).eq("PartCode_", partCode).eq("OrdNo_", ordNo)
                        .eq("OrdIt_", ordIt);
            });
            if (oldProdaybSet.isEmpty()) {
                throw new DataQueryException(Lang.as("\u8be5\u6279\u53f7\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u624b\u52a8\u6dfb\u52a0"));
            }
            Prodayb oldProdayb = oldProdaybSet.stream().findFirst().get();
            boolean isAppend = false;
            // Stays 0 unless a detail row is appended; only then is it added to the body
            // quantities.
            double num = 0;

            // 已扫描过该批号则不允许重复，否则复制原批号明细追加一条
            ProdayDetailEntity prodayDetail = null;
            if (prodayDetailData.containsKey(lotNo)) {
                throw new DataQueryException(Lang.as("\u5df2\u626b\u63cf\u8be5\u6279\u53f7\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u626b\u63cf"));
            } else {
                // 明细新增继续添加一行数据即可
                prodayDetail = oldProdayDetail;
                // UID_ is cleared and TBNo_ repointed so the copy goes onto this order as a new
                // detail row, as the comment above intends.
                prodayDetail.setUID_(null);
                prodayDetail.setTBNo_(tbNo);
                num = prodayDetail.getNum_();
                isAppend = true;
                prodayDetailMany.post(prodayDetail);
            }

            // 然后数据中是否有符合条件部品添加过，如果有则累加数量
            if (prodaybData.containsKey(key)) {
                prodayb = prodaybData.get(key);
                if (isAppend) {
                    // 累加报工数量
                    prodayb.setOutNum_(prodayb.getOutNum_() + num);
                    prodayb.setNum_(prodayb.getNum_() + num);
                    prodayb.setNum1_(prodayb.getNum1_() + num);
                    // Amount_ is recomputed from the accumulated OutNum_, e.g. OutNum_ 10 + 5 = 15
                    // at OriUP_ 2 gives 30.
                    prodayb.setAmount_(prodayb.getOutNum_() * prodayb.getOriUP_());
                }
            } else {
                // 没有则追加一条
                prodayb = oldProdayb;
                prodayb.setUID_(null);
                prodayb.setFinal_(false);
                prodayb.setTBNo_(tbNo);
                // 新增行的序号
                prodayb.setIt_(cdsTranB.size() + 1);
                // 新增行的数量
                prodayb.setOutNum_(num);
                prodayb.setNum_(num);
                prodayb.setNum1_(num);
                // The process code comes from the request head first, then from the user's
                // BAOPDefaultProcCode option. A failed call or a blank value stops the append.
                if (headIn.hasValue("ProcCode_")) {
                    prodayb.setProcCode_(headIn.getString("ProcCode_"));
                } else {
                    DataSet ds = CspServer.target(ApiUserOption.class).getOptionValue(handle,
                            DataRow.of("UserCode_", handle.getUserCode(), "Code_",
                                    BAOPDefaultProcCode.class.getSimpleName()));
                    if (ds.isFail()) {
                        throw new WorkingException(ds.message());
                    }

                    if (ds.eof() || Utils.isEmpty(ds.getString("Value_"))) {
                        throw new DataQueryException(Lang.as("\u4e2a\u4eba\u559c\u597d\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u5236\u7a0b\uff0c\u4e0d\u5141\u8bb8\u6dfb\u52a0"));
                    } else {
                        prodayb.setProcCode_(ds.getString("Value_"));
                    }
                }
            }
            cdsTranB.post(prodayb);
            tx.commit();
        }
        return true;
    }

    /**
     * 根据UID修改分箱明细数量，并更新单身
     * 
     * @param dataIn 抬头+明细
     * @return
     * @throws DataException
     * @throws WorkingException
     */
    public boolean saveLotNoNum(IHandle handle, DataSet dataIn)
            throws DataException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            // 校验单号
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));
            DataRow dataRow = new DataRow();

            // An AB prefix selects the purchase receipt header. Any other number is treated as a
            // production report header.
            if (tbNo.startsWith(TBType.AB.name())) {
                // 进货单校验
                EntityOne<Trana2h> entity = EntityOne.open(handle, Trana2h.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo));
                dataRow = entity.dataSet().current();
            } else {
                // 报工单校验
                EntityOne<Prodayh> entity = EntityOne.open(handle, Prodayh.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo));
                dataRow = entity.dataSet().current();
            }
            // Only Status_ 1 and -1 are rejected, so any other status may be edited.
            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format(Lang.as("\u62a5\u5de5\u5355 %s \u5df2\u751f\u6548\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("\u62a5\u5de5\u5355 %s \u5df2\u4f5c\u5e9f\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u5df2\u751f\u6548\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u5df2\u4f5c\u5e9f\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == -1);
            }
            // Each body row is located only by UID_ and must exist. CompensateNum_ is checked to
            // be numeric when present, but only Num_ is written.
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                // 校验单号对应uid是否存在
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle,
                        ProdayDetailEntity.class, where -> where.eq("UID_", uid)).isEmptyThrow(
                                () -> new DataQueryException(Lang.as("\u5206\u7bb1\u6570\u636e\u7ef4\u62a4\u660e\u7ec6\u4e0d\u5b58\u5728\uff01\u65e0\u6cd5\u4fee\u6539\uff01")));
                DataValidateException.stopRun(Lang.as("\u3010\u8865\u507f\u6570\u91cf\u3011\u53ea\u80fd\u662f\u6570\u503c\u7c7b\u578b"),
                        !Utils.isEmpty(dataIn.getString("CompensateNum_"))
                                && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));
                // 修改数量字段
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                });
            }
            // Runs once, after all detail quantities are saved, so the body reflects every row of
            // the request.
            updateProdayB(handle, tbNo);
            tx.commit();
            return true;
        }
    }


    /**
     * It_ is read as a string and passed with TBNo_ as the key of the body line.
     */
    @DataValidates(
                {@DataValidate(value = "TBNo_", name = "\u5355\u636e\u7f16\u53f7"), @DataValidate(value = "It_", name = "\u5355\u5e8f")})
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        Optional<Prodayb> optional = EntityQuery.findOne(handle, Prodayb.class, tbNo, it);
        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s-%s"), tbNo, it);
        }

        DataSet dataOut = new DataSet();
        Prodayb prodayb = optional.get();
        dataOut.head().loadFromEntity(prodayb);
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        // Fills StaffCodesName_ from the same batch cache that is used for MachineHeadName_.
        setStaffCodeName(dataOut.head(), phrList);

        String machineHead = prodayb.getMachineHead_();
        dataOut.head().setValue("MachineHeadName_",
                phrList.getOrDefault(PhrEntity::getName_, machineHead));
        return dataOut.setOk();
    }

    /**
     * Turns the comma list StaffCodes_ into names, e.g. "A1,A2" becomes "name(A1),name(A2)", with
     * no trailing comma. An empty list gives "". String.split drops trailing empty parts, so "A1,"
     * is treated as "A1".
     */
    private void setStaffCodeName(DataRow dataRow, BatchCache<PhrEntity> phrList) {
        String staffCode = dataRow.getString("StaffCodes_");

        if (!Utils.isEmpty(staffCode)) {
            String[] staffCodes = staffCode.split(",");

            StringBuffer staffCodeName = new StringBuffer();

            for (int i = 0; i < staffCodes.length - 1; i++) {
                staffCodeName
                        .append(phrList.getOrDefault(PhrEntity::getName_, staffCodes[i]))
                        .append(",");
            }

            staffCodeName.append(phrList.getOrDefault(PhrEntity::getName_,
                    staffCodes[staffCodes.length - 1]));

            dataRow.setValue("StaffCodesName_", staffCodeName.toString());
        } else {
            dataRow.setValue("StaffCodesName_", "");
        }

    }

    @DataValidates(
                {@DataValidate(value = "TBNo_", name = "\u5355\u636e\u7f16\u53f7"), @DataValidate(value = "It_", name = "\u5355\u5e8f")})
    public boolean modifyWorker(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        // Overwrites both fields with the request values, blanks included.
        EntityOne.open(handle, Prodayb.class, tbNo, it).isEmptyThrow(() -> new DataQueryException(
                Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo, it)).update(item -> {
                    item.setMachineHead_(headIn.getString("MachineHead_"));
                    item.setStaffCodes_(headIn.getString("StaffCodes_"));
                });

        return true;
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppODToTB.class);
    }

}
