package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import com.sytenix.stock.services.TranBA_batchCreate;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.make.form.CorpConfig;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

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
            ds.setValue("MatAmount_", getMatAmount(ds.getString("OrdNo_"),
                    ds.getInt("OrdIt_")));
            ds.setValue("LabAmount_", getLabAmount(ds.getString("OrdNo_"),
                    ds.getInt("OrdIt_")));
            ds.setValue("MakeAmount_", getMakeAmount(ds.getString("OrdNo_"),
                    ds.getInt("OrdIt_")));
            // CostAmount_ must be set after the three parts and before ProfitAmount_, which reads
            // it. Example: 60 + 30 + 10 = 100.
            ds.setValue("CostAmount_", ds.getDouble("MatAmount_")
                    + ds.getDouble("LabAmount_") + ds.getDouble("MakeAmount_"));
            ds.setValue("CostUP_",
                    getCostUP(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
            ds.setValue("StdAmount_", getStdAmount(ds.getString("OrdNo_"),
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
                // characters. deptCode is reassigned, so this row's getOutNum and every later row
                // use the 8-character code.
                deptCode = deptCode.substring(0, 8);
                procUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, makeNum, defUP);
            }
            query.setValue("ProcUP_", procUP);
            query.setValue("Num", opNum.getOPNum(this, ordNo, ordIt, procCode));

            // 已报工数量，根据部门+制程去查询
            query.setValue("OutNum_", getOutNum(deptCode, ordNo, ordIt, procCode));
            // 指定完工筛选时，已完工或已全部报工的记录不显示
            if (headIn.hasValue("MKFinish_") && (makeNum <= query.getDouble("Num")
                    || query.getDouble("OutNum_") >= query.getDouble("InNum_"))) {
                query.delete();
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

    /**
     * Makes a value usable inside a single-quoted SQL literal by doubling backslashes and single
     * quotes, so O'Neil becomes O''Neil. Null becomes an empty string.
     */
    private static String escapeText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
