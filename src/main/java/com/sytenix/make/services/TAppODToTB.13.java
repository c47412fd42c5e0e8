package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.stock.services.MakeInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    @Autowired
    private UserList userList;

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
}
