package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.make.entity.Prodayb;
import com.sytenix.stock.services.MakeInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.person.entity.PhrEntity;

/**
 * Prototype scope gives each request its own instance, so per-call state such as dataIn/dataOut is
 * not shared.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    @Autowired
    private UserList userList;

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


}
