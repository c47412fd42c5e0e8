package com.sytenix.make.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.TradeServices;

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

    private static String escapeText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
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

}
