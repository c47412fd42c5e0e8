/*
 * Lists production work for one reporting department and one process, and turns picked order lines
 * into a new report document. search starts from final daily production reports taken by the
 * department, while searchAllOrder starts from open order lines sent to production. Both join the
 * final BOM process price for the requested process, then walk dataOut to fill the unit price
 * (getProcDeputeUP, with a fallback to the parent department), MakeInfo's quantity and the output
 * already reported (getOutNum), and drop finished rows on request. appendToOP builds one body row
 * per order line and a head of type OP, hands them to the local TAppODToTB.Append service and
 * returns the new document number. The private query helpers clear and reuse a MysqlQuery passed
 * in by the caller, so its content must be read before the next helper call.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.stock.services.MakeInfo;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.ManufactureServices;

/**
 * Prototype scope makes the container build a new instance on each lookup, so dataIn and dataOut
 * are not shared between calls.
 */
@Description("生产任务查询")
@Component
@Scope("prototype")
public class SvrDeptNeedProduce extends CustomService {

    /**
     * Needs DeptCode_ and ProcCode_ in the input head; every other head field only narrows the
     * query when it has a value.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");
        // Only an empty string stops the run here. Codes starting with S skip the length rule, and
        // all other codes need eight characters because the price fallback below cuts the first
        // eight.
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));
        if (!deptCode.startsWith("S")) {
            DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"), deptCode.length() < 8);
        }

        DataValidateException.stopRun(Lang.as("制程不允许为空！"), "".equals(procCode));

        builder.byField("h.CorpNo_", this.getCorpNo());
        // The range is applied only when TBDate_From is given; TBDate_To is then read as it
        // stands.
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Rows come from reports whose taking department is the requested department, not from
        // reports it issued.
        builder.byField("h.TakeDept_", headIn.getString("DeptCode_"));
        builder.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_")) {
            builder.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            builder.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // One search text is matched against part code, description, spec and both the order
            // head remark and the line remark.
            builder.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("Class1_")) {
            builder.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_")) {
            builder.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            builder.byField("pi.Class3_", headIn.getString("Class3_"));
        }


        if (headIn.hasValue("PartType_")) {
            builder.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        }

        if (headIn.hasValue("Remark_")) {
            builder.byLink(new String[]{"pi.Remark_"}, headIn.getString("Remark_"));
        }

        // The requested process code is written in as a constant column, so every row carries it
        // whatever process the daily line was reported under. InNum_ sums the reported output of
        // the grouped daily lines.
        builder.add("select '%s' as ProcCode_,b.PartCode_,b.OrdNo_,b.OrdIt_,ob.Desc_,ob.Spec_,ob.Unit_,ob.Rate1_,", new Object[]{sqlText(procCode)});
        builder.add("oh.ManageNo_,oh.TBDate_,bp.Name_ as ProcName_,sum(b.OutNum_) as InNum_,ob.MakeNum_,s.ProcUP_,ob.Remark_,");
        builder.add("pi.PartType_,pi.Remark_ as PRemark from %s h", new Object[]{"ProDayH"});
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"ProDayB"});
        // Only order lines whose MKFinish_ is 0 survive this join.
        builder.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_ and ob.MKFinish_=0", new Object[]{"OrdB"});
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", new Object[]{"PartInfo"});
        builder.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", new Object[]{"OrdH"});
        // Subquery s gives, per part, the process price from final BOM rows of type MBOM or of
        // blank type. It is a left join, so rows without such a price stay in the result with an
        // empty ProcUP_.
        builder.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", new Object[]{"BOMB"});
        builder.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_", new Object[]{"BOML2"});
        builder.add("where bb.CorpNo_='%s' and bb.Final_=1", new Object[]{this.getCorpNo()});
        builder.add("and l2.Final_=1 and (l2.BomType_='' or l2.BomType_='%s'))s", new Object[]{"MBOM"});
        builder.add("on s.CorpNo_='%s' and ob.CorpNo_=s.CorpNo_ and ob.PartCode_=s.PartCode_ and s.ProcCode_='%s'", new Object[]{this.getCorpNo(), sqlText(procCode)});
        // bp supplies the process name shown as ProcName_.
        builder.add("left join %s bp on bp.CorpNo_='%s' and s.CorpNo_=bp.CorpNo_ and s.ProcCode_=bp.Code_", new Object[]{"BOMProcess", this.getCorpNo()});
        // The group by clause is passed through setOrderText, so there is one row per order
        // number, order line and process of the daily lines.
        builder.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");
        builder.open();
        this.dataOut().appendDataSet(builder.dataSet());
        MakeInfo mi = new MakeInfo(this);
        // Two separate queries are kept: ds for price lookups and dsOut for output sums. Both are
        // reused for every row.
        MysqlQuery dsOut = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);

        double oriUP;
        while (this.dataOut().fetch()) {
            // The BOM price ProcUP_ is the default, so a department price replaces it only when
            // one is found.
            oriUP = this.getProcDeputeUP(ds, deptCode, this.dataOut().getString("ProcCode_"), this.dataOut().getString("PartCode_"), this.dataOut().getDouble("MakeNum_"), this.dataOut().getDouble("ProcUP_"));
            // no price for the department itself: fall back to its 8-character parent department
            if (oriUP == 0.0D && !deptCode.startsWith("S")) {
                // For a ten-character code such as A001020305 the parent is A0010203; an
                // eight-character code just queries itself a second time.
                String parentDept = deptCode.substring(0, 8);
                oriUP = this.getProcDeputeUP(ds, parentDept, this.dataOut().getString("ProcCode_"), this.dataOut().getString("PartCode_"), this.dataOut().getDouble("MakeNum_"), this.dataOut().getDouble("ProcUP_"));
            }

            this.dataOut().setValue("OriUP_", oriUP);
            // Num takes MakeInfo's figure for this order line and the requested process, not the
            // row's own process.
            this.dataOut().setValue("Num", mi.getOPEffectNum(this.dataOut().getString("OrdNo_"), this.dataOut().getInt("OrdIt_"), procCode));
            // OutNum_ is the output the requesting department has already reported for this order
            // line and process.
            this.dataOut().setValue("OutNum_", this.getOutNum(dsOut, this.dataOut().getString("OrdNo_"), this.dataOut().getInt("OrdIt_"), procCode, headIn.getString("DeptCode_")));
            // With MKFinish_ given, a row is dropped when its make quantity is met or its output
            // is used up. For example, MakeNum_ 100 with Num 100 is dropped, and so is MakeNum_
            // 100, Num 40, OutNum_ 60 with InNum_ 50.
            if (headIn.hasValue("MKFinish_") && (this.dataOut().getDouble("MakeNum_") <= this.dataOut().getDouble("Num") || this.dataOut().getDouble("OutNum_") >= this.dataOut().getDouble("InNum_"))) {
                this.dataOut().delete();
            }
        }

        // Failures leave through the thrown exceptions, so true is the only value returned.
        return true;
    }

    /**
     * Same input, validation and row filling as search, but rows are open order lines marked for
     * production instead of summed daily reports.
     */
    public boolean searchAllOrder() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));
        if (!deptCode.startsWith("S")) {
            DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"), deptCode.length() < 8);
        }

        DataValidateException.stopRun(Lang.as("制程不允许为空！"), "".equals(procCode));
        builder.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        // The order's department may equal the full code or its first eight characters. Math.min
        // keeps substring valid for short S codes; for S01 both sides become S01.
        builder.byParam(String.format("h.DeptCode_=\'%s\' or h.DeptCode_=\'%s\'", sqlText(deptCode), sqlText(deptCode.substring(0, Math.min(8, deptCode.length())))));
        builder.byField("h.Final_", true);
        // Only lines not yet finished and flagged for production are listed.
        builder.byField("b.MKFinish_", 0);
        builder.byField("b.ToMK_", 1);
        if (headIn.hasValue("OrdNo_")) {
            builder.byField("b.TBNo_", headIn.getString("OrdNo_"));
        }

        if (headIn.hasValue("It_")) {
            builder.byField("b.It_", headIn.getInt("It_"));
        }

        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("Class1_")) {
            builder.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_")) {
            builder.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            builder.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("PartType_")) {
            builder.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        }

        if (headIn.hasValue("Remark_")) {
            builder.byLink(new String[]{"pi.Remark_"}, headIn.getString("Remark_"));
        }

        // Here ProcCode_ comes from the BOM subquery, not from a constant.
        builder.add("select h.TBDate_,h.TBNo_ as OrdNo_,h.TB_,b.It_ as OrdIt_,b.PartCode_,pi.PartType_,pi.Remark_ as PRemark,");
        builder.add("b.Desc_,b.Spec_,b.Unit_,pi.BoxNum_ as Rate1_,b.Remark_,s.ProcCode_,s.ProcUP_,b.MakeNum_,h.ManageNo_");
        builder.add("from %s h", new Object[]{"OrdH"});
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"OrdB"});
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", new Object[]{"PartInfo"});
        // This is an inner join, so order lines whose part has no final BOM price row for the
        // requested process are left out, unlike the left join in search.
        builder.add("inner join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", new Object[]{"BOMB"});
        builder.add("left join %s l2 on l2.CorpNo_=\'%s\' and bb.CorpNo_=l2.CorpNo_ and", new Object[]{"BOML2", this.getCorpNo()});
        builder.add("bb.TBNo_=l2.TBNo_ where bb.CorpNo_=\'%s\' and bb.Final_=1", new Object[]{this.getCorpNo()});
        builder.add("and l2.Final_=1 and (l2.BomType_=\'\' or l2.BomType_=\'%s\'))s", new Object[]{"MBOM"});
        builder.add("on s.CorpNo_=\'%s\' and b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_ and s.ProcCode_=\'%s\'", new Object[]{this.getCorpNo(), sqlText(procCode)});
        builder.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        builder.openReadonly();
        this.dataOut().appendDataSet(builder.dataSet());
        MakeInfo mi = new MakeInfo(this);
        // Process names are looked up by code through a batch cache instead of by a join.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        MysqlQuery dsOut = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);

        double oriUP;
        while (this.dataOut().fetch()) {
            oriUP = this.getProcDeputeUP(ds, deptCode, this.dataOut().getString("ProcCode_"), this.dataOut().getString("PartCode_"), this.dataOut().getDouble("MakeNum_"), this.dataOut().getDouble("ProcUP_"));
            if (oriUP == 0.0D && !deptCode.startsWith("S")) {
                String parentDept = deptCode.substring(0, 8);
                oriUP = this.getProcDeputeUP(ds, parentDept, this.dataOut().getString("ProcCode_"), this.dataOut().getString("PartCode_"), this.dataOut().getDouble("MakeNum_"), this.dataOut().getDouble("ProcUP_"));
            }

            this.dataOut().setValue("OriUP_", oriUP);
            String procCode2 = this.dataOut().getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode2);
            this.dataOut().setValue("ProcName_", procName);
            // InNum_ is set to the order's make quantity, so the finish filter compares reported
            // output with what was ordered for production.
            this.dataOut().setValue("InNum_", this.dataOut().getDouble("MakeNum_"));
            this.dataOut().setValue("Num", mi.getOPEffectNum(this.dataOut().getString("OrdNo_"), this.dataOut().getInt("OrdIt_"), procCode));
            this.dataOut().setValue("OutNum_", this.getOutNum(dsOut, this.dataOut().getString("OrdNo_"), this.dataOut().getInt("OrdIt_"), procCode, headIn.getString("DeptCode_")));
            if (headIn.hasValue("MKFinish_") && (this.dataOut().getDouble("MakeNum_") <= this.dataOut().getDouble("Num") || this.dataOut().getDouble("OutNum_") >= this.dataOut().getDouble("InNum_"))) {
                this.dataOut().delete();
            }
        }

        return true;
    }

    /**
     * Builds one body row per distinct order line in dataIn. It fills the head from the input head
     * fields and appends the document through the TAppODToTB service, whose new TBNo_ is returned
     * in the output head.
     */
    public boolean appendToOP() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String deptCode = headIn.getString("DeptCode_");
        String takeDept = headIn.getString("TakeDept_");
        String workType = headIn.getString("WorkType_");
        String whCode = headIn.getString("WHCode_");
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));
        // TakeDept_ may be empty only when WorkType_ is 2.
        DataValidateException.stopRun(Lang.as("非最终制程，转出部门不允许为空！"), !"2".equals(workType) && "".equals(takeDept));
        DataValidateException.stopRun(Lang.as("仓别不允许为空！"), "".equals(whCode));
        DataSet data = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        // The bean is fetched once and used for every field lookup in the loop.
        ProcDayWithOrder procDay = (ProcDayWithOrder) Application.getBean(ProcDayWithOrder.class);

        while (dataIn.fetch()) {
            String ordNo = dataIn.getString("OrdNo_");
            int ordIt = dataIn.getInt("OrdIt_");
            String procCode = dataIn.getString("ProcCode_");
            // For these two corporations an order line needs a WorkPlan row first. Otherwise the
            // whole call stops before anything is appended.
            if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                ds.clear();
                ds.setMaximum(1);
                ds.add("select * from %s", new Object[]{"WorkPlan"});
                ds.add("where CorpNo_=\'%s\' and OrdNo_=\'%s\' and OrdIt_=%s", new Object[]{this.getCorpNo(), sqlText(ordNo), ordIt});
                ds.openReadonly();
                if (ds.eof()) {
                    throw new WorkingException(String.format(Lang.as("订单 %s，序 %s 还未派工，不允许生成报工单！"), ordNo, ordIt));
                }
            }

            // ds now holds the order line. getProcDeputeUP further down clears and reloads ds, so
            // its fields must be read before that call, as the arguments are.
            ds.clear();
            ds.add("select * from %s", new Object[]{"OrdB"});
            ds.add("where CorpNo_=\'%s\' and TBNo_=\'%s\' and It_=%s", new Object[]{this.getCorpNo(), sqlText(ordNo), ordIt});
            ds.openReadonly();
            // Rows are merged by order number and line. The first input row wins, and a later
            // duplicate's ProcCode_ is ignored.
            if (!data.locate("OrdNo_;OrdIt_", new Object[]{ordNo, ordIt})) {
                data.append();
                data.setValue("CorpNo_", this.getCorpNo());
                // It_ is the input record number, so skipped duplicates leave gaps in the
                // numbering.
                data.setValue("It_", dataIn.recNo());
                data.setValue("OrdNo_", ordNo);
                data.setValue("OrdIt_", ordIt);
                data.setValue("ProcCode_", procCode);
                data.setValue("PartCode_", ds.getString("PartCode_"));
                // A zero rate is replaced by 1 so the Num1_ division below never divides by zero.
                // For example, Num_ 120 with Rate1_ 12 gives Num1_ 10.
                if (ds.getDouble("Rate1_") == 0.0D) {
                    data.setValue("Rate1_", 1);
                } else {
                    data.setValue("Rate1_", ds.getDouble("Rate1_"));
                }

                data.setValue("OutNum_", 0);
                data.setValue("SrcapNum_", 0);
                data.setValue("Num_", 0);
                // Only these two corporations start with the order's make quantity; for all others
                // Num_, Num1_ and Amount_ start at 0.
                if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                    data.setValue("OutNum_", ds.getDouble("MakeNum_"));
                    data.setValue("Num_", ds.getDouble("MakeNum_"));
                }

                data.setValue("Num1_", data.getDouble("Num_") / data.getDouble("Rate1_"));
                data.setValue("Final_", false);
                // The default is 0, so a line with no department price gets OriUP_ 0. Num_ 50 at
                // price 2.5 gives Amount_ 125.
                double makeUP = this.getProcDeputeUP(ds, deptCode, procCode, ds.getString("PartCode_"), ds.getDouble("MakeNum_"), 0.0D);
                data.setValue("OriUP_", makeUP);
                data.setValue("Amount_", data.getDouble("Num_") * data.getDouble("OriUP_"));
                if ("174003".equals(this.getCorpNo()) || "204006".equals(this.getCorpNo())) {
                    data.setValue("Num2_", procDay.getField(this, procCode, ordNo, ordIt, "Num2_"));
                    data.setValue("Technician_", procDay.getField(this, procCode, ordNo, ordIt, "Technician_"));
                    // The machine number is looked up with an empty process code, unlike the other
                    // fields.
                    data.setValue("MachineNo_", procDay.getField(this, "", ordNo, ordIt, "MachineNo_"));
                }

                data.setValue("WatchStaff_", procDay.getField(this, procCode, ordNo, ordIt, "WatchStaff_"));
            }
        }

        // The head of the body DataSet carries the document header that the Append service
        // receives.
        DataRow record = data.head();
        record.setValue("TB_", TBType.OP.name());
        record.setValue("CorpNo_", this.getCorpNo());
        record.setValue("TBDate_", (new Datetime()).getDate());
        record.setValue("Status_", 0);
        record.setValue("Final_", false);
        record.setValue("PlanNum_", 0);
        record.setValue("WorkNum_", 0);
        record.setValue("PrintTimes_", 0);
        record.setValue("WorkTime_", 0);
        record.setValue("TAmount_", 0);
        record.setValue("WorkType_", workType);
        record.setValue("WHCode_", whCode);
        record.setValue("DeptCode_", deptCode);
        record.setValue("TakeDept_", takeDept);
        // A failing service result is turned into a WorkingException that carries the service's
        // message.
        ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(this, data);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }

        String tbNo = svr.dataOut().head().getString("TBNo_");
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Sums the output that one department reported for one order line and process, counting only
     * report heads with Status_ above -1.
     */
    private double getOutNum(MysqlQuery ds, String ordNo, int ordIt, String procCode, String deptCode) {
        ds.clear();
        ds.add("select sum(b.OutNum_) as OutNum_ from %s b", new Object[]{"ProDayB"});
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"ProDayH"});
        ds.add("where b.CorpNo_=\'%s\' and b.OrdNo_=\'%s\' and b.OrdIt_=\'%s\' and b.ProcCode_=\'%s\'", new Object[]{this.getCorpNo(), sqlText(ordNo), ordIt, sqlText(procCode)});
        ds.add("and h.DeptCode_=\'%s\' and h.Status_>-1", new Object[]{sqlText(deptCode)});
        ds.openReadonly();
        return ds.getDouble("OutNum_");
    }

    /**
     * Resolves a unit price in order. An empty process returns def. For corporation 164003, the
     * newest final report price of the part, process and department wins. Otherwise the newest
     * final delegation price for that department, process and part is used, and def is returned
     * when nothing matches.
     */
    private double getProcDeputeUP(MysqlQuery ds, String deptCode, String procCode, String partCode, double num, double def) {
        double result = def;
        if ("".equals(procCode)) {
            return result;
        } else {
            if ("164003".equals(this.getCorpNo())) {
                // latest final report price of this part and process in the department
                ds.clear();
                ds.setMaximum(1);
                ds.add("select b.OriUP_ from %s b", new Object[]{"ProDayB"});
                ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"ProDayH"});
                ds.add("where b.CorpNo_=\'%s\' and b.PartCode_=\'%s\' and b.ProcCode_=\'%s\'", new Object[]{this.getCorpNo(), sqlText(partCode), sqlText(procCode)});
                ds.add("and b.Final_=1 and h.DeptCode_=\'%s\'", new Object[]{sqlText(deptCode)});
                ds.add("order by h.TBDate_ desc");
                ds.openReadonly();
                if (!ds.eof()) {
                    return ds.getDouble("OriUP_");
                }
            }

            ds.clear();
            ds.add("select OriUP_ from %s h", new Object[]{"ProcDeputeH"});
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"ProcDeputeB"});
            ds.add("where h.CorpNo_=\'%s\' and h.DeptCode_=\'%s\' and h.ProcCode_=\'%s\'", new Object[]{this.getCorpNo(), sqlText(deptCode), sqlText(procCode)});
            ds.add("and b.PartCode_=\'%s\' and h.Final_=\'%s\'", new Object[]{sqlText(partCode), true});
            // With quantity grading on and a positive quantity, only price bands that contain it
            // qualify. For example, num 500 matches a band from 100 to 1000.
            if (num > 0.0D && SupplyQuotationGrade.isOn(this)) {
                ds.add("and %f between MinNum_ and MaxNum_", new Object[]{num});
            }

            // The newest document date wins, and the update time breaks ties.
            ds.add("order by h.TBDate_ desc,h.UpdateDate_ desc");
            ds.openReadonly();
            if (!ds.eof()) {
                result = ds.getDouble("OriUP_");
            }

            return result;
        }
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal, as A'1
     * becomes A''1. Null passes through unchanged.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
