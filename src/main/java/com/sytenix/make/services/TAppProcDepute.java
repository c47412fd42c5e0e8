/*
 * Serves processing-quotation documents (ProcDeputeH header with ProcDeputeB lines, document type
 * CE) and a set of reports over the production-day tables ProDayH/ProDayB. Each public boolean
 * method reads its filters from the head of dataIn, builds SQL scoped to the current corp number,
 * appends the rows to dataOut and then fills display names from BatchCache lookups. Quotations are
 * written by Save, which append and modify reach after a permission check, and they change state
 * through update_status, which runs UpdateStatus0, 1 or 3 inside one transaction. Confirmed
 * quotations supply prices to getProcDeputeUP, which updateOriUP uses to reprice ProDayB lines,
 * and to existOldTB, which checkTBNo uses to flag parts already quoted on other documents.
 * Search_ProduceStaff, Search_produceStaffDetail and getReportData take an explicit handle and
 * header row and return a DataSet instead of writing to dataOut.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * Prototype scope gives each lookup of this bean its own instance, so the dataIn and dataOut of
 * one call are not shared with another call.
 */
@Component
@Scope("prototype")
public class TAppProcDepute extends CustomService {
    /**
     * Turns user codes into display names for the AppName, UpdateName, AppName_ and PrintName_
     * output fields.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the corp short name that getReportData prints in CorpName_.
     */
    @Autowired
    private OurInfoList ourInfoList;

    // 委托加工成本统计
    public boolean Search_LineCost() throws DataValidateException {
        // Totals OutNum_ and Amount_ of confirmed production-day lines for one required process
        // code, with one row per department. The inner join to dept drops any line whose
        // department code has no dept row.
        DataRow headIn1 = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("制程代码不允许为空"), !headIn1.hasValue("ProcCode_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (this.dataIn().head().hasValue("TBDate_From")) {
            // The range is applied only when a start date is given, and the end date is read from
            // TBDate_To in the same step.
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        f.byField("b.ProcCode_", headIn1.getString("ProcCode_"));
        if (this.dataIn().head().hasValue("DeptCode_")) {
            // The department filter uses byLink on a single column instead of an exact match, so a
            // partial code can select several departments.
            f.byLink(new String[]{"h.DeptCode_"}, headIn1.getString("DeptCode_"));
        }
        // Only confirmed (Final_) headers are counted, and every report below applies the same
        // filter.
        f.byField("h.Final_", true);
        f.add("select h.DeptCode_,dt1.Name_ as DeptName_,sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_");
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s dt1 on dt1.CorpNo_=h.CorpNo_ and dt1.Code_=h.DeptCode_", "dept");
        // The GROUP BY goes in through setOrderText because BuildQuery appends that text after the
        // WHERE clause it generates.
        f.setOrderText("group by h.DeptCode_,dt1.Name_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Totals output and amount per technician across confirmed production-day lines. MaxRecord_
     * caps the grouped rows, and rows with a null or empty technician are left out by the raw
     * condition below.
     */
    public boolean Search_Technician() {// 委托加工技术员工时表
        DataRow headIn1 = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn1.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        if (headIn1.hasValue("Technician_")) {
            f.byField("b.Technician_", headIn1.getString("Technician_"));
        }
        if (headIn1.hasValue("MaxRecord_")) {
            f.setMaximum(headIn1.getInt("MaxRecord_"));
        }
        f.byParam("ifnull(b.Technician_,'')<>''");
        f.byField("h.Final_", true);
        f.add("select sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_,b.Technician_ ");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.setOrderText("group by b.Technician_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // A single BatchCache serves every row of the loop, so codes that repeat are looked up
        // through one shared cache and not through one query per row.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            // The technician code is looked up in the department cache, and getOrDefault supplies
            // the value when no department entry matches.
            final String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("Technician_"));
            dataOut.setValue("TechnicianName_", techDeptName);
        }
        return true;
    }

    // 运费及其他费用补录-技术员工时统计表(明细)
    public boolean Search_TechnicianDetail() throws DataValidateException {
        // Lists the individual confirmed production-day lines of one technician, who must be
        // given. Part and process details come from inner joins, so a line whose part or process
        // record is missing does not appear.
        DataRow headIn1 = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("技术员代码不允许为空"), !headIn1.hasValue("Technician_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn1.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        f.byField("b.Technician_", headIn1.getString("Technician_"));
        if (headIn1.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn1.getString("DeptCode_"));
        }
        if (headIn1.hasValue("MaxRecord_")) {
            f.setMaximum(headIn1.getInt("MaxRecord_"));
        }
        f.byField("h.Final_", true);
        f.add(
                "select b.ProcCode_,h.DeptCode_,h.TBDate_,h.TBNo_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,bp.Name_ as ProcName_,");
        f.add("b.OutNum_ as Num_,b.OriUP_,b.Amount_,b.OrdNo_,b.OrdIt_,b.Num2_,b.Kilograms_,b.WatchStaff_,b.Technician_,b.MachineNo_");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on ", "BOMProcess");
        f.add("bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ ");
        // Ordering by date, document and then order line keeps the lines of one production-day
        // document together.
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.OrdNo_,b.OrdIt_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        // For each row, the department, watch-staff and technician codes are all resolved through
        // the same department cache and written to their own name columns.
        while (dataOut.fetch()) {
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
            final String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
            final String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("Technician_"));
            this.dataOut().setValue("TechnicianName_", techDeptName);
        }
        return true;
    }

    /**
     * Same aggregation as Search_Technician, grouped by the operator code WatchStaff_, with empty
     * operator codes left out.
     */
    public boolean Search_WatchStaff() {// 委托加工作业员工时表
        DataRow headIn1 = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn1.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        if (headIn1.hasValue("WatchStaff_")) {
            f.byField("b.WatchStaff_", headIn1.getString("WatchStaff_"));
        }
        if (headIn1.hasValue("MaxRecord_")) {
            f.setMaximum(headIn1.getInt("MaxRecord_"));
        }
        f.byParam("ifnull(b.WatchStaff_,'')<>''");
        f.byField("h.Final_", true);
        f.add("select sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_,b.WatchStaff_ ");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.setOrderText("group by b.WatchStaff_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            // The operator code is resolved through the department cache, in the same way the
            // technician code is.
            final String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("WatchStaff_"));
            dataOut.setValue("WatchStaffName_", watchDeptName);
        }
        return true;
    }

    // 运费及其他费用补录-作业员工时统计表(明细)
    public boolean Search_WatchStaffDetail() throws DataValidateException {
        // Detail list for one required operator. It matches Search_TechnicianDetail except that
        // the line number It_ is also selected.
        DataRow headIn1 = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("作业员代码不允许为空"), !headIn1.hasValue("WatchStaff_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn1.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        f.byField("b.WatchStaff_", headIn1.getString("WatchStaff_"));
        if (headIn1.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn1.getString("DeptCode_"));
        }
        if (headIn1.hasValue("MaxRecord_")) {
            f.setMaximum(headIn1.getInt("MaxRecord_"));
        }
        f.byField("h.Final_", true);
        f.add("select b.ProcCode_,h.DeptCode_,h.TBDate_,h.TBNo_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,bp.Name_ as ProcName_,");
        f.add("b.OutNum_ as Num_,b.OriUP_,b.Amount_,b.OrdNo_,b.OrdIt_,b.Num2_,b.Kilograms_,b.WatchStaff_,b.Technician_,b.MachineNo_");
        f.add("from %s h inner join %s b on ", "ProDayH", "ProDayB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on ", "BOMProcess");
        f.add("bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ ");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.OrdNo_,b.OrdIt_");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
            final String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
            final String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("Technician_"));
            this.dataOut().setValue("TechnicianName_", techDeptName);
        }
        return true;
    }

    // 委托加工费用补录统计表(明细)
    public boolean Search_LineCostDetail() throws DataValidateException {
        // Lists confirmed production-day lines for one required process code together with the
        // order's ManageNo_. The inner joins to OrdB and OrdH keep only lines that point at an
        // existing order line, while BOMProcess is left-joined, so ProcName_ can be empty.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("制程代码不允许为空"), !headIn.hasValue("ProcCode_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.add("select b.ProcCode_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,b.It_,b.OverDays_,b.Remark_,");
        f.add("h.TBDate_,h.TBNo_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,b.Technician_,b.Num1_,");
        f.add("b.OutNum_ as Num_,b.OriUP_,b.OrdNo_,b.OrdIt_,b.Num2_,b.Kilograms_,b.WatchStaff_,b.MachineNo_,");
        f.add("oh.ManageNo_,b.Amount_");
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and oh.TBNo_=ob.TBNo_", "OrdH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,b.OrdNo_,b.OrdIt_");
        // The query is opened read-only because the rows are only copied to dataOut and enriched
        // there.
        f.openReadonly();
        // 遍历计算OverAmount_
        final MysqlQuery ds = new MysqlQuery(this);
        final DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
            final String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("TakeDept_"));
            this.dataOut().setValue("TakeDeptName_", takeDeptName);
            final String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
            final String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    this.dataOut().getString("Technician_"));
            this.dataOut().setValue("TechnicianName_", techDeptName);
            // OverAmount is Amount_ × OverDays_ × 0.03, formatted to at most two decimals; for
            // example, 200 × 5 × 0.03 gives 30.
            dataOut.setValue("OverAmount", Utils.formatFloat("#.##",
                    dataOut.getDouble("Amount_") * dataOut.getInt("OverDays_") * 0.03));
            // The row's Remark_ may hold a work-plan number, and setWPData turns it into WKNum_
            // and WKDate_ on the current row.
            this.setWPData(dataOut, ds, dataOut.getString("Remark_"));
        }
        return true;
    }

    /**
     * 设置工包信息
     */
    private void setWPData(DataSet dataOut, MysqlQuery ds, String remark) {
        // Only a remark that starts with "WK" is used as a work-plan number. Any other remark, or
        // an empty one, writes 0 and an empty date, so both columns are always set.
        if (Utils.isEmpty(remark) || !remark.startsWith("WK")) {
            dataOut.setValue("WKNum_", 0);
            dataOut.setValue("WKDate_", "");
            return;
        }
        // The shared query is cleared first, because it still holds the SQL and rows of the
        // previous call.
        ds.clear();
        ds.add("select TBDate_,Num_ from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", remark).build();
        ds.openReadonly();
        // If no WorkPlan row matches the remark, both fields fall back to the same 0 and empty
        // values as the non-WK case.
        dataOut.setValue("WKNum_", ds.eof() ? 0 : ds.getDouble("Num_"));
        dataOut.setValue("WKDate_", ds.eof() ? "" : ds.getFastDate("TBDate_"));
    }

    /**
     * Totals confirmed production output and amount per department and process. Departments are
     * rolled up to the dept row whose code equals the first 8 characters of the header's
     * department code, so a 10-character code such as 0101020305 is counted under 01010203.
     */
    public boolean Search_ProcCost() {// 委托加工制程统计表
        DataRow headIn1 = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn1.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        if (headIn1.hasValue("DeptCode_")) {
            f.byLink(new String[]{"h.DeptCode_"}, headIn1.getString("DeptCode_"));
        }
        if (headIn1.hasValue("ProcCode_")) {
            f.byField("b.ProcCode_", headIn1.getString("ProcCode_"));
        }
        if (headIn1.hasValue("MaxRecord_")) {
            f.setMaximum(headIn1.getInt("MaxRecord_"));
        }
        f.byField("h.Final_", true);
        f.add(
                "select dt.Code_ as DeptCode_,b.ProcCode_, dt.Name_ as DeptName_,bp.Name_ as ProcName_,");
        f.add("sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_");
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s dt on dt.CorpNo_=h.CorpNo_ and dt.Code_=left(h.DeptCode_,8)",
                "dept");
        // The process table is left-joined, so a process code without a BOMProcess row still gets
        // totals with an empty ProcName_.
        f.add("left join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        f.setOrderText("group by dt.Code_,b.ProcCode_,dt.Name_,bp.Name_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Lists quotation headers that match the given filters, with the process name and the
     * department name.
     */
    public boolean Search_ProcDepute() {
        DataRow headIn1 = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        if (headIn1.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn1.getString("DeptCode_"));
        }
        if (headIn1.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn1.getString("TBNo_"));
        }
        if (headIn1.hasValue("Status_")) {
            // A status of -1, 0 or 1 is matched exactly. Any value of -2 or below instead selects
            // every header whose status is above -1, which means all headers except voided ones.
            if (headIn1.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn1.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn1.hasValue("Proc_")) {
            // Proc_ is matched through byLink against both the process name and the process code.
            f.byLink(new String[]{"bom.Name_", "h.ProcCode_"}, headIn1.getString("Proc_"));
        }
        // 筛选数据
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn1.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn1.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn1.getFastDate("TBDate_From"), headIn1.getFastDate("TBDate_To"));
        }
        if (headIn1.hasValue("MaxRecord_")) {
            f.setMaximum(headIn1.getInt("MaxRecord_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.DeptCode_,h.ProcCode_,bom.Name_ as ProcName_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.UpdateUser_,h.UpdateDate_,");
        f.add("h.AppUser_,h.AppDate_ from %s h ", "ProcDeputeH");
        f.add("left join %s bom on h.ProcCode_=bom.Code_ and h.CorpNo_=bom.CorpNo_", "BOMProcess");
        MysqlQuery cdsTmp = f.open();
        final DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        return true;
    }

    /**
     * Loads one quotation for display: the header goes to the dataOut head and the lines to the
     * dataOut body. It throws TBNoNotFindException when the number does not exist, because
     * AllowEof is passed as false.
     */
    public boolean download() throws TBNoNotFindException, SupNotFindException, DataQueryException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = this.dataIn().head().getString("TBNo_");
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
        this.dataOut().head().copyValues(cdsTranH.current());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptCode = cdsTranH.getString("DeptCode_");
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
        this.dataOut().head().setValue("DeptName_", deptName);
        // For an outsourcing department, the supplier record shares its key with the department
        // code, and its tax type and rate are added to the head. A missing supplier raises
        // SupNotFindException.
        if (this.isDepute(deptCode)) {
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                    .orElseThrow(() -> new SupNotFindException(deptCode));
            this.dataOut().head().setValue("TaxType_", supInfo.getTaxType_());
            this.dataOut().head().setValue("TaxRate_", supInfo.getTaxRate_());
            this.dataOut().head().setValue("Depute_", true);
        }
        String appUser = cdsTranH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        // FlowCapacity is a display text built as "start-end：capacity"; for example, FlowStart_
        // 100, FlowEnd_ 500 and FlowCapacity_ 2.5 give "100-500：2.5".
        while (cdsTranB.fetch()) {
            cdsTranB.setValue("FlowCapacity",
                    String.format("%s-%s：%s", cdsTranB.getLong("FlowStart_"), cdsTranB.getLong("FlowEnd_"),
                            cdsTranB.getDouble("FlowCapacity_")));
        }
        this.dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Reads the department's Depute_ flag. An unknown department code raises DataQueryException
     * and is never treated as false.
     */
    private boolean isDepute(String deptCode) throws DataQueryException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "dept");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", deptCode).build();
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataQueryException(String.format(Lang.as("部门代码 %s 不存在！"), deptCode));
        }
        return cdsTmp.getBoolean("Depute_");
    }

    /**
     * Opens the header (with the process name joined in) and the lines (with part description,
     * spec and unit joined in) for display. AllowEof decides whether a missing header raises
     * TBNoNotFindException or leaves cdsTranH empty. The lines are opened either way, and an inner
     * join drops any line whose part code has no PartInfo row.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add(
                "select psh.CorpNo_,psh.TB_,psh.TBNo_,psh.TBDate_,psh.DeptCode_,psh.ManageNo_,psh.Remark_,psh.Final_,"
                        + "psh.UpdateUser_,psh.UpdateDate_,psh.ProcCode_,psh.AppUser_,psh.AppDate_,psh.Status_,bom.Name_ as "
                        + "ProcName_ from %s psh left join %s bom on psh.ProcCode_=bom.Code_ and psh.CorpNo_=bom.CorpNo_",
                "ProcDeputeH", "BOMProcess");
        cdsTranH.addWhere().eq("psh.CorpNo_", this.getCorpNo()).eq("psh.TBNo_", ATBNo).build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select pi.Desc_,pi.Spec_,pi.Unit_,psb.CorpNo_,psb.TBNo_,psb.It_,psb.MinNum_,psb.MaxNum_,"
                + "psb.TaxUP_,psb.FlowCapacity_,psb.FlowStart_,psb.FlowEnd_,psb.QualityA_,psb.QualityB_,psb.QualityC_,"
                + "psb.PartCode_,psb.OriUP_,psb.Remark_,psb.Final_ from %s psb inner join %s pi on psb.CorpNo_=pi.CorpNo_"
                + " and psb.PartCode_=pi.Code_",
                "ProcDeputeB", "PartInfo");
        cdsTranB.addWhere().eq("psb.CorpNo_", this.getCorpNo()).eq("psb.TBNo_", ATBNo).build();
        cdsTranB.open();
    }

    /**
     * Opens the raw header and line rows with select * so they can be edited and posted back.
     * Save, UpdateStatus0, UpdateStatus1 and UpdateStatus3 use this version, not the joined one.
     */
    private void OpenTranDetail_1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "ProcDeputeH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "ProcDeputeB");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranB.open();
    }

    /**
     * Creating a quotation needs insert permission on make.stdcost.other. When the check fails,
     * fail returns its result and Save is not called.
     */
    public boolean append() throws TBNoNotFindException, DataException {
        if (!SecurityPolice.check(this, "make.stdcost.other", "insert")) {
            return this.fail(Lang.as("权限不足，您没有加工报价单新增权限"));
        }
        return this.Save();
    }

    /**
     * Changing a quotation needs update permission on the same key. The save path is the same as
     * for append, because Save decides between insert and edit by whether the document number
     * exists.
     */
    public boolean modify() throws TBNoNotFindException, DataException {
        if (!SecurityPolice.check(this, "make.stdcost.other", "update")) {
            return this.fail(Lang.as("权限不足，您没有加工报价单修改权限"));
        }
        return this.Save();
    }

    /**
     * Saves one quotation header and its lines in a single transaction, then returns the stored
     * document in the same form that download produces. commit is reached only when no exception
     * is thrown, so every rejection below leaves the transaction uncommitted.
     */
    public boolean Save() throws TBNoNotFindException, DataValidateException, DataQueryException {// 保存单据
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            DataRow headIn = this.dataIn().head();
            // The input is checked first, so a request that marks the header as Final_ is refused
            // before any database read.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            // 检查部門信息
            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_")).orElseThrow(
                    () -> new DataQueryException(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！")));
            String TBNo = headIn.getString("TBNo_");
            // An empty number means a new document, and BuildTBNo issues the next number for type
            // CE.
            if ("".equals(TBNo)) {
                TBNo = BuildTBNo.CreateOfTB(this, TBType.CE);
            }
            // AllowEof is true because a freshly issued number has no rows yet, and an empty
            // header is what leads to the append branch.
            this.OpenTranDetail_1(cdsTranH, cdsTranB, TBNo, true);
            if (cdsTranH.eof()) {
                // Creator and creation time are written only when the header row is created, so
                // later saves keep them.
                cdsTranH.append();
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                // The stored row is checked as well, because the stored Final_ flag can differ
                // from the flag sent in the request.
                if (cdsTranH.getBoolean("Final_")) {
                    throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
                }
                cdsTranH.edit();
            }
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            // Only these header fields are taken from the request. CorpNo_, TB_, TBNo_ and the
            // update stamp are always set by the server.
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "ManageNo_", "DeptCode_", "ProcCode_", "Remark_",
                    "Status_", "Final_"});
            cdsTranH.setValue("TB_", TBType.CE.name());
            cdsTranH.setValue("TBNo_", TBNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 表身数据
            if (this.dataIn().size() >= 1000) {
                throw new DataQueryException(Lang.as("单身记录超过1000笔，不允许保存，请您分多张单据保存！"));
            }
            final DataSet dataIn = this.dataIn();
            // Stored lines whose It_ no longer appears in the request are deleted. The cursor
            // moves only when a line is kept, because delete already leaves the cursor on the
            // following row.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }
            dataIn.first();
            while (dataIn.fetch()) {
                // Lines are matched on It_: an existing line is edited in place and a new one is
                // appended. A request that repeats an It_ therefore overwrites the same stored
                // line.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", TBNo);
                }
                cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "OriUP_", "Remark_", "Final_"});
                cdsTranB.setValue("TaxUP_", dataIn.getDouble("TaxUP_"));
                // The optional numeric fields are written only when the request carries them, so a
                // partial line keeps its stored values for missing fields.
                if (dataIn.current().hasValue("MinNum_")) {
                    cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
                }
                if (dataIn.current().hasValue("MaxNum_")) {
                    cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
                }
                if (dataIn.current().hasValue("QualityA_")) {
                    cdsTranB.setValue("QualityA_", dataIn.getDouble("QualityA_"));
                }
                if (dataIn.current().hasValue("QualityB_")) {
                    cdsTranB.setValue("QualityB_", dataIn.getDouble("QualityB_"));
                }
                if (dataIn.current().hasValue("QualityC_")) {
                    cdsTranB.setValue("QualityC_", dataIn.getDouble("QualityC_"));
                }
                if (dataIn.current().hasValue("FlowCapacity_")) {
                    cdsTranB.setValue("FlowCapacity_", dataIn.getDouble("FlowCapacity_"));
                }
                if (dataIn.current().hasValue("FlowStart_")) {
                    cdsTranB.setValue("FlowStart_", dataIn.getDouble("FlowStart_"));
                }
                if (dataIn.current().hasValue("FlowEnd_")) {
                    cdsTranB.setValue("FlowEnd_", dataIn.getDouble("FlowEnd_"));
                }
                cdsTranB.post();
            }
            // After posting, the document is reopened through the joined query so the output
            // carries part details and the process name. AllowEof is false here because the header
            // has just been posted.
            this.OpenTranDetail(cdsTranH, cdsTranB, TBNo, false);
            this.dataOut().head().copyValues(cdsTranH.current());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            this.dataOut().head().setValue("DeptName_", deptName);
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    // 更改单号状态
    public boolean update_status() throws TBNoNotFindException, DataValidateException {
        // Reads the target status and runs the matching transition inside one transaction: -1
        // voids, 0 cancels confirmation, 1 confirms. Any other value throws before commit.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int Status = this.dataIn().head().getInt("Status_");
            String TBNo = this.dataIn().head().getString("TBNo_");
            switch (Status) {
                case -1:
                    this.UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                    break;
                case 0:
                    this.UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                    break;
                case 1:
                    this.UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                    break;
                default:
                    throw new DataValidateException(
                            Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
            }
            tx.commit();
            return true;
        }
    }

    // 取消生效单号
    private void UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException,
            DataValidateException {
        // Cancelling needs the cancel right. It rejects documents that are already drafts (0) or
        // voided (-1), so in practice only confirmed documents get past these checks.
        this.OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo, false);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun(Lang.as("您没有加工报价单撤销权限，不允许撤销！"), !ps.isCancel());
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(
                    String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"),
                            cdsTranH.getString("UpdateUser_")));
        }
        // 开始撤销单据
        cdsTranH.edit();
        // Header and every line go back to Final_ false, so Save can edit the document again.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            cdsTranB.next();
        }
        // The header and its updated lines are sent to SyncERP as TranCE, using the same upload
        // step as confirmation, and then a one-year history entry is logged.
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranCE", ds);
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的加工报价单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 确认单号
    private void UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException,
            DataValidateException {
        // Confirming needs the finish right and refuses documents that are already confirmed,
        // documents that are voided, and documents with no lines.
        this.OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo, false);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun(Lang.as("您没有加工报价单生效权限，不允许生效！"), !ps.isFinish());
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun(Lang.as("不可以确认已作废的单据！"), cdsTranH.getInt("Status_") == -1);
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());
        // 开始确认单据
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        // 当生效时，修改单据日期为当前日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The header is posted before the lines are validated. A failing line check throws before
        // commit, so the header change is not committed.
        cdsTranH.post();
        // 刷新明细数据
        DataSet verification = new DataSet();
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // Every line must carry a non-zero price, and the error message names the offending
            // It_.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format(Lang.as("序 %d 单身价格为0，不允许生效！"), cdsTranB.getInt("It_")));
            }
            final String partCode = cdsTranB.getString("PartCode_");
            final String minNum = cdsTranB.getString("MinNum_");
            final String maxNum = cdsTranB.getString("MaxNum_");
            if (SupplyQuotationGrade.isOn(this)
                    && verification.locate("PartCode_;MinNum_;MaxNum_", partCode, minNum, maxNum)) {
                throw new DataValidateException(
                        String.format(Lang.as("序 %d 和序 %d 最小批次及最大批次相同，不允许生效！"), cdsTranB.getInt("It_"),
                                verification.getInt("It_")));
            }
            verification.append().copyRecord(cdsTranB.current());
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            cdsTranB.next();
        }
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranCE", ds);
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的加工报价单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    // 作废单据
    private void UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException,
            DataValidateException {
        // Voiding needs the recycle right and applies only to unconfirmed documents that are not
        // already voided. Only the header status and the update stamp change; lines are left as
        // they are and nothing is sent to SyncERP.
        this.OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo, false);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun(Lang.as("您没有加工报价单作废权限，不允许作废！"), !ps.isRecycle());
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的加工报价单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Lists quotation lines with their header date, department and process, filtered the same way
     * as Search_ProcDepute. Here only -2 selects non-voided headers, and every other status value
     * is matched exactly.
     */
    public boolean Search_ProcDeputeBDetail() {// 加工供应商报价明细
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (this.dataIn().head().hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", this.dataIn().head().getString("DeptCode_"));
        }
        if (this.dataIn().head().hasValue("TBNo_")) {
            f.byField("h.TBNo_", this.dataIn().head().getString("TBNo_"));
        }
        if (this.dataIn().head().hasValue("Status_")) {
            if (this.dataIn().head().getInt("Status_") == -2) {
                f.byParam("h.Status_>-1");
            } else {
                f.byField("h.Status_", this.dataIn().head().getInt("Status_"));
            }
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", this.dataIn().head().getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (this.dataIn().head().hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", this.dataIn().head().getFastDate("TBDate_From"),
                    this.dataIn().head().getFastDate("TBDate_To"));
        }
        if (this.dataIn().head().hasValue("ProcCode_")) {
            f.byField("h.ProcCode_", this.dataIn().head().getString("ProcCode_"));
        }
        // Asterisks are removed from the search text before TAppPartStock.AddSearch builds a
        // condition on the part alias pi. The part of that text taken by Utils.copy from position
        // 1 is added as a raw condition.
        if (this.dataIn().head().hasValue("SearchText_")
                && (this.dataIn().head().getString("SearchText_") != null)
                && !("".equals(this.dataIn().head().getString("SearchText_")))) {
            String SQLCmd = TAppPartStock.AddSearch("pi",
                    Utils.replace(this.dataIn().head().getString("SearchText_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (this.dataIn().head().hasValue("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.Remark_,b.Final_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,h.DeptCode_,h.ProcCode_,pi.PartType_,b.MaxNum_,b.MinNum_ ");
        f.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s pi on ", "PartInfo");
        f.add("pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Process names come from a second BatchCache, because this query does not join
        // BOMProcess.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            final String procName = procBatch.getOrDefault(BomProcessEntity::getName_,
                    dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);
        }
        return true;
    }

    /**
     * For the given quotation, returns the lines whose part already appears on another confirmed
     * quotation with the same department and process. Each kept line carries those other documents
     * in TBNos, and every other line is deleted from dataOut.
     */
    public boolean checkTBNo() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        // AllowEof is true, so an unknown number does not throw. The header is then empty, and the
        // lines are looked up with empty department and process codes.
        this.OpenTranDetail(dsH, dsB, tbNo, true);
        String deptCode = dsH.getString("DeptCode_");
        String procCode = dsH.getString("ProcCode_");
        this.dataOut().appendDataSet(dsB);
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            if (!this.existOldTB(this.dataOut(), deptCode, procCode, tbNo)) {
                this.dataOut().delete();
            }
        }
        return true;
    }

    /**
     * 把制程费用更新为采购加工的单价
     */
    public boolean updateOriUP() throws DataValidateException {
        // Reprices the given production-day lines from the quotation price that getProcDeputeUP
        // finds for each line's department, process, part and quantity. An empty request is
        // rejected.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("更新数据为空，无法执行！"), dataIn.eof());
        final MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            final String partCode = dataIn.getString("PartCode_");
            final String procCode = dataIn.getString("ProcCode_");
            final String deptCode = dataIn.getString("DeptCode_");
            final double num = dataIn.getDouble("Num_");
            double oriUP = this.getProcDeputeUP(deptCode, procCode, partCode, num);
            // A line for which no price is found (result 0) keeps its stored price and amount.
            if (oriUP == 0) {
                continue;
            }
            final String tbNo = dataIn.getString("TBNo_");
            final String it = dataIn.getString("It_");
            ds.clear();
            ds.add("select * from %s", "ProDayB");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("OriUP_", oriUP);
                // The amount is recomputed from the stored output quantity; for example, OutNum_
                // 40 at a price of 1.5 gives 60.
                ds.setValue("Amount_", ds.getDouble("OutNum_") * oriUP);
                ds.post();
            }
        }
        return true;
    }

    /**
     * 根据查找条件返回委外单价，遵循规则如下 1.先根据部门代码+制程代码+物料代码+最后一次加工 2.去加工委托单里
     * 找已生效委外报价单 3.仍未找到则取BOM中的制程单价
     */
    private double getProcDeputeUP(String deptCode, String procCode, String partCode, double num) {
        // An empty process code returns 0, which callers read as "no price".
        if ("".equals(procCode)) {
            return 0;
        }
        double result = 0;
        // Only for the single corp number compared here, the most recent confirmed production-day
        // price for the same part, process and department is tried first, and if one is found it
        // is returned without the later steps.
        if ("164003".equals(this.getCorpNo())) {
            MysqlQuery dsOP = new MysqlQuery(this);
            dsOP.setMaximum(1);
            dsOP.add("select b.OriUP_ from %s b", "ProDayB");
            dsOP.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "ProDayH");
            dsOP.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode)
                    .eq("b.ProcCode_", procCode).eq("b.Final_", true).eq("h.DeptCode_", deptCode).build();
            dsOP.add("order by h.TBDate_ desc");
            dsOP.openReadonly();
            if (!dsOP.eof()) {
                return dsOP.getDouble("OriUP_");
            }
        }
        // 接下来打开加工委外报价单
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.DeptCode_", deptCode);
        f.byField("h.ProcCode_", procCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        // With graded quotations on and a positive quantity, only a line whose batch range
        // contains the quantity can match; a quantity of 25 becomes the condition "25.000000
        // between MinNum_ and MaxNum_".
        if (num > 0 && SupplyQuotationGrade.isOn(this)) {
            f.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        f.add("select OriUP_ from %s h", "ProcDeputeH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        // Sorting by document date and then update time, newest first, makes the first row the
        // latest confirmed quotation price.
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.openReadonly();
        if (!f.dataSet().eof()) {
            result = f.dataSet().getDouble("OriUP_");
        }
        // A zero result, whether no row was found or the stored price is 0, falls back to ProcUP_
        // from confirmed BOM process lines, with the conditions on BomType_ chained through AND()
        // and or().
        if (result == 0) {// 如果加工还没有就去BOM里找
            final MysqlQuery ds = new MysqlQuery(this);
            ds.add("select l2.ProcUP_ from %s b", "BOMB");
            ds.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
            ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode)
                    .eq("l2.ProcCode_", procCode).eq("b.Final_", true).AND().eq("l2.BomType_", "").or()
                    .eq("l2.BomType_", "MBOM").build();
            ds.openReadonly();
            if (!ds.eof()) {
                result = ds.getDouble("ProcUP_");
            }
        }
        return result;
    }

    /**
     * 判断是否存在其它已生效的加工委外报价单，存在则将单号写入 TBNos
     */
    private boolean existOldTB(DataSet dataOut, String deptCode, String procCode, String tbNo) {
        // Finds confirmed quotation lines for the current row's part with the same department and
        // process. Lines that belong to tbNo are skipped, and the rest are joined as "TBNo-It"
        // pairs separated by ";".
        final String partCode = dataOut.getString("PartCode_");
        final MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_ from %s b", "ProcDeputeB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeH");
        ds.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.PartCode_", partCode)
                .eq("h.DeptCode_", deptCode)
                .eq("h.ProcCode_", procCode)
                .eq("h.Final_", true)
                .build();
        ds.open();
        if (ds.eof()) {
            return false;
        }
        StringBuilder tbNos = new StringBuilder();
        while (ds.fetch()) {
            if (ds.getString("TBNo_").equals(tbNo)) {
                continue;
            }
            tbNos.append(ds.getString("TBNo_")).append("-").append(ds.getString("It_")).append(";");
        }
        // When every match belongs to tbNo itself, the builder stays empty and false is returned,
        // so TBNos is written only when another document exists.
        if (tbNos.length() == 0) {
            return false;
        }
        // The trailing ";" is cut off, so matches CE01-1 and CE02-3 give "CE01-1;CE02-3".
        dataOut.setValue("TBNos", tbNos.substring(0, tbNos.length() - 1));
        return true;
    }

    /**
     * 委托加工单的损耗查询功能,用工包进行控制
     */
    public boolean searchSrcap() throws DataValidateException {
        // Reports scrap per work plan for one required department over a required date range. Each
        // work plan is joined to its order line, the confirmed production-day lines whose Remark_
        // holds the work-plan number, and the BOM material (s) for the ordered part.
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun(Lang.as("请选择部门查询！"), Utils.isEmpty(deptCode));
        BuildQuery f = new BuildQuery(this);
        f.byField("wp.CorpNo_", this.getCorpNo());
        f.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("wp.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ob.PartCode_", "ob.Desc_", "ob.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("OPDate_From") && headIn.hasValue("OPDate_To")) {
            f.byBetween("oph.TBDate_", headIn.getFastDate("OPDate_From"), headIn.getFastDate("OPDate_To"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("opb.ProcCode_", headIn.getString("ProcCode_"));
        }
        f.byField("oph.DeptCode_", deptCode);
        f.add("select wp.TBNo_,wp.TBDate_,wp.Num_,wp.BackNum_,ob.PartCode_,ob.Desc_,ob.Spec_,oh.ManageNo_,oph.TBNo_ as OPNo_,");
        // With Num_ 100, BackNum_ 10 and OutNum_ 80: AvaiNum_ (the 15% allowance) is 13.5,
        // LoseNum_ is 100−80−10 = 10, and ReduceNum_ is 10−13.5 = −3.5.
        f.add("((wp.Num_-wp.BackNum_)*0.15) as AvaiNum_,opb.OutNum_,opb.SrcapNum_,(wp.Num_-opb.OutNum_-wp.BackNum_) as LoseNum_,");
        f.add("(wp.Num_-opb.OutNum_-wp.BackNum_-((wp.Num_-wp.BackNum_)*0.15)) as ReduceNum_,oph.TBDate_ as OPDate_,");
        f.add("opb.Amount_,opb.OverDays_,s.Desc_ as SDesc,s.Spec_ as SSpec,s.Unit_ as SUnit,s.InUP_,s.LPartCode_,opb.OriUP_");
        f.add("from %s wp", "WorkPlan");
        f.add("inner join %s ob on wp.CorpNo_=ob.CorpNo_ and wp.OrdNo_=ob.TBNo_ and wp.OrdIt_=ob.It_",
                "OrdB");
        f.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        f.add("inner join %s opb on wp.CorpNo_=opb.CorpNo_ and wp.TBNo_=opb.Remark_ and opb.Final_=1",
                "ProDayB");
        f.add("inner join %s oph on opb.CorpNo_=oph.CorpNo_ and oph.TBNo_=opb.TBNo_", "ProDayH");
        // The derived table s lists each confirmed BOM's first-level materials with their
        // description, unit and InUP_, and it is left-joined, so a part without a BOM still
        // appears.
        f.add("left join(select b.CorpNo_,b.PartCode_,l1.PartCode_ as LPartCode_,p.Desc_,p.Spec_,p.Unit_,p.InUP_");
        f.add("from %s b inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB",
                "BOML1");
        f.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        f.add("where b.CorpNo_='%s' and b.Final_=1 and (l1.BomType_='' or l1.BomType_='%s')", this.getCorpNo(), "MBOM");
        f.add(")s on s.CorpNo_='%s' and s.PartCode_=ob.PartCode_", this.getCorpNo());
        f.setOrderText("order by wp.TBDate_,wp.TBNo_");
        f.openReadonly();
        // 减损部分
        DataSet data = f.dataSet();
        while (data.fetch()) {
            // When a work plan already has a row in dataOut, this further production line's
            // OutNum_ is subtracted from that first row's LoseNum_ and ReduceNum_. The new row
            // gets zeros for those fields, so the loss of a work plan is counted once against its
            // total output.
            if (this.dataOut().locate("TBNo_", data.getString("TBNo_"))) {
                this.dataOut().setValue("LoseNum_", this.dataOut().getDouble("LoseNum_") - data.getDouble("OutNum_"));
                this.dataOut()
                        .setValue("ReduceNum_", this.dataOut().getDouble("ReduceNum_") - data.getDouble("OutNum_"));
                data.setValue("LoseNum_", 0);
                data.setValue("BackNum_", 0);
                data.setValue("AvaiNum_", 0);
                data.setValue("ReduceNum_", 0);
                this.dataOut().append().copyRecord(data.current());
            } else {
                this.dataOut().append().copyRecord(data.current());
            }
            // These values are set on the row just appended, because append leaves the cursor on
            // the new record.
            this.dataOut().setValue("OverAmount", Utils.formatFloat("#.##",
                    this.dataOut().getDouble("Amount_") * this.dataOut().getInt("OverDays_") * 0.03));
            // UseDay is the number of days from the work-plan date to the production-day date.
            this.dataOut().setValue("UseDay", this.dataOut().getFastDate("OPDate_")
                    .subtract(Datetime.DateType.Day, this.dataOut().getFastDate("TBDate_")));
        }

        return true;
    }

    /**
     * 变更某笔明细的单价
     */
    public boolean changeOriUP() throws DataValidateException {
        // Sets one given price on every selected production-day line and recomputes its amount
        // from the stored OutNum_. The price must be non-zero, a remark is required, and the
        // selection must not be empty.
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn.head();
        double oriUP = headIn.getDouble("OriUP_");
        String remark = headIn.getString("Remark_");
        DataValidateException.stopRun(Lang.as("变更单价不允许为0！"), oriUP == 0);
        DataValidateException.stopRun(Lang.as("变更备注不允许为空！"), Utils.isEmpty(remark));
        DataValidateException.stopRun(Lang.as("变更数据不允许为空，请先勾选！"), dataIn.eof());
        final MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            final String tbNo = dataIn.getString("TBNo_");
            final int it = dataIn.getInt("It_");
            ds.clear();
            ds.add("select * from %s", "ProDayB");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("OriUP_", oriUP);
                ds.setValue("Amount_", oriUP * ds.getDouble("OutNum_"));
                ds.post();
                // A one-year history entry is logged for each line actually changed, with
                // document, item and remark; a line that does not exist is skipped without a log
                // entry.
                HistoryLevel.Year1.append(this,
                        String.format(Lang.as("%s 变更了%s-%s的单价，备注：%s"), this.getSession().getUserName(), tbNo, it,
                                remark));
            }
        }
        return true;
    }

    /**
     * 根据条件搜索部门的作业员工时
     */
    public boolean watchStaffDetail() {
        // Lists confirmed production-day lines with their part and operator over a required date
        // range. SearchWatchStaff matches either the operator code or the dept name joined on that
        // code.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 部门条件
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 加工条件
        if (headIn.hasValue("ProcCode_")) {
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        // 关键字搜索
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "p.Desc_", "p.Spec_"}, headIn.getString("SearchText_"));
        }
        // 作业员搜索
        if (headIn.hasValue("SearchWatchStaff")) {
            f.byLink(new String[]{"b.WatchStaff_", "d.Name_"}, headIn.getString("SearchWatchStaff"));
        }
        // 记录极限值
        f.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100);
        f.byField("b.Final_", true);
        f.add("select h.DeptCode_,b.ProcCode_,b.PartCode_,p.Desc_,p.Spec_,p.Unit_,b.OutNum_,b.OriUP_,b.Amount_,");
        f.add("b.WatchStaff_,d.Name_ as WatchStaffName,b.TBNo_,h.TBDate_");
        f.add("from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        f.add("left join %s d on d.CorpNo_=b.CorpNo_ and b.WatchStaff_=d.Code_", "dept");
        f.setOrder("order by b.WatchStaff_");
        f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        DataSet dataSet = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        while (dataSet.fetch()) {
            final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_,
                    dataSet.getString("DeptCode_"));
            dataSet.setValue("DeptName_", deptName);
            final String procName = procBatch.getOrDefault(BomProcessEntity::getName_,
                    dataSet.getString("ProcCode_"));
            dataSet.setValue("ProcName_", procName);
        }
        return true;
    }

    /**
     * 选取生产人员费用统计
     */
    public DataSet Search_ProduceStaff(IHandle handle, DataRow headIn) {
        // Totals production amount and output per staff member. Registered plugins, if there are
        // any, replace the staff filter, the grouping and the whole aggregation step; without
        // plugins, rows are grouped by department and the comma-separated StaffCodes_ text.
        List<Plugin_TAppProcDepute_Search_ProduceStaff> pluginsList = PluginFactory.getPlugins(handle,
                Plugin_TAppProcDepute_Search_ProduceStaff.class);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.DeptCode_,sum(b.OutNum_) as Num_,sum(b.Amount_) as Amount_,b.StaffCodes_,b.ProcCode_,");
        ds.add("b.MachineHead_");
        ds.add("from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // where
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // 日期
        if (headIn.hasValue("TBDate_From")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        where.eq("h.Status_", 1).eq("h.Final_", true);
        // 部门
        if (headIn.hasValue("DeptCode_")) {
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 加工
        if (headIn.hasValue("ProcCode_")) {
            where.eq("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        // 视觉员
        if (headIn.hasValue("StaffCode_")) {
            if (pluginsList.size() > 0) {// 插件优先
                // With plugins present, each plugin appends its own staff condition and the
                // default LIKE on StaffCodes_ is not used.
                pluginsList.forEach((plugin) -> plugin.Search_ProduceStaff_attachWhere(where, headIn));
            } else {
                where.like("b.StaffCodes_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (pluginsList.size() > 0) {
            pluginsList.forEach((plugin) -> plugin.Search_ProduceStaff_attachQuery(ds));
        } else {
            // Without plugins, ProcCode_ and MachineHead_ are selected but not grouped, so each
            // group reports the values of whichever row MySQL returns for them.
            ds.add("group by h.DeptCode_,b.StaffCodes_");
        }
        ds.openReadonly();
        // 统计视觉人员
        DataSet dataSet = new DataSet();
        BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> bomPro = EntityQuery.findBatch(handle, BomProcessEntity.class);
        if (pluginsList.size() > 0) {
            pluginsList.forEach((plugin) -> plugin.Search_ProduceStaff_attachData(dataSet, ds, findhrBatch,
                    findDeptBatch, bomPro, headIn));
        } else {
            ds.first();
            while (ds.fetch()) {// 遍历
                String deptCode = ds.getString("DeptCode_");
                String procCode = ds.getString("ProcCode_");
                // The codes are split on commas into a set, so a code repeated in one row counts
                // once; "A01, A02" gives "A01" and "A02" after trimming.
                Set<String> set = new HashSet<>(Arrays.asList(ds.getString("StaffCodes_").split(",")));
                for (String staffCode : set) {
                    String staff = staffCode.trim();
                    // A LIKE match can select rows where the searched code is only part of another
                    // code, so only staff equal to the requested code are kept.
                    if (headIn.hasValue("StaffCode_") && !staff.equals(headIn.getString("StaffCode_"))) {
                        continue;
                    }
                    // Each staff member gets the full amount and output of every row they appear
                    // on; a row of 100 shared by A and B adds 100 to each.
                    if (dataSet.locate("DeptCode_;StaffCodes_", deptCode, staff)) {
                        dataSet.setValue("Amount_", dataSet.getDouble("Amount_") + ds.getDouble("Amount_"));
                        dataSet.setValue("Num_", dataSet.getDouble("Num_") + ds.getDouble("Num_"));
                    } else {
                        dataSet.append();
                        dataSet.copyRecord(ds.current());
                        dataSet.setValue("StaffCodes_", staff);
                        final String staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staff);
                        dataSet.setValue("StaffName_", staffName);
                        final String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                        dataSet.setValue("DeptName_", deptName);
                        final String procName = bomPro.getOrDefault(BomProcessEntity::getName_, procCode);
                        dataSet.setValue("ProcName_", procName);
                    }
                }
            }
        }
        // Sorting by staff code groups the output for the caller, and state 1 marks the DataSet as
        // successful.
        return dataSet.setSort(new String[]{"StaffCodes_"}).setState(1);
    }

    /**
     * 选取生产人员费用统计明细表单
     */
    public DataSet Search_produceStaffDetail(IHandle handle, DataRow headIn) {
        // Lists confirmed production-day lines for staff reporting, adding names for the staff,
        // the machine head, both departments and the process, plus the ManageNo_ of each line's
        // order.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.DeptCode_,h.TakeDept_,b.ProcCode_,h.TBDate_,b.OutNum_,b.Amount_,b.StaffCodes_,");
        ds.add("h.TBNo_,b.OrdNo_,b.OrdIt_,b.PartCode_,p.Desc_,p.Spec_,p.Unit_,b.OriUP_,b.MachineHead_");
        ds.add("from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // where
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // 日期
        if (headIn.hasValue("TBDate_From")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        where.eq("h.Status_", 1).eq("h.Final_", true);
        // 部门
        if (headIn.hasValue("DeptCode_")) {
            where.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 加工
        if (headIn.hasValue("ProcCode_")) {
            where.eq("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        // 视觉员
        if (headIn.hasValue("StaffCode_")) {
            // When the customer plugin checked here is enabled, a staff code matches either
            // StaffCodes_ or MachineHead_; otherwise only StaffCodes_ is searched.
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                where.AND().or().like("b.StaffCodes_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All)
                        .like("b.MachineHead_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All);
            } else {
                where.like("b.StaffCodes_", headIn.getString("StaffCode_"), SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        ds.openReadonly();
        // Order numbers are collected into a set, so the order headers are fetched in one query
        // instead of one per row.
        Set<String> ordNos = ds.records().stream()
                .map(item -> item.getString("OrdNo_"))
                .collect(Collectors.toSet());
        // 获取工单头档案，只要订单号
        DataSet ordh = new DataSet();
        // With no rows there are no order numbers to look up, and ordh stays an empty DataSet that
        // the loop below checks with eof.
        if (!Utils.isEmpty(ordNos)) {
            ordh = EntityMany
                    .open(handle, OrdHeadEntity.class, (Consumer<SqlWhere>) sqlWhere -> sqlWhere.in("TBNo_", ordNos))
                    .dataSet();
        }
        // 员工缓存
        BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> findprocessBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {// 遍历
            String deptCode = ds.getString("DeptCode_");
            String takeDept = ds.getString("TakeDept_");
            String staffCodes = ds.getString("StaffCodes_");
            String procCode = ds.getString("ProcCode_");
            String ordNo = ds.getString("OrdNo_");
            String machineHead = ds.getString("MachineHead_");
            // The staff names are joined with commas and the last comma is removed, so "A01,A02"
            // becomes "name1,name2"; an empty code list still yields one entry before the removal.
            String[] arr = staffCodes.split(",");
            StringBuffer staffCodeName = new StringBuffer();
            for (String staffCode : arr) {
                final String staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staffCode);
                staffCodeName.append(staffName).append(",");
            }
            ds.setValue("MachineHeadName_", findhrBatch.getOrDefault(PhrEntity::getName_, machineHead));
            ds.setValue("StaffName_", staffCodeName.deleteCharAt(staffCodeName.length() - 1).toString());
            ds.setValue("DeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode));
            ds.setValue("TakeDeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, takeDept));
            ds.setValue("ProcName_", findprocessBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            // 将工单管理编号赋予进去
            if (!ordh.eof() && ordh.locate("TBNo_", ordNo)) {
                ds.setValue("ManageNo_", ordh.getString("ManageNo_"));
            }
        }
        return ds.setState(1);
    }

    /**
     * Builds print data for one quotation: the lines with part details form the body, and the head
     * receives the header row together with the department, process, corp, creator and
     * printing-user names. A missing number or an unknown document throws.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        DataValidateException.stopRun("单据号不得为空", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        String corpNo = handle.getCorpNo();
        MysqlQuery ceH = new MysqlQuery(handle);
        ceH.add("select * from %s", "ProcDeputeH");
        ceH.addWhere().eq("TBNo_", tbNo).eq("CorpNo_", corpNo).build();
        // disableStorage marks these query results as read-only report data that is not posted
        // back.
        ceH.openReadonly().disableStorage();
        if (ceH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select b.*,p.Desc_,p.Spec_,p.Unit_");
        dataOut.add("from %s b", "ProcDeputeB");
        dataOut.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dataOut.addWhere().eq("b.TBNo_", tbNo).eq("b.CorpNo_", corpNo).build();
        dataOut.openReadonly().disableStorage();
        DataRow headOut = dataOut.head();
        headOut.copyValues(ceH.current());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, headOut.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, headOut.getString("ProcCode_"));
        headOut.setValue("ProcName_", procName);
        headOut.setValue("CorpName_", ourInfoList.getShortName(corpNo))
                .setValue("AppName_", userList.getName(headOut.getString("AppUser_")))
                .setValue("PrintName_", userList.getName(handle.getUserCode()));
        return dataOut.setOk();
    }

    /**
     * Extension point for Search_ProduceStaff: every registered implementation is called at three
     * steps in turn, adding WHERE conditions, completing the query (the default GROUP BY is
     * skipped when any plugin is present) and building the output rows from the opened query
     * together with the three name caches.
     */
    public static interface Plugin_TAppProcDepute_Search_ProduceStaff extends Plugin {

        /**
         * Runs only when StaffCode_ is given, before where.build(), so conditions added here
         * become part of the WHERE clause.
         */
        void Search_ProduceStaff_attachWhere(SqlWhere where, DataRow headIn);

        /**
         * Runs after the WHERE clause is built and after MaxRecord_ is applied, and before the
         * query is opened.
         */
        void Search_ProduceStaff_attachQuery(MysqlQuery ds);

        /**
         * Receives the empty output DataSet and must append the rows itself, because
         * Search_ProduceStaff returns that DataSet after sorting it by StaffCodes_.
         */
        void Search_ProduceStaff_attachData(DataSet dataSet, MysqlQuery ds, BatchCache<PhrEntity> findhrBatch,
                                            BatchCache<DeptEntity> findDeptBatch, BatchCache<BomProcessEntity> bomPro, DataRow headIn);
    }
}
