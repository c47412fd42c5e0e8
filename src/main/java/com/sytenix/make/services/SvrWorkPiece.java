/*
 * Manages piecework records in the WorkPiece table: searching them, creating them from several
 * inputs, editing, batch-saving, deleting, auditing and unauditing, copying, and turning audited
 * records into an OP document. The inputs are dispatch-plan scans, manual lines, dispatch plans,
 * repair process details, spreadsheet rows and serial-number scans. New records get their unit
 * wage in a fixed order: the latest outsourced-step quotation, then the latest non-zero piecework
 * wage, then the work step's own default. Their amount is Num_ × StepWage_ × FinishPartRate_ ×
 * StepTimes_. Every query is limited to the session corp number, and openPiece is the shared
 * loader by UID_. Most edits refuse records whose Final_ flag is set.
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
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.make.entity.ProcessDetailsEntity;
import com.sytenix.make.entity.RepairInformationEntity;
import com.sytenix.make.entity.WorkpieceEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.StepQuotationGrade;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.ShowAllMake;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.entity.WorkStepTimeEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring build a new instance for each lookup. The base CustomService
 * supplies dataIn, dataOut, getCorpNo and getUserCode, which every service method here reads.
 */
@Component
@Scope("prototype")
public class SvrWorkPiece extends CustomService {

    /**
     * Used only by download, to turn the AppUser_ and UpdateUser_ codes into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Extension point for audit. For each record, audit calls audit_attachValidate on every plugin
     * that PluginFactory returns, before Final_ is set.
     */
    public interface Plugin_SvrWorkPiece_audit extends Plugin {

        /**
         * Receives the query positioned on the record being audited. An exception thrown here
         * leaves audit before tx.commit is reached, so nothing from that batch is committed.
         */
        void audit_attachValidate(IHandle handle, MysqlQuery cdsTmp) throws DataException;
    }

    /**
     * Lists piecework records into dataOut for a date range and then fills display names. Both
     * dates are required, and the span may be at most 365 days: from-date plus 365 passes, plus
     * 366 is refused. All other head fields only narrow the query when present.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        if (DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("DateFrom_"))) {
            return false;
        }
        if (DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("DateTo_"))) {
            return false;
        }

        FastDate dateFrom = headIn.getFastDate("DateFrom_");
        FastDate dateTo = headIn.getFastDate("DateTo_");
        // subtract returns the whole-day gap between the two dates, so the limit is inclusive of
        // 365 days.
        if (DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365)) {
            return false;
        }

        // BuildQuery gathers the byField/byBetween/byLink conditions into a WHERE clause placed
        // after the select and join text added below.
        BuildQuery f = new BuildQuery(this);
        f.byField("w.CorpNo_", this.getCorpNo());
        f.byBetween("w.WorkDate_", dateFrom, dateTo);
        // This filter is always added using the head's boolean, so one call returns either audited
        // or unaudited records, never both.
        f.byField("w.Final_", headIn.getBoolean("Final_"));

        if (headIn.hasValue("TBNo_"))
            f.byField("w.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("w.It_", headIn.getString("It_"));

        // byLink matches the search text against any of the five columns, so a hit in the remark
        // or the OP number is enough.
        if (headIn.hasValue("SearchText_")) {
            String[] fields = {"w.PartCode_", "pi.Desc_", "pi.Spec_", "w.Remark_", "w.OPNo_"};
            f.byLink(fields, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("ProcCode_"))
            f.byField("w.ProcCode_", headIn.getString("ProcCode_"));

        // When the ShowAllMake option is off, the user sees only records they created (AppUser_),
        // not records booked by others.
        if (!ShowAllMake.isOn(this))    //  只显示个人派工
            f.byField("w.AppUser_", this.getUserCode());

        if (headIn.hasValue("WorkerCode_"))
            f.byField("w.HCode_", headIn.getString("WorkerCode_"));

        // The department comes from the staff table joined as hr. hr is a left join, so filtering
        // on hr.DeptCode_ drops records whose worker has no staff row.
        if (headIn.hasValue("DeptCode_")) {
            f.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("ToOP_")) {
            f.byField("w.ToOP_", headIn.getString("ToOP_"));
        }

        f.add("select w.UID_,w.WorkDate_,w.TBNo_,w.It_,w.PartCode_,w.HCode_,w.ProcCode_,w.StepCode_,w.Rate1_,w.Num_,");
        f.add("w.SrcapNum_,w.StepTimes_,w.StepWage_,w.WorkHour_,w.Amount_,w.Final_,w.ToOP_,w.Remark_,");
        f.add("w.FinishPartRate_,date_format(w.UpdateDate_,'%Y-%m-%d') as FnlDate,");
        f.add("pi.Desc_,pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_,w.WKNo_");
        // For corp 224005 the OrdB join is left out, so MakeNum_, InNum_, Remark and FinishDate
        // are missing from the result. This select branch and the join branch below must change
        // together, because both refer to alias b.
        if (!"224005".equals(this.getCorpNo())) {
            f.add(",b.MakeNum_,b.InNum_,b.Remark_ as Remark,date_format(b.FinishDate_,'%Y-%m-%d') as FinishDate");
        }
        // Export adds the order header's ManageNo_. The matching OrdH join is an inner join, so
        // exported results leave out records without an order header.
        if (headIn.getBoolean("isExport"))
            f.add(",h.ManageNo_");
        f.add("from %s w", "WorkPiece");
        // An inner join on PartInfo: records whose part code has no PartInfo row never appear
        // here. searchFromRepair uses a left join instead.
        f.add("inner join %s pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_", "PartInfo");

        if (!"224005".equals(this.getCorpNo())) {
            f.add("inner join %s b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_", "OrdB");
        }

        if (headIn.getBoolean("isExport"))
            f.add("inner join %s h on w.CorpNo_=h.CorpNo_ and w.TBNo_=h.TBNo_", "OrdH");

        // Left join, so records whose HCode_ matches no staff row still appear unless a department
        // filter is set.
        f.add("left join %s hr on w.CorpNo_=hr.CorpNo_ and w.HCode_=hr.Code_", "p_hr");
        f.setOrderText("order by w.UID_");
        // openReadonly runs the query. appendDataSet then copies its rows into dataOut, and the
        // loops below write extra columns only into dataOut.
        MysqlQuery cdsTmp = f.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        // 获取工序名称、制程名称
        // 1.获取制程列表，不管重复
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 2.获取人员列表
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 3.获取工序列表
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        // 用于汇总已计件数量
        WorkInfo wi = new WorkInfo(this);

        // Maps an order key "TBNo;It" to a dispatch-plan number. It is only built when exporting a
        // non-empty result. It stays null otherwise, which is safe because the only read is under
        // the same isExport check and inside the row loop.
        Map<String, String> map = null;
        if (headIn.getBoolean("isExport") && !dataOut.eof()) {
            // 获取派工单号WKNo_
            MysqlQuery mapQuery = new MysqlQuery(this);
            map = new HashMap<>();
            mapQuery.add("select TBNo_,concat(OrdNo_,';',OrdIt_) as mapKey from %s", "WorkPlan");
            mapQuery.add("where CorpNo_='%s'", this.getCorpNo());
            mapQuery.add("and (");
            dataOut.first();
            while (dataOut.fetch()) {
                // The first output row opens the OR list without "or", and later rows prefix it,
                // giving (OrdNo_=a and OrdIt_=1) or (OrdNo_=b and OrdIt_=2) inside the parentheses
                // added around them.
                if (dataOut.recNo() == 1) {
                    mapQuery.add("(OrdNo_='%s' and OrdIt_='%s')", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                } else {
                    mapQuery.add("or (OrdNo_='%s' and OrdIt_='%s')", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                }
            }
            mapQuery.add(")");
            mapQuery.open();
            while (mapQuery.fetch()) {
                // When several plans point at the same order line, the first row fetched is kept
                // and later ones are ignored. The query has no ORDER BY.
                if (!map.containsKey(mapQuery.getString("mapKey"))) {
                    map.put(mapQuery.getString("mapKey"), mapQuery.getString("TBNo_"));
                }
            }
        }

        // Second pass over every output row to fill the process name, worker name (column
        // WorkderName_, spelled as it stands), step name and, where applicable, FinishNum and
        // wkNo_.
        dataOut.first();
        while (dataOut.fetch()) {
            //获取制程名称
            String procCode = dataOut.getString("ProcCode_");
            // getOrDefault looks up the cached BomProcessEntity by the row's code and returns its
            // name.
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);
            // 获取员工名称
            dataOut.setValue("WorkderName_",
                    phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));

            // 汇总已计件数量
            String tbNo = dataOut.getString("TBNo_");
            int it = dataOut.getInt("It_");
            String stepCode = dataOut.getString("StepCode_");

            // 获取工序名称
            dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode));

            // FinishNum is filled only when StdCommon.CUSTOMER_HengWang is true. It is WorkInfo's
            // total already booked for this order line and step.
            if (StdCommon.CUSTOMER_HengWang(this)) {
                dataOut.setValue("FinishNum", wi.getFinishNum(tbNo, it, stepCode));
            }
            // Export rows whose order key has a dispatch plan receive it in wkNo_. Rows without a
            // plan leave that column unset.
            if (headIn.getBoolean("isExport")) {
                String key = tbNo + ";" + it;
                if (map.containsKey(key)) {
                    dataOut.setValue("wkNo_", map.get(key));
                }
            }
        }
        return true;
    }

    /**
     * Same filters and date rules as search, but it returns a fresh DataSet instead of writing
     * dataOut. It uses left joins on PartInfo, OrdB and OrdH, so records with no order line (such
     * as those keyed by repair numbers) are kept. If a date check's stopRun returns true, the
     * method returns null rather than a DataSet.
     */
    public DataSet searchFromRepair(IHandle handle, DataRow headIn) throws DataException {
        if (DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("DateFrom_")))
            return null;
        if (DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("DateTo_")))
            return null;

        FastDate dateFrom = headIn.getFastDate("DateFrom_");
        FastDate dateTo = headIn.getFastDate("DateTo_");
        if (DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365))
            return null;

        BuildQuery f = new BuildQuery(this);
        f.byField("w.CorpNo_", this.getCorpNo());
        f.byBetween("w.WorkDate_", dateFrom, dateTo);
        f.byField("w.Final_", headIn.getBoolean("Final_"));

        if (headIn.hasValue("TBNo_"))
            f.byField("w.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("w.It_", headIn.getString("It_"));

        if (headIn.hasValue("SearchText_")) {
            String[] fields = {"w.PartCode_", "pi.Desc_", "pi.Spec_", "w.Remark_", "w.OPNo_"};
            f.byLink(fields, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("ProcCode_"))
            f.byField("w.ProcCode_", headIn.getString("ProcCode_"));

        if (!ShowAllMake.isOn(this))    //  只显示个人派工
            f.byField("w.AppUser_", this.getUserCode());

        if (headIn.hasValue("WorkerCode_"))
            f.byField("w.HCode_", headIn.getString("WorkerCode_"));

        if (headIn.hasValue("DeptCode_")) {
            f.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ToOP_")) {
            f.byField("w.ToOP_", headIn.getString("ToOP_"));
        }

        f.add("select w.UID_,w.WorkDate_,w.TBNo_,w.It_,w.PartCode_,w.HCode_,w.ProcCode_,w.StepCode_,w.Rate1_,w.Num_,");
        f.add("w.SrcapNum_,w.StepTimes_,w.StepWage_,w.WorkHour_,w.Amount_,w.Final_,w.ToOP_,w.Remark_,");
        f.add("w.FinishPartRate_,date_format(w.UpdateDate_,'%Y-%m-%d') as FnlDate,");
        f.add("pi.Desc_,pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_,w.WKNo_,");
        f.add("b.MakeNum_,b.InNum_,b.Remark_ as Remark,date_format(b.FinishDate_,'%Y-%m-%d') as FinishDate");
        if (headIn.getBoolean("isExport"))
            f.add(",h.ManageNo_");
        f.add("from %s w", "WorkPiece");
        // Left joins here, unlike search, so a record keeps its row even when its part, order line
        // or order header is missing; those columns are then empty.
        f.add("left join %s pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_", "OrdB");
        if (headIn.getBoolean("isExport"))
            f.add("left join %s h on w.CorpNo_=h.CorpNo_ and w.TBNo_=h.TBNo_", "OrdH");
        f.add("left join %s hr on w.CorpNo_=hr.CorpNo_ and w.HCode_=hr.Code_", "p_hr");
        f.setOrderText("order by w.UID_");
        MysqlQuery cdsTmp = f.openReadonly();
        // A standalone DataSet, so the caller gets the rows as the return value and this service's
        // own dataOut is left untouched.
        DataSet dataOut = new DataSet().appendDataSet(cdsTmp);

        // 获取工序名称、制程名称
        // 1.获取制程列表，不管重复
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 2.获取人员列表
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        // 3.获取工序列表
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        // 4.获取维修信息列表
        BatchCache<RepairInformationEntity> repairList = EntityQuery.findBatch(handle, RepairInformationEntity.class);

        // 在明细中获取工序名称
        dataOut.first();
        // Each row is either removed (show_status_ filter) or filled with process, worker and step
        // names, plus the repair remark for non-order numbers.
        while (dataOut.fetch()) {
            String tbNo = dataOut.getString("TBNo_");
            // With show_status_ set, rows whose TBNo_ starts with the MK or OD type name are
            // deleted. Only records under other document numbers stay, and continue skips filling
            // the removed row.
            if (headIn.getBoolean("show_status_")) {
                if (tbNo.startsWith(TBType.MK.name()) || tbNo.startsWith(TBType.OD.name())) {
                    dataOut.delete();
                    continue;
                }
            }

            //获取制程名称
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);
            dataOut.setValue("WorkderName_",
                    phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));

            String stepCode = dataOut.getString("StepCode_");
            dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode));

            // Numbers that are not MK/OD are looked up in the repair information cache by TBNo_.
            // When one is found, its remark replaces the OrdB remark aliased as Remark.
            if (!tbNo.startsWith(TBType.MK.name()) && !tbNo.startsWith(TBType.OD.name())) {
                repairList.get(tbNo).ifPresent(item -> {
                    dataOut.setValue("Remark", item.getRemark_());
                });
            }
        }
        // setOk marks the result as successful and returns the same DataSet to the caller.
        return dataOut.setOk();
    }

    // 扫描登录计件
    public boolean scanQrcodeAppend() throws DataException {
        // Books a scanned dispatch plan for one or more workers. HCode_ holds comma-separated
        // worker codes, and each worker gets their own record with the full Num_, after a quantity
        // ceiling check against the plan.
        DataRow headIn = this.dataIn().head();
        String tbno = headIn.getString("TBNo_");//派工单号
        if (DataValidateException.stopRun(Lang.as("派工单号不允许为空"), "".equals(tbno)))
            return false;
        String hCode = headIn.getString("HCode_");//员工代码
        if (DataValidateException.stopRun(Lang.as("员工代码不允许为空"), "".equals(hCode)))
            return false;
        // "A01,A02" splits into two codes, so two records are written and the quantity check
        // multiplies by 2.
        String[] codeName = hCode.split(",");
        String procCode = headIn.getString("ProcCode_");//制程代码
        if (DataValidateException.stopRun(Lang.as("制程代码不允许为空"), "".equals(procCode)))
            return false;
        String stepCode = headIn.getString("StepCode_");//工序代码
        if (DataValidateException.stopRun(Lang.as("工序代码不允许为空"), "".equals(stepCode)))
            return false;
        double num = headIn.getDouble("Num_");//计件数量
        if (DataValidateException.stopRun(Lang.as("数量不允许为空"), "".equals(String.valueOf(num))))
            return false;
        // Zero and negative quantities are refused, so every record written here has Num_ above 0.
        if (DataValidateException.stopRun(Lang.as("计件数量必须大于0！"), num <= 0))
            return false;

        // setMaximum(0) opens no rows but gives the WorkPiece column layout, which is then used as
        // an append-only insert buffer. The other append methods use the same pattern.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        MysqlQuery f2 = new MysqlQuery(this);
        // Resolves the dispatch plan number to its order number, line, part and planned quantity
        // through WorkPlan joined to OrdB.
        f2.add("select w.OrdNo_,w.OrdIt_,o.PartCode_,o.Num_ from %s w", "WorkPlan");
        f2.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        f2.addWhere().eq("w.CorpNo_", this.getCorpNo()).eq("w.TBNo_", tbno).build();

        DataSet dr = f2.open();
        if (DataValidateException.stopRun(Lang.as("查询不到该派工单号!"), dr.eof())) {
            return false;
        }

        MysqlQuery sumQuery = new MysqlQuery(this);
        sumQuery.add("select sum(Num_) as Nums from %s", "WorkPiece");
        // This sums the quantity already booked on this order line (OrdNo_, OrdIt_) for this
        // step by the listed workers only.
        sumQuery.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", dr.getString("OrdNo_"))
                .eq("It_", dr.getString("OrdIt_"))
                .eq("StepCode_", stepCode).in("HCode_", Arrays.asList(codeName)).build();
        sumQuery.openReadonly();

        //计件数量之和不允许大于派工数量
        double totalNums = sumQuery.getDouble("Nums") + (num * codeName.length);
        // Ceiling: existing total plus num × workers must not exceed plan Num_ × workers. Plan
        // 100, two workers, 150 already booked: num 30 gives 210 > 200 and is refused; num 25
        // gives exactly 200 and passes.
        if (totalNums > f2.getDouble("Num_") * codeName.length) {
            throw new DataQueryException(Lang.as("计件数量不允许大于派工数量！"));
        }

        // The order number, line and part all come from the plan row. Each must be non-empty
        // before checkData confirms they belong together.
        String tbNo = dr.getString("OrdNo_");
        if (DataValidateException.stopRun(Lang.as("订单单号不允许为空"), "".equals(tbNo))) {
            return false;
        }
        String it = dr.getString("OrdIt_");
        if (DataValidateException.stopRun(Lang.as("订单单序不允许为空"), "".equals(it))) {
            return false;
        }
        String partCode = dr.getString("PartCode_");
        if (DataValidateException.stopRun(Lang.as("商品料号不允许为空"), "".equals(partCode))) {
            return false;
        }

        // checkData throws DataQueryException when OrdB has no line for this order, line and part,
        // so nothing is inserted in that case.
        checkData(ds, tbNo, it, partCode);

        // One insert per worker code, each with identical order, step, wage and quantity.
        for (String code : codeName) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", code);
            // For corp 224005 work date is not special here; only corp 164003 books the previous
            // day, all others today.
            if ("164003".equals(this.getCorpNo()))
                cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            else
                cdsTmp.setValue("WorkDate_", new FastDate());
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("It_", it);
            cdsTmp.setValue("PartCode_", partCode);
            cdsTmp.setValue("SrcapNum_", 0);
            cdsTmp.setValue("StepTimes_", 1);
            // Reuses the finish rate of the latest record for this part and step that has a
            // non-zero wage. When none exists getLastRate returns 0, and 1 is stored instead so
            // the amount is not zeroed.
            double finishPartRate = this.getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = this.getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);
            // Wage order: latest quotation or last piecework wage (getLastStepWage with getLastUP
            // true and quantity 1), then the work step's default. If both give nothing the wage
            // stays 0, and so does the amount.
            double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, 1);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            cdsTmp.setValue("Num_", num);
            // Amount = Num × wage × finish rate × StepTimes (fixed 1), formatted with at most two
            // decimals. Num 10, wage 0.333, rate 1 gives 3.33; num 10, wage 0.5 gives 5.
            cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Adds one record per dataIn row, with Num_ fixed at 1. Process, step and worker come from the
     * head, and part, order number, line and remark come from each row. A missing head field stops
     * the call before any row is read.
     */
    public boolean append() throws DataException {
        DataRow headIn = this.dataIn().head();

        String procCode = headIn.getString("ProcCode_");    // 制程代码
        if (DataValidateException.stopRun(Lang.as("制程代码不允许为空"), "".equals(procCode)))
            return false;

        String stepCode = headIn.getString("StepCode_");    // 工序代码
        if (DataValidateException.stopRun(Lang.as("工序代码不允许为空"), "".equals(stepCode)))
            return false;

        String workerCode = headIn.getString("WorkerCode_");
        if (DataValidateException.stopRun(Lang.as("员工代码不允许为空"), "".equals(workerCode)))
            return false;

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            if (DataValidateException.stopRun(Lang.as("商品料号不允许为空"), "".equals(partCode)))
                return false;

            String tbNo = null, it = null;
            // Corp 224005 skips the order number and line requirements and the checkData match.
            // Every other corp must name an order line that belongs to the row's part.
            if (!"224005".equals(this.getCorpNo())) {
                tbNo = dataIn.getString("TBNo_");
                if (DataValidateException.stopRun(Lang.as("订单单号不允许为空"), "".equals(tbNo)))
                    return false;

                it = dataIn.getString("It_");
                if (DataValidateException.stopRun(Lang.as("订单单序不允许为空"), "".equals(it)))
                    return false;

                checkData(ds, tbNo, it, partCode);
            }

            // Appended row for this input line. Its field values mirror scanQrcodeAppend, except
            // quantity 1 and the row's own remark.
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", workerCode);
            if ("164003".equals(this.getCorpNo()))
                cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            else
                cdsTmp.setValue("WorkDate_", new FastDate());
            // An empty order number or line is stored as 0, which only happens on the 224005 path.
            cdsTmp.setValue("TBNo_", Utils.isEmpty(dataIn.getString("TBNo_")) ? 0 : dataIn.getString("TBNo_"));
            cdsTmp.setValue("It_", Utils.isEmpty(dataIn.getString("It_")) ? 0 : dataIn.getString("It_"));
            cdsTmp.setValue("PartCode_", partCode);
            cdsTmp.setValue("SrcapNum_", 0);
            cdsTmp.setValue("StepTimes_", 1);
            double finishPartRate = this.getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = this.getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);
            double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, 1);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            // Quantity is always 1, so Amount_ equals wage × finish rate. Wage 0.8 with rate 1
            // gives 0.8.
            cdsTmp.setValue("Num_", 1);
            cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", 1 * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);
            cdsTmp.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Adds one record per dataIn row from its dispatch plan WKNo_. Order number, line, part and
     * quantity come from WorkPlan joined to OrdB, and each record takes the plan's full Num_.
     * Unlike the other append paths, the work date is always today.
     */
    public boolean appendFromWK() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String procCode = headIn.getString("ProcCode_");    // 制程代码
        if (DataValidateException.stopRun(Lang.as("制程代码不允许为空"), "".equals(procCode)))
            return false;

        String stepCode = headIn.getString("StepCode_");    // 工序代码
        if (DataValidateException.stopRun(Lang.as("工序代码不允许为空"), "".equals(stepCode)))
            return false;

        String workerCode = headIn.getString("WorkerCode_");
        if (DataValidateException.stopRun(Lang.as("员工代码不允许为空"), "".equals(workerCode)))
            return false;

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            String wkNo = dataIn.getString("WKNo_");
            if (DataValidateException.stopRun(Lang.as("派工单号不允许为空"), "".equals(wkNo))) {
                return false;
            }

            // The same query object is reused for each row, so clear drops the previous row's SQL
            // before the new lookup is built.
            ds.clear();
            ds.add("select wk.OrdNo_,wk.OrdIt_,ob.PartCode_,wk.Num_ from %s wk", "WorkPlan");
            ds.add("inner join %s ob on wk.CorpNo_=ob.CorpNo_ and wk.OrdNo_=ob.TBNo_ and wk.OrdIt_=ob.It_", "OrdB");
            ds.addWhere().eq("wk.CorpNo_", this.getCorpNo()).eq("wk.TBNo_", wkNo).build();
            ds.openReadonly();
            // A plan number with no WorkPlan/OrdB match stops the call. Records already appended
            // for earlier rows are not removed.
            if (DataValidateException.stopRun(Lang.as("派工单不存在！"), ds.eof())) {
                return false;
            }
            String tbNo = ds.getString("OrdNo_");
            String it = ds.getString("OrdIt_");
            String partCode = ds.getString("PartCode_");
            double num = ds.getDouble("Num_");

            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", workerCode);
            cdsTmp.setValue("WorkDate_", new FastDate());
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("It_", it);
            cdsTmp.setValue("WKNo_", wkNo);
            cdsTmp.setValue("PartCode_", partCode);
            cdsTmp.setValue("SrcapNum_", 0);
            cdsTmp.setValue("StepTimes_", 1);
            double finishPartRate = this.getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = this.getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);
            // The plan quantity is passed as num, so when quotation grading is on, only quotation
            // lines whose MinNum_–MaxNum_ range covers it are considered.
            double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, num);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            // Amount uses the plan quantity: plan 50 with wage 0.2 and rate 1 gives 10.
            cdsTmp.setValue("Num_", num);
            cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);
            cdsTmp.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    public boolean appendFromRE(IHandle handle, DataSet dataIn) throws DataException {
        // 获取Work_Piece数据列表
        EntityOne<WorkpieceEntity> workPiece = EntityOne.open(handle, WorkpieceEntity.class, head -> {
            head.sqlText().setMaximum(0);
        });
        // 获取Process_Details数据列表
        BatchCache<ProcessDetailsEntity> processList = EntityQuery.findBatch(handle, ProcessDetailsEntity.class);
        // 获取维修信息列表
        BatchCache<RepairInformationEntity> repairList = EntityQuery.findBatch(handle, RepairInformationEntity.class);
        // 获取work_Step列表
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);

        // Each dataIn row's WKNo_ carries a repair number and line joined by a backtick. Rows with
        // no matching process detail are skipped, and the rest are written through the empty
        // EntityOne opened with maximum 0.
        while (dataIn.fetch()) {
            // "R1`2" splits to repair number "R1" and line "2". A value without a backtick has no
            // strings[1] and throws ArrayIndexOutOfBoundsException.
            String[] strings = dataIn.getString("WKNo_").split("`");
            String reNo = strings[0];
            String it = strings[1];

            // 找匹配的 processEntity 数据
            Optional<ProcessDetailsEntity> processOption = processList.get(reNo, it);
            if (processOption.isPresent()) {
                ProcessDetailsEntity processEntity = processOption.get();
                // The repair record for the number is read with Optional.get, which throws
                // NoSuchElementException when the cache has none.
                RepairInformationEntity repairEntity = repairList.get(reNo).get();
                // 获取相关数据值
                String partCode = repairEntity.getPart_code_();
                Double num = processEntity.getNum_();
                // 新封装 workpieceEntity 对象
                WorkpieceEntity entity = new WorkpieceEntity();
                entity.setCorpNo_(handle.getCorpNo());
                String workCode = processEntity.getWork_code_();
                // The process code is taken from the work step whose code equals the detail's work
                // code. The same work code is also stored as StepCode_.
                entity.setProcCode_(stepList.getOrDefault(WorkStepEntity::getProcCode_, workCode));
                entity.setStepCode_(processEntity.getWork_code_());
                entity.setHCode_(processEntity.getOperator_());
                entity.setWorkDate_(new FastDate());
                entity.setTBNo_(reNo);
                // Line text must parse as an int; "2" becomes 2, and non-numeric text throws
                // NumberFormatException.
                entity.setIt_(Integer.parseInt(it));
                entity.setPartCode_(partCode);
                entity.setNum_(num);
                // 获取上一次的包装数量
                double rate1 = this.getLastRate(partCode, workCode, "Rate1_");
                entity.setRate1_(rate1);
                // Wage and amount are copied from the process detail as they are, not recomputed
                // from quantity and rates as in the other append paths.
                entity.setStepWage_(processEntity.getOri_up_());
                entity.setAmount_(processEntity.getAmount_());
                entity.setStatus_(0);
                entity.setFinal_(false);
                String remark = processEntity.getRemark_();
                // Remarks longer than 100 characters are cut to their first 100, so the stored
                // remark never exceeds that length.
                remark = remark.length() > 100 ? remark.substring(0, 100) : remark;
                entity.setRemark_(remark);
                workPiece.post(entity);
            }
        }
        return true;
    }

    /**
     * Used by the append and import paths to confirm that an order number and line really hold the
     * given part. It reuses the caller's query object and throws instead of returning false, so
     * the whole call stops.
     */
    private void checkData(MysqlQuery ds, String tbNo, String it, String partCode) throws DataQueryException {
        //判断该“订单-序”是否对应该“商品”
        ds.clear();
        ds.add("select * from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it)
                .eq("PartCode_", partCode).build();
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(String.format(
                    Lang.as("订单 %s-%s与商品编号%s不对应，请重新添加！"), tbNo, it, partCode));
        }
    }

    //获取上一次计件记录中指定栏位的值
    private double getLastRate(String partCode, String stepCode, String field) {
        // Returns the named column from the newest record (by AppDate_) for this part and step
        // whose wage is non-zero, or 0 when there is none. The field name is placed straight into
        // the select list, so callers pass column names only.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);

        ds.add("select %s from %s ", field, "WorkPiece");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("StepCode_", stepCode).eq("PartCode_", partCode).build();
        // Ignoring zero-wage records keeps rates from unpriced bookings from being reused as
        // defaults.
        ds.add("and StepWage_<>0");
        ds.add("order by AppDate_ desc");
        ds.open();
        return ds.eof() ? 0 : ds.getDouble(field);
    }

    //获取上一次工价
    public boolean getStepWage() throws DataValidateException {
        // Answers a wage lookup for the UI. It applies the same order as record creation
        // (quotation, last wage, step default) and returns StepWage_ in the output head, 0 when
        // nothing is found.
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String stepCode = headIn.getString("StepCode_");
        double rate1 = headIn.getDouble("Rate1_");
        double num = headIn.getDouble("Num_");
        if (DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode))) {
            return false;
        }
        if (DataValidateException.stopRun(Lang.as("工序代码不允许为空！"), "".equals(stepCode))) {
            return false;
        }
        // Num_ from the head selects the quotation tier. With quantity 0 or missing, the tier
        // filter is left out.
        double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, num);
        // 获取工序列表
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        if (stepWage == 0) {
            WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
            if (entity != null) {
                stepWage = entity.getStepWage_();
            }
        }
        dataOut().head().setValue("StepWage_", stepWage);
        return true;
    }

    /**
     * Wage lookup in two stages. First, the newest final, non-disabled stepdeputeb line for this
     * part and step, ordered by header date then update time. Corps in CustomerYouChengList stop
     * there, even with 0. For others, when getLastUP is true and no quotation was found, it uses
     * the newest non-zero piecework wage for the same part, step and Rate1_.
     */
    private double getLastStepWage(String partCode, String stepCode, double rate1, boolean getLastUP, double num) {
        double result = 0;

        MysqlQuery dsStep = new MysqlQuery(this);
        dsStep.setMaximum(1);
        dsStep.add("select b.OriUP_ from %s b", "stepdeputeb");
        dsStep.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeh");
        dsStep.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode)
                .eq("h.StepCode_", stepCode).build();
        dsStep.add("and b.Final_=1 and b.Disable_=0");
        // Tier filter only with a positive quantity and the StepQuotationGrade option on. Quantity
        // 5 adds "5.000000 between MinNum_ and MaxNum_" through %f.
        if ((num > 0) && StepQuotationGrade.isOn(this)) {
            dsStep.add("and %f between MinNum_ and MaxNum_", num);
        }
        dsStep.add("order by h.TBDate_ desc,h.UpdateDate_ desc");
        dsStep.openReadonly();
        if (!dsStep.eof()) {
            result = dsStep.getDouble("OriUP_");
        }
        // For listed corps the quotation is the only source; they never fall back to earlier
        // piecework wages.
        if (CustomerList.CustomerYouChengList().contains(this.getCorpNo())) {
            return result;
        } else {
            //如果没查到工序委外单价则取上一次的计件工价
            if (getLastUP && (result == 0)) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.setMaximum(1);

                ds.add("select StepWage_ from %s ", "WorkPiece");
                ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("StepCode_", stepCode).eq("PartCode_", partCode).build();
                // Restricting to the same Rate1_ means a wage booked for one packing rate is not
                // reused for another; a different rate1 returns 0 here.
                ds.add("and Rate1_='%s' and StepWage_<>0", rate1);
                ds.add("order by AppDate_ desc");
                ds.openReadonly();
                if (!ds.eof()) {
                    result = ds.getDouble("StepWage_");
                }
            }
            return result;
        }
    }

    /**
     * Returns one record in the output head with display names added: worker and step names from
     * the entity caches, and creator and last editor names from userList.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 记录id
        String uid = headIn.getString("UID_");
        if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
            return false;
        }
        // openPiece filters by corp and UID_, so a UID_ from another corp is reported as missing.
        MysqlQuery cdsTmp = openPiece(uid);
        DataRow record = dataOut().head();
        record.copyValues(cdsTmp.current());
        // 返回员工姓名
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        record.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, record.getString("HCode_")));
        // 返回工序名称
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        record.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, record.getString("StepCode_")));
        // 返回创建人名称及修改人名称
        String appUser = record.getString("AppUser_");
        // AppName_ and UpdateName_ are resolved through the injected userList cache.
        record.setValue("AppName_", userList.getName(appUser));
        String updateUser = record.getString("UpdateUser_");
        record.setValue("UpdateName_", userList.getName(updateUser));
        return true;
    }

    /**
     * Edits one unaudited record from head values and recomputes its amount. It refuses audited
     * records and any attempt to set ToOP_ to 1 by hand; only appendToOP sets ToOP_ 1.
     */
    public boolean modify() throws DataException {
        DataRow headIn = this.dataIn().head();
        // 记录id
        String uid = headIn.getString("UID_");
        if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid)))
            return false;

        MysqlQuery cdsTmp = openPiece(uid);
        boolean fnl = cdsTmp.getBoolean("Final_");
        // Audited (Final_) records are read-only here; they must be unaudited first.
        if (DataValidateException.stopRun(Lang.as("已审核记录不允许修改"), fnl))
            return false;
        int toOP = headIn.getInt("ToOP_");
        if (DataValidateException.stopRun(Lang.as("不允许手工将报工单状态标识为已生成！"), toOP == 1))
            return false;
        cdsTmp.edit();
        cdsTmp.setValue("WorkDate_", headIn.getDatetime("WorkDate_"));
        double num = headIn.getDouble("Num_");

        double srcapNum = headIn.getDouble("SrcapNum_");
        double stepWage = headIn.getDouble("StepWage_");
        double rate1 = headIn.getDouble("Rate1_");
        double finishPartRate = headIn.getDouble("FinishPartRate_");
        // A StepTimes_ of 0 or missing is stored as 1, so the amount never drops to 0 just because
        // of it.
        int times = headIn.getInt("StepTimes_") == 0 ? 1 : headIn.getInt("StepTimes_");

        //派工明细已计件数量不允许大于生产制令数量
        if (CorpConfig.verifyWPNumMoreMakeNum(this)) {
            BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

            WorkInfo wi = new WorkInfo(this);
            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            String stepCode = cdsTmp.getString("StepCode_");
            // The stored Num_ of this record is subtracted because the new quantity replaces it
            // rather than adding to it.
            double finishNum = wi.getFinishNum(tbNo, it, stepCode) - cdsTmp.getDouble("Num_");
            double makeNum = getMakeNum(tbNo, it);
            // Only checked when CorpConfig.verifyWPNumMoreMakeNum is on. With 80 booked including
            // this record's 10, and make quantity 100, a new num of 35 gives 70 + 35 = 105 and is
            // refused; 30 gives exactly 100 and is saved.
            if ((finishNum + num) > makeNum) {
                throw new DataQueryException(String.format(
                        Lang.as("订单 %s，序 %s，工序 %s 已计件数量 %s，本次计件数量 %s，已大于生产数量 %s，不允许保存！"),
                        tbNo, it, workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode), finishNum, num, makeNum));
            }
        }

        cdsTmp.setValue("Num_", num);
        cdsTmp.setValue("SrcapNum_", srcapNum);
        cdsTmp.setValue("StepWage_", stepWage);
        cdsTmp.setValue("Rate1_", rate1);
        cdsTmp.setValue("FinishPartRate_", finishPartRate);
        cdsTmp.setValue("StepTimes_", times);
        // Amount = Num × wage × finish rate × times, at most two decimals: 20 × 0.5 × 0.9 × 2
        // gives 18.
        cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * finishPartRate * times));
        cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        // ToOP_ from the head is stored as given once 1 has been ruled out, so 0 or 2 can be set
        // here.
        cdsTmp.setValue("ToOP_", toOP);
        cdsTmp.setValue("WorkHour_", headIn.getDouble("WorkHour_"));
        cdsTmp.post();
        return true;
    }

    // 保存批量数据
    public boolean save() throws DataException {
        // Saves several edited records in one call. Each row goes through number checks, the audit
        // check and an optional make-quantity ceiling, then is written. A failed stopRun returns
        // false at once. Other exceptions are caught per row and collected as HTML paragraphs in
        // the output msg, and the method still returns true.
        DataSet dataIn = this.dataIn();
        if (DataValidateException.stopRun(Lang.as("参数不允许为空"), dataIn.eof())) {
            return false;
        }
        // 获取工序列表
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        // WorkInfo is shared by all rows, so the per-row cache updates below count earlier rows of
        // this batch in later checks.
        StringBuilder errMsg = new StringBuilder();
        WorkInfo wi = new WorkInfo(this);
        while (dataIn.fetch()) {
            // The try covers the whole row, so an exception for one row does not stop later rows;
            // rows already posted stay written.
            try {
                if (DataValidateException.stopRun(Lang.as("【数量】栏位必须填写数字，请检查是否有空格或其它字符"),
                        !Utils.isNumeric(dataIn.getString("Num_")))) {
                    return false;
                }
                if (DataValidateException.stopRun(Lang.as("【报废】栏位必须填写数字，请检查是否有空格或其它字符"),
                        !Utils.isNumeric(dataIn.getString("SrcapNum_")))) {
                    return false;
                }
                if (DataValidateException.stopRun(Lang.as("【工价】栏位必须填写数字，请检查是否有空格或其它字符"),
                        !Utils.isNumeric(dataIn.getString("StepWage_")))) {
                    return false;
                }
                if (DataValidateException.stopRun(Lang.as("【包装】栏位必须填写数字，请检查是否有空格或其它字符"),
                        !Utils.isNumeric(dataIn.getString("Rate1_")))) {
                    return false;
                }
                if (DataValidateException.stopRun(Lang.as("【成品率】栏位必须填写数字，请检查是否有空格或其它字符"),
                        !Utils.isNumeric(dataIn.getString("FinishPartRate_")))) {
                    return false;
                }
                // 记录id
                String uid = dataIn.getString("UID_");
                if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
                    return false;
                }
                // Each row loads its own record by UID_. Records of another corp are not found
                // because openPiece adds the corp filter.
                MysqlQuery cdsTmp = openPiece(uid);
                boolean fnl = cdsTmp.getBoolean("Final_");
                if (DataValidateException.stopRun(Lang.as("已审核记录不允许修改"), fnl)) {
                    return false;
                }

                cdsTmp.edit();
                cdsTmp.setValue("WorkDate_", dataIn.getDatetime("WorkDate_"));
                double num = dataIn.getDouble("Num_");
                double srcapNum = dataIn.getDouble("SrcapNum_");
                double stepWage = dataIn.getDouble("StepWage_");
                double rate1 = dataIn.getDouble("Rate1_");
                double finishPartRate = dataIn.getDouble("FinishPartRate_");
                // A StepTimes_ of 0 is treated as 1, as in modify.
                int times = dataIn.getInt("StepTimes_") == 0 ? 1 : dataIn.getInt("StepTimes_");

                String tbNo = cdsTmp.getString("TBNo_");
                //派工明细已计件数量不允许大于生产制令数量
                if (CorpConfig.verifyWPNumMoreMakeNum(this)) {
                    // Unlike modify, the make-quantity ceiling here applies only to records whose
                    // TBNo_ starts with the MK or OD type name.
                    if (tbNo.startsWith(TBType.MK.name()) || tbNo.startsWith(TBType.OD.name())) {
                        int it = cdsTmp.getInt("It_");
                        String stepCode = cdsTmp.getString("StepCode_");
                        // As in modify, the record's stored Num_ is taken off the booked total
                        // before adding the new quantity.
                        double finishNum = wi.getFinishNum(tbNo, it, stepCode) - cdsTmp.getDouble("Num_");
                        double makeNum = getMakeNum(tbNo, it);
                        if ((finishNum + num) > makeNum) {
                            throw new DataQueryException(String.format(
                                    Lang.as("订单 %s，序 %s，工序 %s 已计件数量 %s，本次计件数量 %s，已大于生产数量 %s，不允许保存！"),
                                    tbNo, it, workBatch.getOrDefault(WorkStepEntity::getStepName_, stepCode), finishNum, num, makeNum));
                        }
                        // Adds the difference to the cached total for this order line and step:
                        // stored 10, new 25, adds 15. A later row for the same line and step then
                        // sees 15 more.
                        wi.updateCache(tbNo, it, stepCode, num - cdsTmp.getDouble("Num_"));
                    }
                }
                cdsTmp.setValue("Num_", num);
                cdsTmp.setValue("SrcapNum_", srcapNum);
                cdsTmp.setValue("StepWage_", stepWage);
                cdsTmp.setValue("Rate1_", rate1);
                cdsTmp.setValue("FinishPartRate_", finishPartRate);
                cdsTmp.setValue("StepTimes_", times);
                cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * finishPartRate * times));
                cdsTmp.setValue("Remark_", dataIn.getString("Remark_"));
                // Unlike modify, save also lets the worker, process and step codes be changed.
                cdsTmp.setValue("HCode_", dataIn.getString("HCode_"));
                cdsTmp.setValue("ProcCode_", dataIn.getString("ProcCode_"));
                cdsTmp.setValue("StepCode_", dataIn.getString("StepCode_"));
                cdsTmp.setValue("WorkHour_", dataIn.getDouble("WorkHour_"));
                cdsTmp.post();
            } catch (Exception e) {
                // Error text names the row by its _it_ field, for example a row with _it_ 3
                // reports the third line and the exception message.
                errMsg.append(String.format("<p>%s</p>",
                        String.format(Lang.as("第 %d 行保存出错：%s"), dataIn.getInt("_it_"), e.getMessage())));
            }
        }
        dataOut().head().setValue("msg", errMsg.toString());
        return true;
    }

    // 单据删除
    public boolean delete() throws DataValidateException {
        // Deletes one record by UID_; audited records are refused.
        DataRow headIn = this.dataIn().head();
        // 记录id
        String uid = headIn.getString("UID_");
        if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
            return false;
        }
        MysqlQuery cdsTmp = openPiece(uid);
        boolean fnl = cdsTmp.getBoolean("Final_");
        if (DataValidateException.stopRun(Lang.as("不允许删除已审核的记录"), fnl))
            return false;
        // delete on the positioned query removes the single loaded record.
        cdsTmp.delete();
        return true;
    }

    /**
     * Deletes several records by UID_ inside one transaction. An empty UID_ or an audited record
     * returns false before tx.commit, so no deletion from that call is committed.
     */
    public boolean deleteList() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // 获取数据列表
            DataSet dataSet = this.dataIn();
            // 遍历每条数据并进行删除
            dataSet.first();
            while (dataSet.fetch()) {
                String uid = dataSet.getString("UID_");
                if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
                    return false;
                }
                MysqlQuery cdsTmp = openPiece(uid);
                boolean fnl = cdsTmp.getBoolean("Final_");
                if (DataValidateException.stopRun(Lang.as("不允许删除已审核的记录"), fnl)) {
                    return false;
                }
                cdsTmp.delete();
            }
            // Commit only runs after every record passed its checks and was deleted.
            tx.commit();
        }
        return true;
    }

    //审核
    public boolean audit() throws DataException {
        // Audits a batch inside one transaction. It requires the finish right on make.plan.manage,
        // refuses records that are already audited, and runs all audit plugins on each record
        // before marking it final.
        DataSet dataIn = this.dataIn();
        if (DataValidateException.stopRun(Lang.as("参数不允许为空"), dataIn.eof())) {
            return false;
        }

        // Permission is checked once for the whole batch before any record is touched.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        if (DataValidateException.stopRun(Lang.as("您没有员工计件审核权限，不允许审核！"), !ps.isFinish())) {
            return false;
        }

        // Plugins are collected once and then applied to every record in the loop.
        List<Plugin_SvrWorkPiece_audit> pluginsList = PluginFactory.getPlugins(this, Plugin_SvrWorkPiece_audit.class);
        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                // 记录id
                String uid = dataIn.getString("UID_");
                if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
                    return false;
                }
                MysqlQuery cdsTmp = openPiece(uid);
                boolean fnl = cdsTmp.getBoolean("Final_");
                if (DataValidateException.stopRun(Lang.as("不允许重复审核记录"), fnl)) {
                    return false;
                }
                for (Plugin_SvrWorkPiece_audit plugins : pluginsList) {
                    plugins.audit_attachValidate(this,cdsTmp);
                }
                cdsTmp.edit();
                // Status_ 2 with Final_ true marks the audited state; unaudit sets them back to 0
                // and false.
                cdsTmp.setValue("Status_", 2);
                cdsTmp.setValue("Final_", true);
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                // When CorpConfig.workPieceFnlDate is on, UpdateDate_ takes the record's work date
                // instead of now. search shows UpdateDate_ as FnlDate, so this setting decides the
                // reported audit date.
                if (CorpConfig.workPieceFnlDate(this)) {
                    cdsTmp.setValue("UpdateDate_", cdsTmp.getFastDate("WorkDate_"));
                } else {
                    cdsTmp.setValue("UpdateDate_", new Datetime());
                }
                cdsTmp.post();
            }
            tx.commit();
        }
        return true;
    }

    //获取生产制令数量
    private double getMakeNum(String tbNo, int it) {
        // Returns the order line's MakeNum_, or 0 when the line is missing. With 0 the ceiling
        // checks refuse any positive total.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select MakeNum_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("MakeNum_");
    }

    /**
     * Reverses audit for each listed record inside one transaction, using the cancel right on
     * make.plan.manage. Status_ goes to 0, Final_ to false, and the update user and time are
     * refreshed whatever the record's current state.
     */
    public boolean unaudit() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        if (DataValidateException.stopRun(Lang.as("参数不允许为空"), dataIn.eof())) {
            return false;
        }
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        if (DataValidateException.stopRun(Lang.as("您没有员工计件撤销权限，不允许撤销！"), !ps.isCancel())) {
            return false;
        }
        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                // 记录id
                String uid = dataIn.getString("UID_");
                if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
                    return false;
                }
                // No Final_ or ToOP_ check is made here, so each listed record is reset in the
                // same way.
                MysqlQuery cdsTmp = openPiece(uid);
                cdsTmp.edit();
                cdsTmp.setValue("Status_", 0);
                cdsTmp.setValue("Final_", false);
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());

                cdsTmp.post();
            }
            tx.commit();
        }
        return true;

    }

    //复制计件记录
    public boolean copyWorkPiece() throws DataValidateException {
        // Copies each selected record into new unaudited records with quantity and amount 0. The
        // head may replace the process, step and worker codes; head and row come from the same
        // dataIn.
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        if (DataValidateException.stopRun(Lang.as("参数不允许为空"), dataIn.eof())) {
            return false;
        }
        // 获取工序列表
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        dataIn.first();
        while (dataIn.fetch()) {
            String uid = dataIn.getString("UID_");
            if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid)))
                return false;

            MysqlQuery cdsOld = openPiece(uid);
            DataRow record = cdsOld.current();

            // Each head field overrides the copied value only when present; otherwise the source
            // record's value is kept.
            String procCode = headIn.hasValue("ProcCode_") ? headIn.getString("ProcCode_") : cdsOld.getString("ProcCode_");
            String hCode = headIn.hasValue("HCode_") ? headIn.getString("HCode_") : cdsOld.getString("HCode_");
            String stepCode = headIn.hasValue("StepCode_") ? headIn.getString("StepCode_") : cdsOld.getString("StepCode_");

            // An empty buffer opened with maximum 0. It has no corp filter, which does not matter
            // since no rows are read.
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s ", "WorkPiece");
            cdsTmp.setMaximum(0);
            cdsTmp.open();
            // Worker codes are split on a backtick here, not a comma as in scanQrcodeAppend: "A`B"
            // creates two copies.
            String[] hCodes = hCode.split("`");
            for (int i = 0; i < hCodes.length; i++) {
                hCode = hCodes[i];
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", this.getCorpNo());
                if ("164003".equals(this.getCorpNo()))
                    cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
                else
                    cdsTmp.setValue("WorkDate_", new FastDate());
                cdsTmp.setValue("ProcCode_", procCode);
                cdsTmp.setValue("HCode_", hCode);
                cdsTmp.setValue("StepCode_", stepCode);
                // copyRecord carries over the order, line, part, remark, packing rate, finish rate
                // and dispatch plan from the source row.
                cdsTmp.copyRecord(record, "TBNo_", "It_", "PartCode_", "Remark_", "Rate1_", "FinishPartRate_", "WKNo_");

                // The wage is looked up again for the possibly new step, with quantity 0 so the
                // quotation tier filter is skipped.
                double stepWage = getLastStepWage(cdsTmp.getString("PartCode_"), stepCode, cdsTmp.getDouble("Rate1_"), true, 0);
                if (stepWage == 0) {
                    WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                    if (entity != null) {
                        stepWage = entity.getStepWage_();
                    }
                }
                cdsTmp.setValue("StepWage_", stepWage);//工价
                // Copies start with quantity and amount 0, so they add nothing to totals until
                // edited.
                cdsTmp.setValue("Num_", 0);
                cdsTmp.setValue("Amount_", 0);
                cdsTmp.setValue("Status_", 0);
                cdsTmp.setValue("Final_", false);

                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("AppUser_", this.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.post();
            }
        }
        return true;
    }

    // 批量生成报工单(对勾选数据转报工单)
    public boolean appendToOP() throws DataException, ServiceExecuteException {
        // Turns the selected records into one OP document. It checks the head fields, refuses any
        // record already converted (ToOP_ 1) or marked as not needing an OP (ToOP_ 2), groups the
        // audited ones by order, line and process, creates the document, then stamps its number on
        // each selected audited record.
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String deptCode = headIn.getString("DeptCode_");
        String takeDept = headIn.getString("TakeDept_");
        String workType = headIn.getString("WorkType_");
        String whCode = headIn.getString("WHCode_");
        String tbDate = headIn.getString("TBDate_");
        if (DataValidateException.stopRun(Lang.as("报工日期不允许为空！"), "".equals(tbDate)))
            return false;
        if (DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode)))
            return false;
        // The transfer department is required unless WorkType_ is "2".
        if (DataValidateException.stopRun(Lang.as("非最终制程，转出部门不允许为空！"), !"2".equals(workType) && "".equals(takeDept)))
            return false;
        if (DataValidateException.stopRun(Lang.as("仓别不允许为空！"), "".equals(whCode)))
            return false;
        List<String> items = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            // 记录ID
            String uid = dataIn.getString("UID_");
            MysqlQuery ds = openPiece(uid);
            // Both ToOP_ checks throw, so one bad record aborts the whole call before anything is
            // created.
            if (ds.getInt("ToOP_") == 1) {
                throw new DataQueryException(String.format(
                        Lang.as("订单号 %s，序 %s，制程 %s 已生成报工单，不允许重复生成！"), ds.getString("TBNo_"),
                        ds.getInt("It_"), ds.getString("ProcCode_")));
            }
            if (ds.getInt("ToOP_") == 2) {
                throw new DataQueryException(String.format(
                        Lang.as("订单号 %s，序 %s，制程 %s 已标识为不需生成报工单，不允许生成！"), ds.getString("TBNo_"),
                        ds.getInt("It_"), ds.getString("ProcCode_")));
            }
            items.add(uid);
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("w.CorpNo_", this.getCorpNo());
        // Only audited records are grouped; unaudited selections are left out here and skipped
        // again when stamping.
        f1.byField("w.Final_", true);
        // byRange limits the grouping to the UIDs collected from the selection.
        f1.byRange("w.UID_", items.toArray(new String[0]));
        f1.add("select w.TBNo_,w.It_,w.PartCode_,w.ProcCode_,sum(w.Num_) as Num_,sum(w.SrcapNum_) as SrcapNum_,");
        // The packing rate for the OP lines comes from the part's BoxNum_, not from the records'
        // own Rate1_.
        f1.add("pi.BoxNum_ as Rate1_ from %s w ", "WorkPiece");
        f1.add("inner join %s pi on w.CorpNo_=pi.CorpNo_ and w.PartCode_=pi.Code_", "PartInfo");
        // The group-by text goes in through setOrderText so it is placed after the WHERE clause
        // that BuildQuery builds.
        f1.setOrderText("group by w.TBNo_,w.It_,w.ProcCode_");
        MysqlQuery ds1 = f1.open();

        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = new DataSet();
            // The header and body are built in a local DataSet, which is then handed to the OP
            // append service.
            appendOPH(dataSet, deptCode, takeDept, workType, whCode, tbDate);
            appendOPB(ds1, dataSet, deptCode);
            // The OP document is created first and its number stamped on every selected audited
            // record. Both happen inside tx and commit together.
            String tbNo = ManufactureServices.TAppODToTB.Append.callLocal(this, dataSet).getHeadOutElseThrow().getString("TBNo_");
            this.dataOut().head().setValue("TBNo_", tbNo);
            // Update
            dataIn.first();
            while (dataIn.fetch()) {
                // 记录ID
                String uid = dataIn.getString("UID_");
                MysqlQuery ds = openPiece(uid);
                // Skips unaudited selections, matching the Final_ filter used for grouping, so
                // only records counted in the OP get its number.
                if (!ds.getBoolean("Final_"))
                    continue;
                ds.edit();
                ds.setValue("ToOP_", 1);
                ds.setValue("OPNo_", tbNo);
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    // 批量更新修改日期
    public boolean modifyDateList() throws DataValidateException {
        // Sets WorkDate_ on each listed record to the head's workDate inside one transaction. No
        // Final_ check is made, so audited records change as well.
        DataRow headIn = this.dataIn().head();
        String workDate = headIn.getString("workDate");
        DataSet dataIn = this.dataIn();
        if (DataValidateException.stopRun(Lang.as("参数不允许为空"), dataIn.eof())) {
            return false;
        }
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                // 记录id
                String uid = dataIn.getString("UID_");
                if (DataValidateException.stopRun(Lang.as("记录ID不允许为空"), "".equals(uid))) {
                    return false;
                }
                MysqlQuery cdsTmp = openPiece(uid);
                cdsTmp.edit();
                // The date is stored from the head string as given.
                cdsTmp.setValue("WorkDate_", workDate);
                cdsTmp.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Recomputes wage and amount for the listed records. The wage comes from quotations only
     * (getLastUP false), then the step default, and records whose lookup still gives 0 keep their
     * old values.
     */
    public boolean updateWage(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (DataValidateException.stopRun(Lang.as("更新失败，传入参数为空！"), dataIn.eof())) {
            return false;
        }
        // 获取工序列表
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        // distinct removes repeated UIDs, so [a, a, b] becomes [a, b]. That matters because
        // openPiece(List) requires the row count to equal the list size.
        List<String> uidList = dataIn.records().stream().map(item -> item.getString("UID_")).distinct().toList();
        MysqlQuery cdsTmp = openPiece(uidList);
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String stepCode = cdsTmp.getString("StepCode_");
            double rate1 = cdsTmp.getDouble("Rate1_");
            double num = cdsTmp.getDouble("Num_");
            // Each record's own quantity selects the quotation tier when grading is on.
            double stepWage = this.getLastStepWage(partCode, stepCode, rate1, false, num);
            if (stepWage == 0) {
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            if (stepWage != 0) {
                cdsTmp.edit();
                cdsTmp.setValue("StepWage_", stepWage);
                // A StepTimes_ of 0 is treated as 1: Num 40, wage 0.25, rate 1, times 0 gives 10.
                int times = cdsTmp.getInt("StepTimes_") == 0 ? 1 : cdsTmp.getInt("StepTimes_");
                cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", cdsTmp.getDouble("Num_") * stepWage * cdsTmp.getDouble("FinishPartRate_") * times));
                cdsTmp.post();
            }
        }
        return true;
    }

    /**
     * Fills the OP header with its type, corp, date, department, transfer department, warehouse
     * and work type. Its counters and totals start at 0 and its status is unaudited.
     */
    private void appendOPH(DataSet dataSet, String deptCode, String takeDept, String workType, String whCode, String tbDate) {
        DataRow headIn = dataSet.head();
        headIn.setValue("TB_", TBType.OP.name());
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        headIn.setValue("PlanNum_", 0);
        headIn.setValue("WorkNum_", 0);
        headIn.setValue("PrintTimes_", 0);
        headIn.setValue("WorkTime_", 0);
        headIn.setValue("TAmount_", 0);
        headIn.setValue("WorkType_", workType);
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("TakeDept_", takeDept);
    }

    /**
     * Writes one OP body line per grouped row. Line numbers follow the group order, and quantity,
     * packing count, unit price and amount are derived per line.
     */
    private void appendOPB(MysqlQuery ds1, DataSet dataSet, String deptCode) {
        ds1.first();
        while (ds1.fetch()) {
            dataSet.append();
            dataSet.setValue("CorpNo_", this.getCorpNo());
            dataSet.setValue("It_", ds1.recNo());
            dataSet.setValue("OrdNo_", ds1.getString("TBNo_"));
            dataSet.setValue("OrdIt_", ds1.getInt("It_"));
            dataSet.setValue("ProcCode_", ds1.getString("ProcCode_"));
            dataSet.setValue("PartCode_", ds1.getString("PartCode_"));
            // A BoxNum_ of 0 is replaced by 1 so the Num1_ division below never divides by zero.
            if (ds1.getDouble("Rate1_") == 0) {
                dataSet.setValue("Rate1_", 1);
            } else {
                dataSet.setValue("Rate1_", ds1.getDouble("Rate1_"));
            }
            dataSet.setValue("OutNum_", ds1.getDouble("Num_"));
            dataSet.setValue("SrcapNum_", ds1.getDouble("SrcapNum_"));
            // Num_ counts good and scrapped pieces: 90 good plus 10 scrap gives 100.
            dataSet.setValue("Num_", dataSet.getDouble("OutNum_") + dataSet.getDouble("SrcapNum_"));
            // Packing count = total / rate: 100 pieces at a rate of 20 gives 5.
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            dataSet.setValue("Final_", false);
            // The unit price is looked up with the good quantity only. The amount then multiplies
            // the total including scrap: 100 × 0.3 gives 30.
            dataSet.setValue("OriUP_", getOriUP(deptCode, ds1.getString("PartCode_"), ds1.getString("ProcCode_"), ds1.getDouble("Num_")));
            dataSet.setValue("Amount_", dataSet.getDouble("Num_") * dataSet.getDouble("OriUP_"));
        }
    }

    //获取委外单价
    private Object getOriUP(String deptCode, String partCode, String procCode, double num) {
        // Starts from the manufacturing price on an audited BOM line for this process and part,
        // limited to untyped or MBOM BOMs. A later source may replace it. Returns 0 when nothing
        // matches.
        MysqlQuery ds1 = new MysqlQuery(this);
        ds1.add("select l2.MakeUP_ from %s l2 ", "BOML2");
        ds1.add("inner join %s b on l2.CorpNo_=b.CorpNo_ and l2.TBNo_=b.TBNo_", "BOMB");
        ds1.addWhere().eq("l2.CorpNo_", this.getCorpNo()).eq("l2.ProcCode_", procCode)
                .eq("b.PartCode_", partCode).build();
        // "MBOM" is passed through %s, so lines with an empty BomType_ or MBOM both qualify.
        ds1.add("and l2.Final_=1 and (l2.BomType_='' or l2.BomType_='%s') and b.Final_=1", "MBOM");
        ds1.open();
        double oriUP = ds1.eof() ? 0 : ds1.getDouble("MakeUP_");

        //指定帐套优先取该部门最近一次已审核的单价
        if ("164003".equals(this.getCorpNo())) {
            // Only corp 164003 first tries the newest audited daily-report price for this
            // department, part and process. When one exists it is returned at once and the
            // outsourcing quotation below is never read.
            MysqlQuery dsOP = new MysqlQuery(this);
            dsOP.setMaximum(1);
            dsOP.add("select b.OriUP_ from %s b ", "ProDayB");
            dsOP.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "ProDayH");
            dsOP.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode)
                    .eq("b.ProcCode_", procCode).eq("h.DeptCode_", deptCode).build();
            dsOP.add("and b.Final_=1 ");
            dsOP.add("order by h.TBDate_ desc ");
            dsOP.open();
            if (!dsOP.eof()) {
                return dsOP.getDouble("OriUP_");
            }
        }

        // The newest audited process-outsourcing quotation for this department, process and part,
        // when present, replaces the BOM price.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.DeptCode_", deptCode);
        f.byField("h.ProcCode_", procCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        // Tier filter only with a positive quantity and the SupplyQuotationGrade option on: 90
        // adds "90.000000 between MinNum_ and MaxNum_".
        if ((num > 0) && SupplyQuotationGrade.isOn(this)) {
            f.byParam(String.format("%f between MinNum_ and MaxNum_", num));
        }
        f.add("select OriUP_ from %s h", "ProcDeputeH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        f.setOrderText("order by h.TBDate_ desc");
        f.open();
        // With no quotation the BOM price, or 0, is returned.
        if (!f.dataSet().eof()) {
            oriUP = f.dataSet().getDouble("OriUP_");
        }
        return oriUP;
    }

    /**
     * Loads one record of the current corp by UID_. It returns the open query positioned on that
     * row, ready for edit, post or delete. If stopRun returns true for a missing row, the caller
     * gets null.
     */
    private MysqlQuery openPiece(String uid) throws DataValidateException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "WorkPiece");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("UID_", uid).build();
        cdsTmp.open();
        if (DataValidateException.stopRun(Lang.as("计件记录不存在"), cdsTmp.eof())) {
            return null;
        }
        return cdsTmp;
    }

    /**
     * Loads several records by UID_ in one query. The result must hold exactly as many rows as the
     * list, so a list with a repeated or unknown UID_ fails this check.
     */
    private MysqlQuery openPiece(List<String> uidList) throws DataValidateException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "WorkPiece");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).in("UID_", uidList).build();
        cdsTmp.open();
        if (DataValidateException.stopRun(Lang.as("计件记录不存在"), cdsTmp.size() != uidList.size())) {
            return null;
        }
        return cdsTmp;
    }

    // 按派工单及勾选的工序导入计件
    public boolean importWorkPiece() throws DataException {
        // Books the checked steps of one dispatch plan in a single call. Each checked step gets a
        // record for the worker typed for it, and steps with no worker are skipped. Order, line
        // and part come from the plan and must match through checkData before anything is written.
        DataRow headIn = this.dataIn().head();

        // stepDs is rebuilt from the JSON in the head field stepDs and holds one row per checked
        // step.
        DataSet stepDs = new DataSet().setJson(headIn.getString("stepDs"));   // 勾选的工序Ds

        String wkNo = headIn.getString("WKNo_");//派工单号
        if (DataValidateException.stopRun(Lang.as("派工单号不允许为空"), "".equals(wkNo)))
            return false;

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        MysqlQuery f2 = new MysqlQuery(this);
        f2.add("select w.OrdNo_,w.OrdIt_,o.PartCode_ from %s w", "WorkPlan");
        f2.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        f2.addWhere().eq("w.CorpNo_", this.getCorpNo()).eq("w.TBNo_", wkNo).build();
        DataSet dr = f2.open();
        if (DataValidateException.stopRun(String.format(Lang.as("查询不到该派工单号%s !"), wkNo), dr.eof())) {
            return false;
        }

        String procCode = headIn.getString("ProcCode_");//制程代码
        if (DataValidateException.stopRun(Lang.as("制程代码不允许为空"), "".equals(procCode)))
            return false;

        String tbNo = dr.getString("OrdNo_");
        if (DataValidateException.stopRun(Lang.as("订单单号不允许为空"), "".equals(tbNo))) {
            return false;
        }
        String it = dr.getString("OrdIt_");
        if (DataValidateException.stopRun(Lang.as("订单单序不允许为空"), "".equals(it))) {
            return false;
        }
        String partCode = dr.getString("PartCode_");
        if (DataValidateException.stopRun(Lang.as("商品料号不允许为空"), "".equals(partCode))) {
            return false;
        }

        // Thrown mismatch stops the import before any step is appended.
        checkData(ds, tbNo, it, partCode);

        while (stepDs.fetch()) {
            // The worker for a step is read from the head field named "StepCode_" plus the step's
            // 1-based position; the second checked step reads StepCode_2.
            String hCode = headIn.getString("StepCode_" + stepDs.recNo());//员工代码;
            if (Utils.isEmpty(hCode)) {
                continue;
            }

            String stepCode = stepDs.getString("StepCode_");
            if (DataValidateException.stopRun(Lang.as("工序代码不允许为空"), "".equals(stepCode)))
                return false;

            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("ProcCode_", procCode);
            cdsTmp.setValue("StepCode_", stepCode);
            cdsTmp.setValue("HCode_", hCode);
            if ("164003".equals(this.getCorpNo()))
                cdsTmp.setValue("WorkDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            else
                cdsTmp.setValue("WorkDate_", new FastDate());
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("It_", it);
            cdsTmp.setValue("WKNo_", wkNo);
            cdsTmp.setValue("PartCode_", partCode);
            // Scrap quantity comes from the head when given, otherwise 0.
            cdsTmp.setValue("SrcapNum_", headIn.hasValue("SrcapNum_") ? headIn.getDouble("SrcapNum_") : 0);
            cdsTmp.setValue("StepTimes_", 1);
            // The head remark is stored only when the OEM_214021 plugin is enabled for this
            // handle.
            if (headIn.hasValue("Remark_") && PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
            }
            double finishPartRate = this.getLastRate(partCode, stepCode, "FinishPartRate_");
            cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
            double rate1 = this.getLastRate(partCode, stepCode, "Rate1_");
            cdsTmp.setValue("Rate1_", rate1);
            // A non-zero StepWage_ in the head wins. Only 0 or missing falls back to quotation,
            // last wage and step default.
            double stepWage = headIn.getDouble("StepWage_");
            if (stepWage == 0) {
                stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, 1);
                if (stepWage == 0) {
                    WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                    if (entity != null) {
                        stepWage = entity.getStepWage_();
                    }
                }
            }
            cdsTmp.setValue("StepWage_", stepWage);
            // Quantity is SWNum_ when given, otherwise 1, and the amount is computed from whatever
            // was stored.
            cdsTmp.setValue("Num_", headIn.hasValue("SWNum_") ? headIn.getDouble("SWNum_") : 1);
            cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", cdsTmp.getDouble("Num_") * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            // Corp 214021 with a head Num_ overrides the quantity. The amount is recomputed so it
            // still matches: Num 12, wage 0.5, rate 1 gives 6.
            if ("214021".equals(this.getCorpNo()) && headIn.hasValue("Num_")) {
                cdsTmp.setValue("Num_", headIn.getDouble("Num_"));
                cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", cdsTmp.getDouble("Num_") * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
            }
            cdsTmp.setValue("Status_", 0);
            cdsTmp.setValue("Final_", false);
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Writes one record for a spreadsheet line: dispatch plan, worker, process, step, quantity,
     * remark and optional scrap from the head. Order, line and part come from the plan. On success
     * it returns the new record's UID_ and a message in a new output row.
     */
    public boolean importExcel() throws DataException {
        DataRow headIn = dataIn().head();
        Datetime workDate = headIn.getDatetime("WorkDate_");
        String WKNo = headIn.getString("WKNo_");
        String hCode = headIn.getString("HCode_");
        String procCode = headIn.getString("ProcCode_");
        String stepCode = headIn.getString("StepCode_");
        // Quantity is read as an int, both for Num_ and for the amount.
        int num = headIn.getInt("Num_");
        String remark = headIn.getString("Remark_");

        MysqlQuery f2 = new MysqlQuery(this);
        f2.add("select w.OrdNo_,w.OrdIt_,o.PartCode_ from %s w", "WorkPlan");
        f2.add("inner join %s o on w.CorpNo_=o.CorpNo_ and w.OrdNo_=o.TBNo_ and w.OrdIt_=o.It_", "OrdB");
        f2.addWhere().eq("w.CorpNo_", this.getCorpNo()).eq("w.TBNo_", WKNo).build();
        DataSet dr = f2.open();
        if (DataValidateException.stopRun(String.format(Lang.as("查询不到该派工单号%s !"), WKNo), dr.eof())) {
            return false;
        }
        // The plan fields are read from f2, which is the same query whose result was checked
        // above.
        String tbNo = f2.getString("OrdNo_");
        int it = f2.getInt("OrdIt_");
        String partCode = f2.getString("PartCode_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s'", "WorkPiece", this.getCorpNo());
        cdsTmp.setMaximum(0);
        cdsTmp.open();

        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", this.getCorpNo());
        cdsTmp.setValue("ProcCode_", procCode);
        cdsTmp.setValue("StepCode_", stepCode);
        cdsTmp.setValue("HCode_", hCode);
        cdsTmp.setValue("WorkDate_", workDate);
        cdsTmp.setValue("TBNo_", tbNo);
        cdsTmp.setValue("It_", it);
        cdsTmp.setValue("WKNo_", WKNo);
        cdsTmp.setValue("PartCode_", partCode);
        cdsTmp.setValue("Num_", num);
        cdsTmp.setValue("SrcapNum_", headIn.hasValue("SrcapNum_") ? headIn.getDouble("SrcapNum_") : 0);
        double finishPartRate = this.getLastRate(partCode, stepCode, "FinishPartRate_");
        cdsTmp.setValue("FinishPartRate_", finishPartRate == 0 ? 1 : finishPartRate);
        double rate1 = this.getLastRate(partCode, stepCode, "Rate1_");
        cdsTmp.setValue("Rate1_", rate1);
        double stepWage = 0;
        // A head StepWage_ is used as it is when present; only when absent does the usual lookup
        // order apply.
        if (headIn.hasValue("StepWage_")) {
            stepWage = headIn.getDouble("StepWage_");
        } else {
            stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, 1);
            if (stepWage == 0) {
                // 获取工序列表
                BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
                WorkStepEntity entity = workBatch.get(stepCode).orElse(null);
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
        }
        cdsTmp.setValue("StepWage_", stepWage);
        // Amount uses the int quantity: 8 × 0.75 × 1 gives 6.
        cdsTmp.setValue("Amount_", Utils.formatFloat("0.##", num * stepWage * cdsTmp.getDouble("FinishPartRate_") * 1));
        cdsTmp.setValue("Status_", 0);
        cdsTmp.setValue("Final_", false);
        cdsTmp.setValue("Remark_", remark);
        cdsTmp.setValue("StepTimes_", 1);
        cdsTmp.setValue("AppUser_", this.getUserCode());
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.setValue("UpdateUser_", this.getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();

        // The output row carries result true, the UID_ read back from the posted row and a success
        // message.
        dataOut().createDataRow()
                .setValue("result", true)
                .setValue("UID_", cdsTmp.getString("UID_"))
                .setValue("msg", Lang.as("导入成功"));
        return true;
    }

    // 获取默认的部门员工
    public boolean defaultInfo() throws DataQueryException {
        // Returns the current user's defaults: staff codes and names, default process code and
        // name, and the planned quantity for the head's dispatch plan.
        DataRow headIn = this.dataIn().head();
        String staffCode = getUserOption(BomStaffCode.class.getSimpleName());
        // 获取员工名称
        BatchCache<PhrEntity> ph = EntityQuery.findBatch(this, PhrEntity.class);
        StringBuffer staffName = new StringBuffer();
        if (!Utils.isEmpty(staffCode)) {
            String[] staffCodes = staffCode.split(",");
            // Every code except the last is written as name plus comma, and the last without one.
            // Codes unknown to the staff cache are skipped: "A,B,C" with B unknown gives
            // "nameA,nameC", and "A,B" with B unknown gives "nameA,".
            for (int i = 0; i < staffCodes.length - 1; i++) {
                if (ph.get(staffCodes[i]).isPresent()) {
                    staffName.append(ph.getOrDefault(PhrEntity::getName_, staffCodes[i])).append(",");
                }
            }
            if (ph.get(staffCodes[staffCodes.length - 1]).isPresent()) {
                staffName.append(ph.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length - 1]));
            }
        }

        String procCode = getUserOption(BAOPDefaultProcCode.class.getSimpleName());
        // 获取制程名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        // 获取派工列表
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.add("select Num_ from %s", "WorkPlan");
        // Planned quantity comes from the first WorkPlan row for the given number, 0 when there is
        // none.
        MysqlQuery planQuery = f.openReadonly();
        // 返回数据
        dataOut().head().setValue("staffCode", staffCode);
        dataOut().head().setValue("staffName", staffName);
        dataOut().head().setValue("Num", planQuery.eof() ? 0 : planQuery.getDouble("Num_"));
        dataOut().head().setValue("procCode", procCode);
        dataOut().head().setValue("procName", procName);
        return true;
    }

    private String getUserOption(String code) throws DataQueryException {
        // Reads one user option for the current user through the CSP option service. A failed call
        // throws DataQueryException with the service message, and a missing option gives "".
        DataSet ds = CspServer.target(ApiUserOption.class).getOptionValue(
                this, DataRow.of("UserCode_", this.getUserCode(), "Code_", code));
        if (ds.isFail()) {
            throw new DataQueryException(ds.message());
        }
        return ds.eof() ? "" : ds.getString("Value_");
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode; service calls do not use this entry point.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWorkPiece.class);
    }


    /**
     * 登记生产序列号的工序扫描并更新计件
     * */
    @DataValidates({
            // All four fields must be present before the method body runs.
            @DataValidate("step_code_"),
            @DataValidate("serial_no_"),
            @DataValidate("staff_code_"),
            @DataValidate("wk_no_")
    })
    public DataSet appendSerialNo(IHandle handle, DataRow headIn) {
        // 获取数据
        String stepCode = headIn.getString("step_code_");
        // Records a production serial number's scan at a step of a dispatch plan. In order it
        // checks: the plan, its order line, the part's process list containing the step, the
        // serial, no pending or in-progress repair, the step belonging to the plan's process, and
        // no defect scan for the serial. Then it inserts the scan, the plan's start time once,
        // piecework when the step pays by piece, and progress when the step updates it. Errors
        // come back as messages, not exceptions.
        String serialNo = headIn.getString("serial_no_");
        String staffCode = headIn.getString("staff_code_");
        String wkNo = headIn.getString("wk_no_");
        DataSet dataSet = new DataSet();
        // 该派工单是否存在
        EntityOne<WorkplanEntity> workPlanEntity = EntityOne.open(handle, WorkplanEntity.class, wkNo);
        // A missing plan ends the call with a message; nothing has been written yet.
        if (workPlanEntity.isEmpty()) {
            return dataSet.setMessage(Lang.as("派工单不存在") + wkNo);
        }
        WorkplanEntity workplan = workPlanEntity.get();
        String procCode = workplan.getProcCode_();
        String ordNo = workplan.getOrdNo_();
        int ordIt = workplan.getOrdIt_();
        // 该生产制令是否存在
        EntityOne<OrdBodyEntity> ordB = EntityOne.open(handle, OrdBodyEntity.class, ordNo, String.valueOf(ordIt));
        // The order line is looked up by the plan's order number and its line as text.
        if (ordB.isEmpty()) {
            return dataSet.setMessage(Lang.as(Lang.as("生产制令单不存在")));
        }
        OrdBodyEntity ord = ordB.get();
        String partCode = ord.getPartCode_();
        // 是否存在生产工艺
        EntityMany<TechnologicalProcessEntity> techs = EntityMany.open(handle, TechnologicalProcessEntity.class, partCode);
        // The part must have at least one technological process entry before any step check is
        // possible.
        if (techs.isEmpty()) {
            return dataSet.setMessage(Lang.as("请先设置产品生产工艺"));
        }
        List<String> stepCodes = techs.stream().map(TechnologicalProcessEntity::getStep_code_).toList();
        // The scanned step must appear in the part's process list.
        if (!stepCodes.contains(stepCode)) {
            return dataSet.setMessage("录入工序与生产工艺不一致");
        }
        // 该序列号是否存在，存在则获取数量
        EntityOne<MakeSerialInfoEntity> makeSNEntity = EntityOne.open(handle, MakeSerialInfoEntity.class, serialNo);
        if (makeSNEntity.isEmpty()) {
            return dataSet.setMessage(Lang.as("生产序列号不存在 ") + wkNo);
        }
        MakeSerialInfoEntity makeInfo = makeSNEntity.get();
        // 该序列号是否已是维修状态
        Optional<MakeRepairEntity> repair = EntityMany.open(this, MakeRepairEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("make_sn_", serialNo);
        }).stream().filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修) || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中)).findFirst();
        // Any repair of this serial in either of the two unfinished repair statuses blocks the
        // scan.
        if (repair.isPresent()) {
            return dataSet.setMessage(Lang.as("生产序列号处于维修状态"));
        }
        // 判断工序是否属于该派工单的制程
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        Optional<WorkStepEntity> optional = stepList.get(stepCode);
        if (optional.isEmpty()) {
            return dataSet.setMessage(Lang.as("工序代码不存在！") + stepCode);
        }
        WorkStepEntity step = optional.get();
        String stepProc = step.getProcCode_();
        // The step must belong to the same process as the dispatch plan.
        if (!procCode.equals(stepProc)) {
            return dataSet.setMessage("录入工序与派工单制程不一致");
        }
        // 列举过站信息
        Optional<MakeSerialScanEntity> defectOpt = EntityMany.open(handle, MakeSerialScanEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("serial_no_", serialNo);
        }).stream().filter(MakeSerialScanEntity::getDefect_).findFirst();
        // A defect flag on any earlier scan of this serial, at any step, blocks it, and the
        // message names that step.
        if (defectOpt.isPresent()) {
            MakeSerialScanEntity item = defectOpt.get();
            String stepFail = item.getStep_code_();
            String stepTemp = stepList.getOrDefault(WorkStepEntity::getStepName_, stepFail);
            return dataSet.setMessage(String.format(Lang.as("【%s】生产工序标记为 FAIL"), stepTemp));
        }
        // 获取工序对应的序列号
        EntityMany<MakeSerialScanEntity> scans = EntityMany.open(handle, MakeSerialScanEntity.class,
                (Consumer<SqlWhere>) where -> {
                    where.eq("wk_no_", wkNo);
                    where.eq("step_code_", stepCode);
                });
        // Today's scans of this plan and step are matched by comparing each creation date string
        // with today's date string.
        String today = new FastDate().getDate();
        List<String> todays = scans.stream()
                .filter(item -> item.getCreate_time_().getDate().equals(today))
                .map(MakeSerialScanEntity::getSerial_no_).toList();
        // Serial records of the plan keyed by make_sn_. Only today's scanned serials found here
        // add their quantity to outNum.
        Map<String, MakeSerialInfoEntity> serials = EntityMany.open(this, MakeSerialInfoEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("wk_no_", wkNo);
        }).map(MakeSerialInfoEntity::getMake_sn_);
        // outNum does not yet include the current serial, whose scan is inserted below; the
        // progress step adds it separately. Three earlier serials of 10 give 30.
        AtomicReference<Double> outNum = new AtomicReference<>();
        outNum.set(0.0D);
        todays.forEach(makeSN -> {
            if (serials.containsKey(makeSN)) {
                Double value = outNum.get();
                value += serials.get(makeSN).getNum_();
                outNum.set(value);
            }
        });
        // 是否已登记该序列号
        EntityOne<MakeSerialScanEntity> makeScanOne = EntityOne.open(handle, MakeSerialScanEntity.class, stepCode, serialNo);
        // A serial already scanned at this step returns success without touching piecework or
        // progress, so scanning it again changes nothing.
        if (makeScanOne.isPresent()) {
            return dataSet.setOk();
        } else {
            // orElseInsert writes the scan row with step, serial, staff and plan, since the entity
            // is not present at this point.
            makeScanOne.orElseInsert(item -> {
                item.setStep_code_(stepCode);
                item.setSerial_no_(serialNo);
                item.setStaff_code_(staffCode);
                item.setWk_no_(wkNo);
            });
        }
        // 是否已产生开始扫描时间
        EntityMany<WorkStepTimeEntity> wstMany = EntityMany.open(this, WorkStepTimeEntity.class, wkNo);
        // A start-time row is written only for the plan's first scan; later scans leave it.
        if (wstMany.isEmpty()) {
            wstMany.insert(item -> {
                item.setCorp_no_(this.getCorpNo());
                item.setWk_no_(wkNo);
                item.setDept_code_(workplan.getDeptCode_());
                item.setType_(WorkStepTimeEntity.StepTypeEnum.start);
                item.setStep_time_(new Datetime());
            });
        }
        // 生产序列号的成品数量
        double stepNum = makeInfo.getNum_();
        // 是否更新计件
        if (step.getPiecework_()) {
            // The record is matched by process, step, staff and plan. An existing one accumulates
            // the serial's quantity; otherwise a new record is created.
            EntityMany<WorkpieceEntity> entityMany = EntityMany.open(handle, WorkpieceEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("ProcCode_", procCode);
                where.eq("StepCode_", stepCode);
                where.eq("HCode_", staffCode);
                where.eq("WKNo_", wkNo);
            });
            if (entityMany.isPresent()) {
                WorkpieceEntity item = entityMany.get(0);
                item.setNum_(item.getNum_() + stepNum);
                // Amount is recomputed from all factors: Num 20 plus 5 gives 25, × wage 0.5 × rate
                // 1 × times 1 gives 12.5.
                item.setAmount_(item.getNum_() * item.getStepWage_() * item.getFinishPartRate_() * item.getStepTimes_());
                entityMany.post(item);
            } else {
                WorkpieceEntity entity = new WorkpieceEntity();
                entity.setProcCode_(procCode);
                entity.setStepCode_(stepCode);
                entity.setHCode_(staffCode);
                entity.setWorkDate_(new FastDate());
                entity.setTBNo_(ordNo);
                entity.setIt_(ordIt);
                entity.setWKNo_(wkNo);
                entity.setPartCode_(partCode);
                entity.setNum_(stepNum);
                entity.setSrcapNum_(0.0D);
                entity.setStepTimes_(1);
                double finishPartRate = this.getLastRate(partCode, stepCode, "FinishPartRate_");
                entity.setFinishPartRate_(finishPartRate == 0 ? 1.0 : finishPartRate);
                double rate1 = this.getLastRate(partCode, stepCode, "Rate1_");
                entity.setRate1_(rate1);
                double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true, 1);
                if (stepWage == 0) {
                    // The step was confirmed present in the cache earlier, so this get has a
                    // value.
                    stepWage = stepList.get(stepCode).get().getStepWage_();
                }
                entity.setStepWage_(stepWage);
                entity.setAmount_(entity.getNum_() * entity.getStepWage_() * entity.getFinishPartRate_() * entity.getStepTimes_());
                entity.setStatus_(0);
                entity.setFinal_(false);
                entityMany.post(entity);
            }
        }
        // 更新制程进度
        if (step.getDataUpdate_() == WorkStepEntity.DataUpdateEnum.更新制程进度) {
            // Progress quantity = today's earlier serials plus this one: 30 + 10 gives OutNum_ 40
            // for SvrODToTBCreateOPByWKNo.
            Double value = outNum.get();
            value += stepNum;
            SvrODToTBCreateOPByWKNo svrOP = SpringBean.get(SvrODToTBCreateOPByWKNo.class);
            DataSet dataOP = svrOP.execute(handle, DataRow.of("WKNo_", wkNo, "OutNum_", value).toDataSet());
            // A failed progress update returns its message, but the scan and piecework changes
            // made earlier in this call are already written.
            if (dataOP.isFail()) {
                return dataSet.setMessage(dataOP.message());
            }
            String opNo = dataOP.head().getString("TBNo_");
            dataSet.head().setValue("OPNo_", opNo);
        }
        return dataSet.setOk();
    }

    public DataSet getStaffScanNum(IHandle handle, DataRow headIn) {
        // Returns every scan of a plan at a step, with head flags: whether the given serial is
        // among them, the UID_ of this staff member's piecework record (0 if none), and the scan
        // count. A missing step, plan or staff code returns an empty successful DataSet.
        String stepCode = headIn.getString("step_code_");
        String wkNo = headIn.getString("wk_no_");
        String staffCode = headIn.getString("staff_code_");
        String serialNo = headIn.getString("serialNo");
        if (Utils.isEmpty(stepCode) || Utils.isEmpty(wkNo) || Utils.isEmpty(staffCode)) {
            return new DataSet().setOk();
        }
        // Finds this staff member's piecework record for the step and plan; only its UID_ is read.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select UID_ from %s", "WorkPiece");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("StepCode_", stepCode).eq("HCode_", staffCode).eq("WKNo_", wkNo).build();
        ds.open().disableStorage();
        // 堆叠表单扫描情况
        DataSet dataOut = EntityQuery.findDataSet(handle, MakeSerialScanEntity.class, (SqlWhere where) -> {
            where.eq("wk_no_", wkNo).eq("step_code_", stepCode);
        });
        // The entity result is made writable so the summary values can be set on its head.
        dataOut.setReadonly(false);
        DataRow dataRow = dataOut.head();
        // locate reports whether the given serial number is among the scans.
        dataRow.setValue("serialNoExist", dataOut.locate("serial_no_", serialNo));
        dataRow.setValue("UID_", ds.size() > 0 ? ds.getInt("UID_") : 0);
        // totalNum counts scans of the step on the plan by all staff, not only the given staff
        // member.
        dataRow.setValue("totalNum", dataOut.size());
        return dataOut.setOk();
    }
}
