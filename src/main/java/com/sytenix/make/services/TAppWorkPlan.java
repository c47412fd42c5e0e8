/*
 * Serves production work-plan (dispatch order) data for printing, bulk-imports worker assignments
 * from purchase-order rows, and runs a material shortage analysis over sales orders. Read paths
 * join WorkPlan rows with sales order head and body, part info, BOM and requisition tables. They
 * reshape the results into an output DataSet whose head holds summary fields and whose body holds
 * lines, sometimes with a nested dataset serialized as JSON into a head field. Write paths run
 * inside a Transaction and reach commit only after every input row has been handled. The only
 * shared state is the injected UserList, which turns user codes into display names.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.entity.WPProcDetailEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.utils.PartInfoImage;

/**
 * Public methods take the session handle plus request data and return a DataSet marked as
 * successful through setOk or setState(1); rejected input surfaces as the thrown exceptions
 * instead.
 */
@WebService(describe = "生产计划管理")
public class TAppWorkPlan implements IService {

    /**
     * Spring fills this field only when the service instance comes from the Spring context; every
     * method that prints a salesperson, applicant or current user name depends on it.
     */
    @Autowired
    private UserList userList;

    /**
     * Requires TBNo_ in the head. OrdNo_ and OrdIt_ narrow the match when present. The head is
     * filled from the first matching row. The body is either the BOM main materials of the part,
     * for corp 194005, or a copy of every work plan row.
     */
    @WebMethod(value = "获取生产派工明细")
    public DataSet getWorkPlanDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        // Anything after a backtick is dropped, so "WP0001`3" queries "WP0001".
        if (tbNo.contains("`")) {
            tbNo = tbNo.split("`")[0];
        }

        // Filters collected by byField apply to the select text added afterwards, so the alias P
        // used in them must match the alias in the from clause.
        BuildQuery f = new BuildQuery(handle);
        f.byField("P.CorpNo_", handle.getCorpNo());
        f.byField("P.TBNo_", tbNo);
        if (headIn.exists("OrdNo_")) {
            f.byField("P.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.exists("OrdIt_")) {
            f.byField("P.OrdIt_", headIn.getInt("OrdIt_"));
        }
        // 获取派工明细信息
        f.add("select P.OrdNo_,P.OrdIt_,P.It_,P.DeptCode_,OB.MakeNum_,P.Num_ as PlanNum_,OB.Unit_,P.LotNo_,");
        f.add("P.TBNo_,P.TBDate_,P.Remark_,OB.PartCode_,OB.Desc_,OB.Spec_,OB.Unit_,OB.TBNo_,OH.ManageNo_, ");
        f.add("OH.SalesCode_,OH.CusOrdNo_,OH.OutDate_,pi.Remark_ as PRemark,pi.Barcode_,P.QRCode_,pi.IDCode_");
        f.add("from %s P inner join %s OB ", "WorkPlan", "OrdB");
        // Only final order body rows join, so a work plan whose order line is not final produces
        // no rows at all.
        f.add("on P.CorpNo_=OB.CorpNo_ and P.OrdNo_=OB.TBNo_ and P.OrdIt_=OB.It_ and OB.Final_=1 ");
        f.add("inner join %s OH on OB.CorpNo_=OH.CorpNo_ and OB.TBNo_=OH.TBNo_ ", "OrdH");
        f.add("inner join %s pi on pi.CorpNo_=OB.CorpNo_ and pi.Code_=OB.PartCode_", "PartInfo");
        f.open();
        // A single batch cache serves every department lookup below, in both the head and the
        // per-row paths.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // 输出数据
        DataSet dataOut = new DataSet();
        ReportOptions app = new ReportOptions(handle);
        // With no matching rows the head stays empty and, further down, the body loop adds
        // nothing, so an unknown number still returns a successful but empty DataSet.
        if (!f.dataSet().eof()) {
            dataOut.head().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut.head().setValue("WPDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut.head().setValue("OrdNo_", f.dataSet().getString("OrdNo_"));
            dataOut.head().setValue("OrdIt_", f.dataSet().getInt("OrdIt_"));
            dataOut.head().setValue("PartCode_", f.dataSet().getString("PartCode_"));
            dataOut.head().setValue("Desc_", f.dataSet().getString("Desc_"));
            dataOut.head().setValue("Spec_", f.dataSet().getString("Spec_"));
            dataOut.head().setValue("Unit_", f.dataSet().getString("Unit_"));
            dataOut.head().setValue("WPNum", f.dataSet().getDouble("PlanNum_"));
            dataOut.head().setValue("WPRemark", f.dataSet().getString("Remark_"));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, f.dataSet().getString("DeptCode_"));
            dataOut.head().setValue("DeptName_", deptName);
            dataOut.head().setValue("ManageNo_", f.dataSet().getString("ManageNo_"));
            dataOut.head().setValue("SellsName", userList.getName(f.dataSet().getString("SalesCode_")));
            dataOut.head().setValue("MakeNum_", f.dataSet().getString("MakeNum_"));
            dataOut.head().setValue("PrintUser_", handle.getSession().getUserName());
            dataOut.head().setValue("CorpName_", app.getCorpName());
            dataOut.head().setValue("Unit_", f.dataSet().getString("Unit_"));
            dataOut.head().setValue("Barcode_", f.dataSet().getString("Barcode_"));
            dataOut.head().setValue("LotNo_", f.dataSet().getString("LotNo_"));
            // When the part has no barcode, the head falls back to its IDCode_ so the printed
            // label still has a code.
            if (!dataOut.head().hasValue("Barcode_"))
                dataOut.head().setValue("Barcode_", f.dataSet().getString("IDCode_"));
            dataOut.head().setValue("QRCode_", f.dataSet().getString("QRCode_"));

            // For corp 194005 these fields are reused: SellsName shows ManageNo_, PrintUser_
            // carries the planned quantity and BACorpName_ the part remark. They overwrite values
            // set just above, so this block must stay after them.
            if ("194005".equals(handle.getCorpNo())) {
                dataOut.head().setValue("SellsName", f.dataSet().getString("ManageNo_"));
                dataOut.head().setValue("PrintUser_", f.dataSet().getDouble("PlanNum_"));
                dataOut.head().setValue("BACorpName_", f.dataSet().getString("PRemark"));
            }

            // With the scan option on, ProcNames lists the process names of every WPProcDetail row
            // for this plan, joined by commas, for example "Cutting,Sewing".
            if (EnableScanWPQRCode.isOn(handle)) {
                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
                List<String> items = new ArrayList<>();
                EntityMany.open(handle, WPProcDetailEntity.class, tbNo).forEach(item -> {
                    // 获取工艺名称
                    items.add(procBatch.getOrDefault(BomProcessEntity::getName_, item.getProcCode_()));
                });
                dataOut.head().setValue("ProcNames", String.join(",", items));
            }
        }

        // Rewinds to the first row because both body branches below start reading from the cursor.
        f.dataSet().first();
        // For this corp the body lists the main-material lines of the part's final BOM instead of
        // the work plan rows.
        if ("194005".equals(handle.getCorpNo()) && !f.dataSet().eof()) {
            double planNum = f.dataSet().getDouble("PlanNum_");
            String partCode = f.dataSet().getString("PartCode_");
            String deptCode = f.dataSet().getString("DeptCode_");
            String tbDate = f.dataSet().getFastDate("TBDate_").getDate();
            dataOut.head().setValue("TBDate", tbDate);
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select l1.PartCode_,p.Desc_,p.Spec_,p.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_ from %s l1", "BOML1");
            ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB");
            ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
            ds.addWhere()
                    .eq("b.CorpNo_", handle.getCorpNo())
                    .eq("b.PartCode_", partCode)
                    .eq("b.Final_", 1)
                    .eq("l1.MainMaterial_", 1)
                    .build();
            // Raw text appended after build, so lines with an empty BomType_ are kept together
            // with those typed MBOM.
            ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
            ds.openReadonly();
            while (ds.fetch()) {
                dataOut.append();
                dataOut.setValue("TBDate_", tbDate);
                dataOut.setValue("It_", ds.recNo());

                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                dataOut.setValue("Desc_", ds.getString("Desc_"));
                dataOut.setValue("Spec_", ds.getString("Spec_"));
                dataOut.setValue("Unit_", ds.getString("Unit_"));
                // Requirement = planNum × AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_,
                // passed through Utils.roundTo with -4. For example 100 × 2 / 1 × 1.05 + 3 = 213.
                dataOut.setValue("PlanNum_", Utils.roundTo(planNum * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4));
                dataOut.setValue("Remark_", "");

                // Head BaseNum is the same formula without planNum, i.e. usage per unit. BaseNum,
                // PlanNum and Desc are rewritten on every BOM line, so the head ends up holding
                // the values of the last line.
                dataOut.head().setValue("BaseNum", Utils.roundTo(ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4));
                dataOut.head().setValue("PlanNum", dataOut.getDouble("PlanNum_"));
                dataOut.head().setValue("Desc", dataOut.getString("Desc_"));
            }
        } else {
            while (!f.dataSet().eof()) {
                // Copies every selected column of the work plan row, then adds the department name
                // and, when found, the requisition number.
                dataOut.append().current().copyValues(f.dataSet().current());
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, f.dataSet().getString("DeptCode_"));
                dataOut.setValue("DeptName", deptName);
                // 针对领料单号处理
                MysqlQuery f2 = new MysqlQuery(handle);
                f2.setMaximum(1);
                f2.add("select b.TBNo_ from %s b", "TranC2B");
                f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.Status_<>-1 and h.TB_='BA' ", "TranC2H");
                f2.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.WKNo_", dataOut.getString("TBNo_")).build();
                f2.open();
                if (!f2.eof()) {
                    dataOut.setValue("BANo_", f2.getString("TBNo_"));
                }
                // Without next() the while loop would never reach eof and would keep appending the
                // same row.
                f.dataSet().next();
            }
        }

        // records() reads every row whatever the cursor position, so the set holds each distinct
        // part code of the result exactly once.
        if (StdCommon.CUSTOMER_HengWang(handle)) {
            // 先获取所有零件编号，并重复的只取一个值
            Set<String> partCodes = f.dataSet().records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .collect(Collectors.toSet());
            if (Utils.isEmpty(partCodes)) {
                // With no parts, the method returns here and skips the Body2 process list.
                return dataOut.setOk();
            }

            // 再根据零件表查询工序表相应数据
            Set<TechnologicalProcessEntity> processSet = EntityQuery.findMany(
                    handle, TechnologicalProcessEntity.class,
                    where -> where.in("part_code_", partCodes));

            BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
            DataSet dataSet = new DataSet();
            for (String partCode : partCodes) {
                Set<TechnologicalProcessEntity> temp = processSet.stream().filter(
                        item -> item.getPart_code_().equals(partCode)
                ).collect(Collectors.toSet());
                for (TechnologicalProcessEntity entity : temp) {
                    dataSet.append();
                    dataSet.current().loadFromEntity(entity);
                    String stepCode = entity.getStep_code_();
                    // Each step code is turned into its step name through the WorkStep batch
                    // cache.
                    dataSet.setValue("step_name_", stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode));
                }
            }
            // Sorting by part and then it_ gives a fixed order, which the HashSet iteration above
            // does not.
            dataSet.setSort(new String[]{"part_code_", "it_"});
            // Body2 is written only when at least one process step was found.
            if (!dataSet.eof()) {
                dataOut.head().setValue("Body2", dataSet.json());
            }
        }

        return dataOut.setState(1);
    }

    /**
     * TBNos is a comma list; each entry loses its backtick suffix, so "A01`2,B07" queries A01 and
     * B07. The query dataset itself is returned, with rows enriched in place, an optional
     * requisition dataset in the head, and a final sort by PlanWorker_.
     */
    @DataValidate("TBNos")
    public DataSet getBatchPrintData(IHandle handle, DataRow headIn) throws WorkingException {
        String[] tbNos = headIn.getString("TBNos").split(",");
        List<Object> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            if (tbNo.contains("`")) {
                list.add(tbNo.split("`")[0]);
            } else {
                list.add(tbNo);
            }
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select w.TBDate_,h.ManageNo_,b.It_,b.Desc_,b.Spec_,b.MakeNum_,b.Unit_,b.Remark_,w.OrdNo_,");
        query.add("h.SalesCode_,h.CusCode_,h.OutDate_,w.TBNo_,h.Remark_ as RemarkH,w.DeptCode_,w.Num_ as WPNum,");
        query.add("p.EnDesc_,p.EnSpec_,w.Remark_ as WPRemark,w.PlanWorker_");
        query.add("from %s w", "WorkPlan");
        query.add("inner join %s b on b.CorpNo_=w.CorpNo_ and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_", "OrdB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        query.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        query.addWhere().eq("w.CorpNo_", handle.getCorpNo()).in("w.TBNo_", list).build();
        query.add("order by w.TBNo_");
        query.openReadonly().disableStorage();

        // 输出数据
        ReportOptions app = new ReportOptions(handle);
        // Head fields are read from the first row, where the cursor sits right after opening; they
        // are shared by the whole batch.
        query.head().setValue("CorpName_", app.getCorpName());
        query.head().setValue("TBDate_", query.getFastDate("TBDate_"));
        query.head().setValue("ManageNo_", query.getString("ManageNo_"));
        query.head().setValue("PrintUser_", this.userList.getName(handle.getUserCode()));
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        query.head().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_")));
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Rewinds to the start before the loop visits every row to add derived columns.
        query.first();

        MyConfig myConfig = SpringBean.get(MyConfig.class);
        while (query.fetch()) {
            // Stores PlanWorker_ as a number so the closing sort compares values numerically
            // rather than as text.
            query.setValue("PlanWorker_", query.getDouble("PlanWorker_"));
            // It_ is renumbered 1..n in TBNo_ order, replacing the order line number.
            query.setValue("It_", query.recNo());
            query.setValue("SalesName_", userList.getName(query.getString("SalesCode_")));
            query.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_")));
            String host = myConfig.external();
            // The QR link is built as external host + "/" + corp number + "/wpInfo?tbNo=" + plan
            // number.
            query.setValue("QrCode", String.format("%s/%s/wpInfo?tbNo=%s", host, handle.getCorpNo(),
                    query.getString("TBNo_")));

            if (!Utils.isEmpty(query.getString("ManageNo_"))) {
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select b.Desc_,b.Spec_ from %s h", "OrdH");
                mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
                mq.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", query.getString("ManageNo_")).build();
                mq.add("and b.It_='1' and b.MKFinish_<>2");
                mq.openReadonly();
                if (!mq.eof()) {
                    query.setValue("ODDesc_", mq.getString("Desc_"));
                    query.setValue("ODSpec_", mq.getString("Spec_"));
                } else {
                    query.setValue("ODDesc_", "");
                    query.setValue("ODSpec_", "");
                }
            }
        }

        // Unless SearchBADetail is sent, the head gets every non-cancelled requisition line
        // (Status_ > -1) linked to any requested plan through WKNo_. Its own head carries the
        // first requisition's number, date and applicant name.
        if (!headIn.hasValue("SearchBADetail")) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select h.TBDate_,h.TBNo_,b.It_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.Remark_,h.AppUser_");
            cdsTmp.add("from %s b", "TranC2B");
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
            cdsTmp.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                    .gt("h.Status_", -1)
                    .in("b.WKNo_", list)
                    .build();
            cdsTmp.add("order by b.TBNo_,b.It_");
            cdsTmp.openReadonly().disableStorage();
            if (!cdsTmp.eof()) {
                cdsTmp.head().setValue("TBNo_", cdsTmp.getString("TBNo_"));
                cdsTmp.head().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
                cdsTmp.head().setValue("AppName_", userList.getName(cdsTmp.getString("AppUser_")));

                query.head().setValue("BADataSet", cdsTmp.json());
            }
        }
        // The final sort groups the printout by planned worker.
        query.setSort(new String[]{"PlanWorker_"});
        return query.setState(1);
    }

    @DataValidate("TBNo_")
    public DataSet getPrintData_214021(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("TBNo_");
        if (tbNo.contains("`")) {
            tbNo = tbNo.split("`")[0];
        }

        MysqlQuery dsWP = new MysqlQuery(handle);
        dsWP.add("select * from %s", "WorkPlan");
        dsWP.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsWP.open();
        // A missing plan stops the method with DataQueryException before any output is built.
        if (dsWP.eof()) {
            throw new DataQueryException(String.format(Lang.as("派工单 %s 不存在！"), tbNo));
        }
        // FastPrint counts the print: PrintTimes_ goes, for example, from 2 to 3 and is saved at
        // once by post, which is possible because dsWP was opened editable.
        if (headIn.getBoolean("FastPrint")) {
            dsWP.edit();
            dsWP.setValue("PrintTimes_", dsWP.getInt("PrintTimes_") + 1);
            dsWP.post();
        }
        // 输出数据
        DataSet dataOut = new DataSet();
        String ordNo = dsWP.getString("OrdNo_");
        int ordIt = dsWP.getInt("OrdIt_");
        String deptCode = dsWP.getString("DeptCode_");
        double num = dsWP.getDouble("Num_");

        dataOut.head().setValue("WPNum", num);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataOut.head().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
        dataOut.head().setValue("AppUser_", userList.getName(dsWP.getString("AppUser_")));
        dataOut.head().setValue("TBDate_", dsWP.getFastDate("TBDate_"));

        // 获取最近是6个月的范围
        Datetime end = new Datetime();
        // Start is six months before now, at the start of that day. Only review records dated
        // inside this window join; otherwise the left join leaves the review columns empty.
        Datetime start = end.inc(Datetime.DateType.Month, -6).toDayStart();
        // 从销售单中获取备注信息和工费员
        MysqlQuery dsOD = new MysqlQuery(handle);
        dsOD.add("select h.ManageNo_,h.FreightWay_,h.CusCode_,r.ConfigKHXH_,r.ConfigML_,r.ConfigGG_,b.Remark_,");
        dsOD.add("b.PartCode_,h.Remark_ as RemarkH,b.It_,h.MakeDate_,r.ConfigBZGY_,b.Desc_,b.Spec_,b.Unit_,");
        dsOD.add("h.FastMail_,r.ConfigPZYQ_,r.OutDate_,r.ConfigTDYQ_,r.ConfigSCYQ_,p.EnDesc_,r.CusName_,r.Maitou_,");
        dsOD.add("r.BadScreenCode1_,r.BadScreenCode2_,r.BadFrameCode_,r.BadSlatCode_,r.PneumaticPlateCode_,");
        dsOD.add("r.AirSupportCode_,r.CrossArmBarCode_,r.Remark1_,r.Remark2_,r.Remark3_,");
        dsOD.add("r.Remark_ as RemarkB,p.Class1_,p.Class2_,p.Class3_ from %s h", "OrdH");
        dsOD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        dsOD.add("left join %s r on h.CorpNo_=r.CorpNo_ and h.ManageNo_=r.ManageNo_ and r.TBDate_ between '%s' and '%s'",
                "t_reviewod", start, end);
        dsOD.add("inner join %s p on h.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsOD.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", ordNo).build();
        dsOD.openReadonly();
        int size = dsOD.size();
        if (size == 4) {
            size = 5;
        }
        MyConfig myConfig = SpringBean.get(MyConfig.class);
        String host = myConfig.external();
        // The body row is built only when the work plan's order line is among the results;
        // otherwise only the head is returned.
        if (dsOD.locate("It_", ordIt)) {
            //Logo图片查询
            MyOss myOss = new MyOss(handle);
            // The customer logo link comes from object storage and is URL-decoded as UTF-8. It is
            // empty when there is none and is placed in PartImageUrl_.
            DataSet cusFile = myOss.getFileLinkList(null,
                    dsOD.getString("CusCode_"), "TFrmCusInfo", "logoImage", true);
            String ossFile = "";
            if (!cusFile.eof()) {
                ossFile = Utils.decode(cusFile.getString("url_"), StandardCharsets.UTF_8);
            }

            DataRow row4 = dsOD.current();
            dataOut.append();
            dataOut.setValue("WPRemark", dsWP.getString("Remark_"));
            dataOut.setValue("PartImageUrl_", ossFile);
            dataOut.setValue("TBNo_", tbNo);
            dataOut.setValue("QrCode", String.format("%s/%s/wpInfo?tbNo=%s", host, handle.getCorpNo(), tbNo));
            dataOut.setValue("Num_", num);
            dataOut.setValue("PlanWorker_", dsWP.getString("PlanWorker_"));
            dataOut.setValue("PlanCar_", dsWP.getString("PlanCar_"));
            dataOut.setValue("Carpenter_", dsWP.getString("Carpenter_"));
            dataOut.setValue("Tailor_", dsWP.getString("Tailor_"));

            dataOut.copyRecord(row4, new String[]{"ManageNo_", "ConfigKHXH_", "ConfigML_", "ConfigGG_",
                    "Class1_", "Class2_", "Class3_", "RemarkH", "Desc_", "Spec_", "Unit_", "ConfigBZGY_",
                    "MakeDate_", "ConfigPZYQ_", "ConfigTDYQ_", "OutDate_", "FastMail_", "ConfigSCYQ_",
                    "EnDesc_", "FreightWay_", "Maitou_", "RemarkB", "BadScreenCode1_", "BadScreenCode2_",
                    "BadFrameCode_", "BadSlatCode_", "PneumaticPlateCode_", "AirSupportCode_",
                    "CrossArmBarCode_", "Remark1_", "Remark2_", "Remark3_"});

            // ModelCode_ is the part code before the first '#': "AB12#RED" gives "AB12", and a
            // code without '#' gives "".
            if (dsOD.getString("PartCode_").contains("#"))
                dataOut.setValue("ModelCode_", dsOD.getString("PartCode_").split("#")[0]);
            else
                dataOut.setValue("ModelCode_", "");

            // FastMail_ holds up to four '='-separated values: "a=b=c=d" fills BZPG a, XDPG b, KW
            // c and PartModel_ d. Missing positions become "", which also covers the trailing
            // empty parts that split drops.
            String[] fastMail = dsOD.getString("FastMail_").split("=");
            dataOut.setValue("Config_BZPG", fastMail.length > 0 ? fastMail[0] : "");
            dataOut.setValue("Config_XDPG", fastMail.length > 1 ? fastMail[1] : "");
            dataOut.setValue("Config_KW", fastMail.length > 2 ? fastMail[2] : "");
            dataOut.setValue("PartModel_", fastMail.length > 3 ? fastMail[3] : "");

            // FreightWay_ has the "It=rest" layout written by batchImportPlanWorker: "7=Truck"
            // gives It_ 7 and Subject_ "Truck".
            String[] freightWay = dsOD.getString("FreightWay_").split("=");
            dataOut.setValue("It_", freightWay.length > 0 ? freightWay[0] : "");
            dataOut.setValue("Subject_", freightWay.length > 1 ? freightWay[1] : "");
            dataOut.setValue("Num1_", size + "-" + ordIt);

            // 把客户名称抓过去
            BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(handle, CusInfoEntity.class);
            String cusName = cusCache.getOrDefault(CusInfoEntity::getShortName_,
                    dsOD.getString("CusCode_"));
            dataOut.setValue("ODCusName_", cusName);

            // 根据商品类别决定报表份数
            if (Lang.as("床").equals(row4.getString("Class2_"))) {
                dataOut.head().setValue("ReportNum_", 3);
            } else if (Lang.as("床板床箱").equals(row4.getString("Class2_"))) {
                if (row4.getString("CusName_").contains(Lang.as("丝涟"))) {
                    dataOut.head().setValue("ReportNum_", 3);
                } else {
                    dataOut.head().setValue("ReportNum_", 2);
                }
            } else if (Lang.as("排骨架").equals(row4.getString("Class2_"))) {
                if (Lang.as("气压支架").equals(row4.getString("Class3_"))) {
                    dataOut.head().setValue("ReportNum_", 1);
                } else {
                    dataOut.head().setValue("ReportNum_", 2);
                }
            } else {
                dataOut.head().setValue("ReportNum_", 2);
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Two passes in one transaction. The first runs per distinct ManageNo_ and updates the
     * effective sales order and the blank remarks of its work plans. The second runs per input row
     * and writes the remark and worker fields onto the plan named by WKNo_.
     */
    public DataSet batchImportPlanWorker(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("导入数据为空！"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            // 逐个检查PO号对应的生效销售订单并更新
            List<String> poNos = dataIn.records().stream()
                    .map(item -> item.getString("ManageNo_")).distinct().toList();
            for (String manageNo : poNos) {
                // Besides rejecting an empty PO number, locate moves the input cursor to the first
                // row with that PO, which the It_ read below relies on.
                DataValidateException.stopRun("PO号不允许为空！",
                        Utils.isEmpty(manageNo) || !dataIn.locate("ManageNo_", manageNo));

                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "OrdH");
                ds.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .eq("ManageNo_", manageNo)
                        .eq("TB_", "OD")
                        .eq("Status_", 1)
                        .build();
                ds.open();
                // Only an effective (Status_ 1) OD order qualifies; if several match, the first
                // row is the one edited.
                DataValidateException.stopRun(String.format(Lang.as("PO号 %s 不存在对应的生效销售订单，不允许导入！"), manageNo), ds.eof());

                String it = dataIn.getString("It_");
                String ordNo = ds.getString("TBNo_");
                ds.edit();
                // Keeps the text after the first '=' and replaces what comes before it. With It_
                // 7: "3=Truck" becomes "7=Truck", "3=" becomes "7=", "Truck" becomes "7=Truck",
                // and "3=Truck=X" becomes "7=Truck".
                if (ds.getString("FreightWay_").contains("=")) {
                    String[] items = ds.getString("FreightWay_").split("=");
                    if (items.length > 1) {
                        ds.setValue("FreightWay_", it + "=" + items[1]);
                    } else {
                        ds.setValue("FreightWay_", it + "=");
                    }
                } else {
                    ds.setValue("FreightWay_", it + "=" + ds.getString("FreightWay_"));
                }
                ds.post();

                // 更新该销售单下备注为空的派工单
                MysqlQuery wp = new MysqlQuery(handle);
                wp.add("select * from %s", "WorkPlan");
                wp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", ordNo).build();
                wp.add("and (Remark_='' or Remark_ is null)");
                wp.open();
                while (wp.fetch()) {
                    wp.edit();
                    wp.setValue("Remark_", it);
                    wp.post();
                }
            }

            // Rewinds the input, because the locate calls above left the cursor on arbitrary rows.
            dataIn.first();
            while (dataIn.fetch()) {
                String it = dataIn.getString("It_");
                String wkNo = dataIn.getString("WKNo_");

                BatchScript bs = null;
                // 更新派工单
                updateWorkPlan(handle, wkNo, null, "Remark_", it);

                // 按OrdIt_更新PlanWorker_
                updateWorker(handle, bs, wkNo, dataIn.getString("PlanWorker1"), dataIn.getString("PlanWorker2"), "PlanWorker_");

                // 按OrdIt_更新PlanCar_
                updateWorker(handle, bs, wkNo, dataIn.getString("PlanCar1"), dataIn.getString("PlanCar2"), "PlanCar_");

                // 按OrdIt_更新Carpenter_
                updateWorker(handle, bs, wkNo, dataIn.getString("Carpenter1"), dataIn.getString("Carpenter2"), "Carpenter_");

                // 按OrdIt_更新Tailor_
                updateWorker(handle, bs, wkNo, dataIn.getString("Tailor1"), dataIn.getString("Tailor2"), "Tailor_");
            }
            // Commit is reached only after both passes succeed; a validation exception thrown
            // earlier leaves the changes uncommitted.
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 更新派工单的字段
    private void updateWorker(IHandle handle, BatchScript bs, String wkNo,
                              String worker1, String worker2, String databaseField) {
        if (!Utils.isEmpty(worker1) || !Utils.isEmpty(worker2)) {
            if (Utils.isEmpty(worker1) && !Utils.isEmpty(worker2)) {
                updateWorkPlan(handle, wkNo, 2, databaseField, worker2);
            } else {
                updateWorkPlan(handle, wkNo, 1, databaseField, worker1);

                if (!Utils.isEmpty(worker2)) {
                    updateWorkPlan(handle, wkNo, 2, databaseField, worker2);
                }
            }
        }
    }

    // 更新派工单指定字段，ordIt 为空时更新该派工单全部记录
    private void updateWorkPlan(IHandle handle, String wkNo, Integer ordIt, String field, String value) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "WorkPlan");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", wkNo);
        if (ordIt != null) {
            where.eq("OrdIt_", ordIt);
        }
        where.build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue(field, value);
            query.post();
        }
    }

    @DataValidate("TBNo_")
    public DataSet getPrintData_224005(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("TBNo_");
        if (tbNo.contains("`")) {
            tbNo = tbNo.split("`")[0];
        }
        MysqlQuery dsWP = new MysqlQuery(handle);
        dsWP.add("select TBDate_,DeptCode_,OrdNo_,OrdIt_,Num_,AppUser_,PlanWorker_");
        dsWP.add("from %s", "WorkPlan");
        dsWP.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsWP.openReadonly();
        if (dsWP.eof()) {
            throw new WorkingException(String.format(Lang.as("派工单 %s 不存在！"), tbNo));
        }

        // 输出数据
        DataSet dataOut = new DataSet();
        String ordNo = dsWP.getString("OrdNo_");
        int ordIt = dsWP.getInt("OrdIt_");
        String deptCode = dsWP.getString("DeptCode_");
        double num = dsWP.getDouble("Num_");

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataOut.head().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
        dataOut.head().setValue("AppUser_", userList.getName(dsWP.getString("AppUser_")));
        dataOut.head().setValue("WPDate_", dsWP.getFastDate("TBDate_"));
        dataOut.head().setValue("OrdNo_", ordNo).setValue("OrdIt_", ordIt);

        // 从销售单中获取商品信息
        MysqlQuery dsOD = new MysqlQuery(handle);
        dsOD.add("select h.ManageNo_,p.Desc_,p.Spec_,p.EnDesc_,p.Class3_,p.EnSpec_,h.OutDate_,h.TBDate_,b.PartCode_,");
        dsOD.add("p.PartType_ as PartTypeRemark,");
        dsOD.add("p.Remark_,p.Brand_,p.Class2_ from %s b", "OrdB");
        dsOD.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        dsOD.add("inner join %s p on h.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsOD.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt).build();
        dsOD.openReadonly();

        // dsOD is read without an eof check; values come from the order line matched by order
        // number and line number.
        dataOut.head().setValue("PartTypeRemark", dsOD.getString("PartTypeRemark"));

        // The image helper is loaded for just this one part code and used for PartImageUrl_ below.
        PartInfoImage partImage = new PartInfoImage(handle, List.of(dsOD.getString("PartCode_")));

        dataOut.append();
        dataOut.setValue("Num_", num)
                .setValue("Desc_", dsOD.getString("Desc_"))
                .setValue("PRemark", dsOD.getString("Remark_"))
                .setValue("TBNo_", tbNo)
                .setValue("Class2_", dsOD.getString("Class2_"))
                .setValue("OutDate_", dsOD.getFastDate("OutDate_"))
                .setValue("Brand_", dsOD.getString("Brand_"));

        dataOut.setValue("ManageNo_", dsOD.getString("ManageNo_"))
                .setValue("TBDate_", dsOD.getFastDate("TBDate_"));

        MyConfig myConfig = SpringBean.get(MyConfig.class);
        String host = myConfig.external();
        dataOut.setValue("QrCode", String.format("%s/%s/wpInfo?tbNo=%s",
                host, handle.getCorpNo(), tbNo));
        dataOut.setValue("PartImageUrl_", partImage.getPartImage(dsOD.getString("PartCode_")));

        // Presets every label field to "" so the report always has these columns, even when the
        // parsed text lacks a key; the parsing below overwrites them.
        dataOut.setValue("吃铅", "").setValue("尾径", "").setValue("身径", "").setValue("脚径", "")
                .setValue("尾长", "").setValue("身长", "").setValue("脚长", "").setValue("总长", "")
                .setValue("数", "").setValue("加粗尾", "").setValue("漂尾", "").setValue("配件上部", "")
                .setValue("配件下部", "").setValue("脚尖", "").setValue("尾尖", "").setValue("碳纤", "")
                .setValue("钢管规格", "").setValue("光纤直径", "").setValue("光纤长度", "").setValue("套管内径", "")
                .setValue("套管外径", "").setValue("套管长度", "").setValue("尾长含配件", "");
        // Spec_ 分割string
        String[] items = dsOD.getString("Spec_").split(" ");
        for (String item : items) {
            if (item.contains(":")) {
                String[] arr = item.split(":");
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else if (item.contains("：")) {
                String[] arr = item.split("：");
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            }
        }
        // Remark 分割string
        String[] arrs = dsOD.getString("Remark_").split(" ");
        for (int i = 0; i < arrs.length; i++) {
            if (Utils.isEmpty(arrs[i])) continue;
            if (arrs[i].contains(":")) {
                String[] arr = arrs[i].split(":");
                if (arr.length > 0) {
                    dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                }
            } else if (arrs[i].contains("：")) {
                String[] arr = arrs[i].split("：");
                if (arr.length > 0) {
                    dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                }
            }
        }
        // EnSpec_ 分割string
        if (dsOD.getString("EnSpec_").contains("：")) {
            String[] arr = dsOD.getString("EnSpec_").split("：");
            if (arr.length > 0) {
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else {
                dataOut.setValue("型号", "");
            }
        } else {
            dataOut.setValue("型号", "");
        }
        // EnDesc_ 分割string
        if (dsOD.getString("EnDesc_").contains("：")) {
            String[] arr = dsOD.getString("EnDesc_").split("：");
            if (arr.length > 0) {
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else {
                dataOut.setValue("编号", "");
            }
        } else {
            dataOut.setValue("编号", "");
        }
        // Class3_ 分割string
        if (dsOD.getString("Class3_").contains(":")) {
            String[] arr = dsOD.getString("Class3_").split(":");
            if (arr.length > 0) {
                dataOut.setValue(arr[0], arr.length > 1 ? arr[1] : "");
            } else {
                dataOut.setValue("材质", "");
            }
        } else {
            dataOut.setValue("材质", "");
        }
        // 头径计算公式：尾径*（尾长+身长/2）
        if (!Utils.isEmpty(dataOut.getString("尾径")) && !Utils.isEmpty(dataOut.getString("尾长")) &&
                !Utils.isEmpty(dataOut.getString("身长"))) {
            // Example: 尾径 "3.5", 尾长 "12cm" and 身长 "20" give 12 + 20 / 2 = 22, so 头 is "3.5*22cm".
            // The diameter text is copied as is, and only the lengths are parsed.
            dataOut.setValue("头", dataOut.getString("尾径") + "*" +
                    Utils.formatFloat("#.##", getNumber(dataOut, "尾长") + getNumber(dataOut, "身长") / 2.0) + "cm");
        } else {
            dataOut.setValue("头", "");
        }
        // 脚计算公式：脚径*（脚长+身长/2+2）
        if (!Utils.isEmpty(dataOut.getString("脚径")) && !Utils.isEmpty(dataOut.getString("脚长")) &&
                !Utils.isEmpty(dataOut.getString("身长"))) {
            // Example: 脚径 "2", 脚长 "5" and 身长 "20" give 5 + 10 + 2 = 17, so 脚 is "2*17cm";
            // getNumber returns a double, so the /2 keeps fractions.
            dataOut.setValue("脚", dataOut.getString("脚径") + "*" +
                    Utils.formatFloat("#.##", getNumber(dataOut, "脚长") + getNumber(dataOut, "身长") / 2 + 2) + "cm");
        } else {
            dataOut.setValue("脚", "");
        }

        // BOM工序信息查询
        String partCode = dsOD.getString("PartCode_");
        // Lists the process names of the part's final BOM, limited to the AND() group where
        // l2.BomType_ is empty or MBOM.
        MysqlQuery dsL2 = new MysqlQuery(handle);
        dsL2.add("select bp.Name_ from %s b", "BOMB");
        dsL2.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        dsL2.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        dsL2.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.PartCode_", partCode)
                .eq("b.Final_", true)
                .AND().eq("l2.BomType_", "").or().eq("l2.BomType_", "MBOM")
                .build();
        dsL2.openReadonly();

        // Without BOM processes, Body2 gets a single placeholder row so the report still prints a
        // process section.
        if (dsL2.eof()) {
            dataOut.head().setValue("Body2", new DataSet().append().setValue("Name_", "无BOM").json());
        } else {
            dataOut.head().setValue("Body2", dsL2.json());
        }
        return dataOut.setState(1);
    }

    // 取字段中的第一个数字，没有则为0
    private double getNumber(DataSet DataOut, String field) {
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(DataOut.getString(field));
        return Double.valueOf(matcher.find() ? matcher.group() : "0");
    }

    /**
     * When at least one plugin is registered, the hooks of all plugins replace the default select,
     * join, type/customer/PO filters and ordering, called in list order. The corp, date, flag and
     * status filters apply either way.
     */
    public DataSet searchODPlanAnalysis(IHandle handle, DataRow headIn) {
        List<Plugin_TAppWorkPlan_searchODPlanAnalysis> plugins = PluginFactory.getPlugins(handle, Plugin_TAppWorkPlan_searchODPlanAnalysis.class);
        boolean existsPlugin = !plugins.isEmpty();

        MysqlQuery query = new MysqlQuery(handle);

        // The default select is skipped entirely when plugins exist, so the plugins must supply
        // the whole select list.
        if (existsPlugin) {
            plugins.forEach(plugin -> plugin.searchODPlanAnalysis_addSelectField(query));
        } else {
            query.add("select distinct h.TBNo_,h.TB_,h.Status_,h.ManageNo_,h.TBDate_,h.CusCode_,h.OutDate_,h.OweStatus_");
            query.add(",b.PartCode_,b.Desc_,b.Spec_,ifnull(c.ShortName_,c.Name_) as CusName_");
        }
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        if (existsPlugin) {
            plugins.forEach(plugin -> plugin.searchODPlanAnalysis_addJoin(query));
        } else {
            query.add("left join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        }

        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TBNo_");
        // The OutDate_ range filter applies only when both bounds are sent.
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            where.between("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (existsPlugin) {
            plugins.forEach(plugin -> plugin.searchODPlanAnalysis_addWhere(where, headIn));
        } else {
            where.eq("h.TB_", TBType.MK.name());
            if (headIn.hasValue("CusCode_")) {
                where.eq("h.CusCode_", headIn.getString("CusCode_"));
            }
            if (headIn.hasValue("ManageNo_")) {
                where.eq("h.ManageNo_", headIn.getString("ManageNo_"));
            }
        }
        where.eq("h.ToMK_", 1);
        where.eq("h.ToWK_", headIn.getInt("ToWK_"));
        if (headIn.hasValue("OweStatus_")) {
            where.eq("h.OweStatus_", headIn.getInt("OweStatus_"));
        }
        where.eq("h.Status_", 1);
        where.eq("b.MKFinish_", 0);
        where.build();

        if (existsPlugin) {
            plugins.forEach(plugin -> plugin.searchODPlanAnalysis_addOrder(query));
        } else {
            query.add("order by h.TBDate_,h.ManageNo_,h.TBNo_");
        }

        query.openReadonly();
        return query.setState(1).disableStorage();
    }

    @DataValidate(value = "TBNo_", message = "订单单号不允许为空！")
    public DataSet odPlanAnalysisDetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select m.PartCode_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_,ps.Stock_,");
        query.add("m.AvaiNum_,m.NeedNum_,m.TNeedNum_,(m.AvaiNum_-m.TNeedNum_) as OweNum_");
        query.add("from %s m", "MakeListB");
        query.add("inner join %s p on m.CorpNo_=p.CorpNo_ and m.PartCode_=p.Code_", "PartInfo");
        query.add("inner join %s ps on m.CorpNo_=ps.CorpNo_ and m.PartCode_=ps.Code_", "PartStock");
        query.addWhere()
                .eq("m.CorpNo_", handle.getCorpNo())
                .eq("m.OrdNo_", headIn.getString("TBNo_"))
                .build();
        query.openReadonly();
        return query.setState(1).disableStorage();
    }

    @DataValidate(value = "TBNo_", message = "订单单号不允许为空！")
    public DataSet updateODOweStatus(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        EntityOne.open(handle, OrdHeadEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .update(item -> item.setOweStatus_(status));
        return new DataSet().setOk();
    }

    /**
     * Recomputes the available and cumulative need figures on the MakeListB lines of the selected
     * orders, then flags each selected order that has any short line.
     */
    public DataSet executeODPlanAnalysis(IHandle handle, DataSet dataIn) throws WorkingException {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        // TNum is the outstanding need per part (NeedNum_ − TakeNum_) over all unfinished lines of
        // approved orders, not only the selected ones; it is read once, before the transaction.
        cdsTmp.add("select m.PartCode_,sum(m.NeedNum_-m.TakeNum_) as TNum");
        cdsTmp.add("from %s m", "MakeListB");
        cdsTmp.add("inner join %s h on h.CorpNo_=m.CorpNo_ and h.TBNo_=m.OrdNo_", "OrdH");
        cdsTmp.add("where m.CorpNo_='%s' and m.Finish_=0", handle.getCorpNo());
        cdsTmp.add("and h.ToMK_=1 and h.ToWK_=1 and h.Status_=1");
        cdsTmp.add("group by m.PartCode_");
        cdsTmp.openReadonly();
        List<String> list = dataIn.records().stream().map(item -> item.getString("TBNo_")).toList();
        // An empty selection throws before any row is changed.
        if (Utils.isEmpty(list)) {
            throw new WorkingException(Lang.as("请先勾选要分析的订单！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            // MakeListB 更新可用量
            Map<String, Double> items = new HashMap<>();
            EntityMany<Makelistb> makelistb = EntityMany.open(
                    handle, Makelistb.class, where -> where.in("OrdNo_", list));
            // 将此MakeListB可用量和累计需求量更新为0
            makelistb.updateAll(item -> {
                item.setAvaiNum_(0.0);
                item.setTNeedNum_(0.0);
            });
            Set<String> set = new HashSet<>();
            // This must run after the reset above. AvaiNum_ is stock less the outstanding need of
            // the part over all open orders, floored at 0. Stock 100 with TNum 30 gives 70, and
            // with TNum 120 gives 0. TNeedNum_ adds the running total stored for the same part in
            // items, so the result depends on the order in which rows are visited.
            makelistb.updateAll(item -> {
                String partCode = item.getPartCode_();
                PartstockEntity partstock =
                        EntityOne.open(handle, PartstockEntity.class, partCode).get();
                // A part without a stock row counts as stock 0.
                double stock = partstock == null ? 0 : partstock.getStock_();
                if (cdsTmp.locate("PartCode_", partCode)) {
                    item.setAvaiNum_(stock - cdsTmp.getDouble("TNum") < 0 ? 0 :
                            stock - cdsTmp.getDouble("TNum"));
                } else {
                    item.setAvaiNum_(stock);
                }
                if (items.containsKey(partCode)) {
                    item.setTNeedNum_(item.getNeedNum_() + items.get(partCode));
                } else {
                    item.setTNeedNum_(item.getNeedNum_());
                }
                // A line is short when available stock is below the running need. For one part
                // with AvaiNum_ 25 and lines needing 10 and 20, the running totals are 10 and then
                // 30, so the second line flags its order.
                if (item.getAvaiNum_() < item.getTNeedNum_()) {
                    set.add(item.getOrdNo_()); // 加入不足的列表
                }
                items.put(partCode, item.getTNeedNum_());
            });
            // Only orders with a shortage are touched, and only a null or 0 OweStatus_ is raised
            // to 1. Other statuses are kept, and orders without a shortage are not reset.
            if (!Utils.isEmpty(set)) {
                EntityMany.open(handle, OrdHeadEntity.class,
                                where -> where.in("TBNo_", new ArrayList<>(set)))
                        .forEach(item -> {
                            if (item.getOweStatus_() == null || item.getOweStatus_() == 0) {
                                item.setOweStatus_(1);
                                item.post();
                            }
                        });
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Hooks for searchODPlanAnalysis, called in this order: select fields, joins, filters,
     * ordering. Defining any plugin replaces the defaults for all four.
     */
    public interface Plugin_TAppWorkPlan_searchODPlanAnalysis extends Plugin {

        /**
         * Called on an empty query, so it must add the whole select clause, aliases h and b
         * included.
         */
        void searchODPlanAnalysis_addSelectField(MysqlQuery query);

        /**
         * Called after "from OrdH h inner join OrdB b", so it can join on those aliases.
         */
        void searchODPlanAnalysis_addJoin(MysqlQuery query);

        /**
         * Called after the corp, date, TBNo_ and OutDate_ filters and before the ToMK_, ToWK_,
         * OweStatus_, status and MKFinish_ ones; it replaces the default type, customer and PO
         * filters.
         */
        void searchODPlanAnalysis_addWhere(SqlWhere where, DataRow headIn);

        /**
         * Called after the where clause is built; it replaces the default ordering by date, PO and
         * order number.
         */
        void searchODPlanAnalysis_addOrder(MysqlQuery query);
    }
}
