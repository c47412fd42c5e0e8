/*
 * Lists work plan rows joined with their order line and part info, filtered by optional head
 * fields, and enriches each row before returning it. A loop over the rows adds department and
 * process names from batch caches, the total planned quantity for the row's order line and
 * process, status and received quantity from the process detail entity, and, when isWorkPlanInfo
 * is set, reported output figures. The plan numbers gathered in that loop then drive one lookup of
 * BA documents. Finally the order head for the requested OrdNo_ is copied into the result head,
 * which is returned with state 1 and storage disabled.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.stock.entity.WPProcDetailEntity;

import java.util.Optional;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;

/**
 * 派工单查询
 *
 */
public class WorkPlan_search extends Handle {

    public WorkPlan_search(IHandle context) {
        super(context);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("p.CorpNo_", this.getCorpNo());
        // Only DateFrom_ is checked; DateTo_ is read as it is for the upper bound.
        if (headIn.hasValue("DateFrom_"))
            f1.byBetween("p.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        if (headIn.hasValue("DeptCode_"))
            f1.byField("p.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f1.byField("p.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("OrdNo_"))
            f1.byField("p.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f1.byField("p.OrdIt_", headIn.getInt("OrdIt_"));
        if (headIn.hasValue("LotNo_"))
            f1.byField("p.LotNo_", headIn.getInt("LotNo_"));
        // A process filter also keeps rows with no process code; backslashes and quotes are
        // doubled before the value goes into the SQL text, so a'b becomes a''b.
        if (headIn.hasValue("ProcCode_")) {
            f1.byParam(String.format("(ifnull(p.ProcCode_,'')='' or p.ProcCode_='%s')",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "''")));
        }
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));

        f1.add("select p.OrdNo_,p.OrdIt_,p.Num_,p.TBNo_,p.TBNo_ as WKNo_,p.TBDate_,p.ToBA_,p.DeptCode_,p.It_, ");
        f1.add("b.MakeNum_,b.PartCode_,b.Desc_,b.Spec_,p.Remark_ as WPRemark,b.OutDate_,p.PrintTimes_,");
        f1.add("p.ProcCode_,p.LotNo_,p.BackNum_,pi.ModelCode_,pi.Unit_,pi.BoxNum_");
        f1.add("from %s p", "WorkPlan");
        // The left join to the order line is followed by an inner join on b.PartCode_, so plans
        // without a matching order line and part drop out of the result.
        f1.add("left join %s b on b.CorpNo_='%s' and b.CorpNo_=p.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_",
                "OrdB", this.getCorpNo());
        f1.add("inner join %s pi on pi.CorpNo_=p.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f1.setOrderText("order by p.OrdNo_,p.OrdIt_,p.TBDate_,p.ProcCode_");
        MysqlQuery ds = f1.open();
        // Both caches resolve names by code, and getOrDefault supplies a fallback for codes with
        // no match.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
        String tbNos = ""; //派工单号集合
        for (DataRow rs : ds) {
            //补部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, rs.getString("DeptCode_"));
            rs.setValue("DeptName", deptName);
            //补派工流程名称
            String procName = processList.getOrDefault(BomProcessEntity::getName_, rs.getString("ProcCode_"));
            rs.setValue("ProcName_", procName);
            // One sum query per row gives the total Num_ across all plans of the same order line
            // and process, e.g. plans of 30 and 20 give PlanNum_ 50 on both rows.
            MysqlQuery planQuery = new MysqlQuery(this);
            planQuery.add("select sum(Num_) as PlanNum_ from %s", "WorkPlan");
            planQuery.addWhere()
                    .eq("CorpNo_", this.getCorpNo())
                    .eq("OrdNo_", rs.getString("OrdNo_"))
                    .eq("OrdIt_", rs.getInt("OrdIt_"))
                    .eq("ProcCode_", rs.getString("ProcCode_"))
                    .build();
            planQuery.openReadonly();
            // A SQL sum over no rows still yields one row with a null value, and the hasValue
            // check then leaves PlanNum_ unset.
            if (!planQuery.eof() && planQuery.current().hasValue("PlanNum_")) {
                rs.setValue("PlanNum_", planQuery.getDouble("PlanNum_"));
            }
            //拼接派工单号
            if ("".equals(tbNos)) {
                tbNos = rs.getString("TBNo_");
            } else {
                tbNos = tbNos + "," + rs.getString("TBNo_");
            }
            //获取自定义状态
            Optional<WPProcDetailEntity> option = EntityQuery.findOne(this, WPProcDetailEntity.class, rs.getString("WKNo_"), rs.getString("ProcCode_"));
            if (option.isPresent()) {
                WPProcDetailEntity wpProcDetailEntity = option.get();
                rs.setValue("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.getStatus(wpProcDetailEntity.getStatus_()));
                rs.setValue("ReceiveNum_", wpProcDetailEntity.getOPNum_());
            }
            if (headIn.hasValue("isWorkPlanInfo")) {
                //查询报工数量
                MysqlQuery prodayQuery = new MysqlQuery(this);
                // Report lines for this plan, excluding heads with status -1.
                prodayQuery.add("select h.Status_,b.*,h.WorkType_ from %s h", "ProDayH");
                prodayQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
                prodayQuery.addWhere()
                        .eq("h.CorpNo_", this.getCorpNo())
                        .eq("b.WPNo_", rs.getString("WKNo_"))
                        .neq("h.Status_", -1)
                        .build();
                prodayQuery.openReadonly();
                // ProdayNum_ sums OutNum_ over those lines and ReceiveCount_ counts lines whose
                // IsReceive_ is false; with no lines both are 0.
                double prodayNum = prodayQuery.records().stream().mapToDouble(item -> item.getDouble("OutNum_")).sum();
                rs.setValue("ProdayNum_", prodayNum);
                long receiveSize = prodayQuery.records().stream().filter(item -> !item.getBoolean("IsReceive_")).count();
                rs.setValue("ReceiveCount_", receiveSize);
                // WorkType_ is taken from the line the query is currently positioned on.
                if (!prodayQuery.eof()) {
                    rs.setValue("WorkType_", prodayQuery.getInt("WorkType_"));
                }
            }
        }
        //补领料单信息
        if (!"".equals(tbNos)) {
            BuildQuery batchQuery = new BuildQuery(this);
            batchQuery.byField("b.CorpNo_", this.getCorpNo());
            batchQuery.byParam("h.Status_<>-1");
            // byRange matches WKNo_ against each collected plan number.
            batchQuery.byRange("b.WKNo_", tbNos.split(","));
            batchQuery.add("select distinct b.TBNo_,b.WKNo_ from %s b", "TranC2B");
            // Only heads with TB_ 'BA' and a status other than -1 are counted.
            batchQuery.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            DataSet ds3 = batchQuery.open();
            for (DataRow rs : ds) {
                // locate positions ds3 on a matching row whose TBNo_ becomes BANo_; rows with no
                // match get no BANo_.
                if (ds3.locate("WKNo_", rs.getString("TBNo_"))) {
                    rs.setValue("BANo_", ds3.getString("TBNo_"));
                }
            }
        }
        //补充生产订单信息
        MysqlQuery orderQuery = new MysqlQuery(this);
        // The order head is looked up by the request's OrdNo_, not by the OrdNo_ of any result
        // row.
        orderQuery.add("select MakeDate_,ManageNo_,CusCode_ from %s", "OrdH");
        orderQuery.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", headIn.getString("OrdNo_"))
                .build();
        orderQuery.open();
        MysqlQuery ds2 = orderQuery;
        if (!ds2.eof()) {
            ds.head().setValue("MakeDate_", ds2.getFastDate("MakeDate_"));
            // ManageNo_ is copied under two names, BAFastMail_ and ManageNo_.
            ds.head().setValue("BAFastMail_", ds2.getString("ManageNo_"));
            ds.head().setValue("ManageNo_", ds2.getString("ManageNo_"));
            ds.head().setValue("CusCode_", ds2.getString("CusCode_"));

        }
        return ds.setState(1).disableStorage();
    }

}
