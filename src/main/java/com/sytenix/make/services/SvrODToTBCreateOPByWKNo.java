/*
 * Creates or updates a production daily report (OP) line from a dispatch order. The service loads
 * the dispatch order, its sales order head and body, and the BOM level-2 process list, and from
 * these decides the work type and the receiving department. It then reuses today's unapproved
 * report header for that department and work type, or appends a new one through TAppODToTB.Append.
 * The report is downloaded and the dispatch data is fetched through SearchODToOP. Either the
 * existing line for this dispatch number is reset, or a new line is appended, and the whole set is
 * then saved through TAppODToTB.Modify, with the report number and line number returned in the
 * output head.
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
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.WeekDate;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.OPDefaultMachineHead;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.sign.ManufactureServices;

@Component
@Description("通过派工单号生成生产报工单")
public class SvrODToTBCreateOPByWKNo extends CustomEntityService<SvrODToTBCreateOPByWKNo.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    /**
     * WKNo_ is required. OutNum_ is optional, and when it is null or not above 0 the line's
     * quantities stay at 0.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "派工单号", nullable = false)
        String WKNo_;
        @Column(name = "合格数量")
        Double OutNum_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet();
        // 取出来派计划
        WorkplanEntity workplan = EntityQuery.findOne(handle, WorkplanEntity.class, headIn.WKNo_)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到派工单号：%s"), headIn.WKNo_));
        // 取出订单
        OrdHeadEntity ordHeadEntity = EntityQuery.findOne(handle, OrdHeadEntity.class, workplan.getOrdNo_())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到订单编号：%s"), workplan.getOrdNo_()));
        // 取出订单单身
        OrdBodyEntity ordBodyEntity = EntityQuery.findOne(handle, OrdBodyEntity.class, workplan.getOrdNo_(), workplan.getOrdIt_().toString())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到订单单身：%s-%s"), workplan.getOrdNo_(), workplan.getOrdIt_()));
        //程序找出工序，取出机台
        ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class); // 取BOMLevel2
        extendBom.init(handle, ordBodyEntity.getPartCode_());
        // 取bom基础资料BOM2
        extendBom.loadBomL2(ordHeadEntity.getCusCode_());
        // Each process-list entry is read as a process code, a backquote, and then an optional
        // department part.
        List<String> dsBomL2 = extendBom.getProcCodes();
        // 匹配工序，找到是哪一道，在找是原道还是新品
        Optional<String> findProc = dsBomL2.stream().filter(item -> item.startsWith(workplan.getProcCode_()+"`")).findAny();
        if (findProc.isEmpty()) {
            throw new DataQueryException(Lang.as("在BOM表制程清单里找不到制程本派工单制程"));
        }
        // 找出区间
        String procDept = findProc.get();
        // This is the position of the entry after the matched one; that next process decides the
        // receiving department.
        int lastIndexOf = dsBomL2.indexOf(procDept) + 1;
        //初始化
        int workType = 2;
        String takeDept = "";
        String takeLineDept = "";
        if (lastIndexOf < dsBomL2.size()) {
            String develop = dsBomL2.get(lastIndexOf);
            if (develop.split("`").length > 1) {
                workType = 1;
                takeDept = develop.split("`")[1];
                //如果是一条线就获取线别
                if (takeDept.length() == 16) {
                    takeLineDept = takeDept;
                    takeDept = takeDept.substring(0, takeDept.length() - 4);
                }
            }
        }
        //取部门代码 如果是一条线就获取线别
        // 制程派工时，派工单上的部门应该改为DeptCode_,机台则存入WatchStaff_
        String deptCode = workplan.getDeptCode_();
        //有线别机台的存入线别
        String lineCode = "";
        // The same split applies to the dispatch department: a 16-character code goes into
        // lineCode, later stored as WatchStaff_, and its first 12 characters become deptCode.
        if (workplan.getDeptCode_().length() == 16) {
            lineCode = workplan.getDeptCode_();
            deptCode = lineCode.substring(0, lineCode.length() - 4);
        }
        //取出当天当部门是否有生成生产日报 已有，取出生产日编号；没有，生成生产日报表头和生产单身数据
        BuildQuery prodayh = new BuildQuery(handle);
        prodayh.add("select h.* from %s h", "ProDayH");
        prodayh.byField("h.CorpNo_", handle.getCorpNo());
        prodayh.byField("h.TBDate_", new FastDate().format("yyyy-MM-dd"));
        // The lookup filters on the shortened deptCode, and a header created below stores the
        // same code.
        prodayh.byField("h.DeptCode_", deptCode);
        prodayh.byField("h.WorkType_", workType);
        prodayh.byField("h.Status_", 0);
        prodayh.openReadonly();
        String opNo;
        // With no matching header, a new unapproved header with zeroed totals is appended and its
        // returned TBNo_ is used; a failed Append stops the run through stopRun.
        if (prodayh.dataSet().eof()) {
            // The warehouse comes from the user's LocalDefaultWHIn option and falls back to the
            // company DefaultCWCode when that value is blank.
            String localWH = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
            String corpCode = "";
            //从预设值中取出仓库编号
            if (localWH.trim().isEmpty()) {
                localWH = DefaultCWCode.getString(handle);
            }
            //没有默认仓库则采用总仓
            DataSet dataIn = new DataSet();
            DataRow head = dataIn.head();
            head.setValue("TB_", TBType.OP.name());//生产日报
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TBDate_", new FastDate());
            head.setValue("Status_", 0);//未审核
            head.setValue("Final_", false);
            head.setValue("PlanNum_", 0);
            head.setValue("WorkNum_", 0);
            head.setValue("PrintTimes_", 0);
            head.setValue("WorkTime_", 0);
            head.setValue("TAmount_", 0);
            head.setValue("WorkType_", workType);
            head.setValue("WHCode_", localWH);
            head.setValue("DeptCode_", deptCode);
            head.setValue("TakeDept_", takeDept);
            // corpCode is never assigned, so CostCorpNo_ is written as an empty string.
            head.setValue("CostCorpNo_", corpCode);
            ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(handle, dataIn);
            DataValidateException.stopRun(svr.message(), svr.isFail());
            opNo = svr.dataOut().head().getString("TBNo_");
        } else {
            opNo = prodayh.dataSet().getString("TBNo_");
        }


        // 取出生产日报单身制程
        ServiceSign svr = ManufactureServices.TAppODToTB.download.callLocal(handle, DataRow.of(
                "TBNo_", opNo
        ));
        DataValidateException.stopRun(svr.message(), svr.isFail());
        // dataIn holds every line of the report; later edits go into this set, and the whole set
        // is sent back to Modify.
        DataSet dataIn = svr.dataOut();

        // 派工单字段与生产日报单身字段的对应
        String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
        // The two arrays are paired by position, so the dispatch's TBNo_ and It_ fill the line's
        // OrdNo_ and OrdIt_, while the other names copy across unchanged; they are used only when
        // a new line is appended.
        String[] targetFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
        // 构建DataRow对象
        DataRow dataRow = new DataRow()
                .setValue("ProcCode_", workplan.getProcCode_())
                .setValue("WKNo_", workplan.getTBNo_())
                .setValue("DeptCode_", workplan.getDeptCode_());

        // 按派工单查询
        dataRow.setValue("SearchWK", true);
        // SearchWK makes the search go by dispatch number. The current row of the result supplies
        // WKDate_, DeliveryCycle_, Num2_, MachineNo_ and Technician_ for both branches.
        ServiceSign svr2 = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(handle, dataRow);
        DataValidateException.stopRun(svr2.message(), svr2.isFail());
        DataSet data = svr2.dataOut();

        // diff is the number of days from the dispatch date to today.
        int diff = new FastDate().subtract(Datetime.DateType.Day, data.getFastDate("WKDate_"));
        int produceDay = data.getInt("DeliveryCycle_"); // 制程生产周期天数
        int sunDayCount = 0;
        // 保证在派工日和日报日期之间如果有周日得跳过
        for (int i = 1; i <= diff; i++) {
            // Days 1 through diff are checked, so the dispatch day is excluded and today is
            // included.
            String day = WeekDate.getWeekString(data.getFastDate("WKDate_").inc(Datetime.DateType.Day, i));
            if ("周日".equals(day)) {
                sunDayCount++;
            }
        }
        // For a dispatch on a Friday viewed the next Tuesday, diff is 4 and one Sunday falls in
        // between; with DeliveryCycle_ 2, overDays is 4 - 2 - 1 = 1.
        int overDays = diff - produceDay - sunDayCount;
        // 定位datain的WPNo_ 等于 WKNo_ 的记录，若有则直接调用修改服务，否则新增单身后调用修改服务
        if (dataIn.locate("WPNo_", headIn.WKNo_)) {
            // Quantities and amount are reset before OutNum_ is applied, so calling again with a
            // new count replaces the earlier count instead of adding to it.
            dataIn.setValue("Final_", false);
            dataIn.setValue("Num_", 0);
            dataIn.setValue("SrcapNum_", 0);
            dataIn.setValue("OutNum_", 0);
            // 派工单如果有合格数量，则更新生产日报合格数量
            if (headIn.OutNum_ != null && headIn.OutNum_ > 0.0) {
                dataIn.setValue("OutNum_", headIn.OutNum_);
                dataIn.setValue("Num_", headIn.OutNum_);
            }
            if (dataIn.isNull("ProcCode_")) {
                dataIn.setValue("ProcCode_", "");
            }
            if (dataIn.isNull("OriUP_")) {
                dataIn.setValue("OriUP_", 0);
            }
            dataIn.setValue("Amount_", 0);
            // A Rate1_ of 0 is replaced by 1 so the Num1_ division below cannot divide by zero.
            if (dataIn.getDouble("Rate1_") == 0.0) {
                dataIn.setValue("Rate1_", 1);
            }
            // Num_ is the qualified quantity here, or 0 when none was passed.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            dataIn.setValue("Num2_", data.getDouble("Num2_"));
            dataIn.setValue("MachineNo_", data.getString("MachineNo_"));
            dataIn.setValue("Technician_", data.getString("Technician_"));
            dataIn.setValue("Remark_", workplan.getTBNo_());
            dataIn.setValue("WPNo_", workplan.getTBNo_());
            // A negative overdue value, from finishing within the cycle, is clamped to 0.
            dataIn.setValue("OverDays_", overDays < 0 ? 0 : overDays);
            // Staff codes and machine head come from the current user's option values, not from
            // the dispatch.
            dataIn.setValue("StaffCodes_", BomStaffCode.value(handle));
            dataIn.setValue("MachineHead_", OPDefaultMachineHead.value(handle));
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("TakeDept_", takeDept);
            if (!Utils.isEmpty(lineCode)) {
                dataIn.setValue("WatchStaff_", lineCode);
            }
            if (!Utils.isEmpty(takeLineDept)) {
                dataIn.setValue("LineDept_", takeLineDept);
            }
            // In this branch the output head is filled before Modify runs, but a failed Modify
            // still stops the run through stopRun.
            dataOut.head().setValue("TBNo_", opNo).setValue("It_", dataIn.getInt("It_"));

            ServiceSign svr3 = ManufactureServices.TAppODToTB.Modify.callLocal(handle, dataIn);
            DataValidateException.stopRun(svr3.message(), svr3.isFail());
            return dataOut.setOk();
        } else {
            // A new line starts from the dispatch row copied through the paired field arrays, and
            // the fixed fields are then set as in the update branch.
            dataIn.append();
            dataIn.copyRecord(data.current(), sourceFields, targetFields);
            dataIn.setValue("CorpNo_", handle.getCorpNo());
            // It_ takes the appended row's position as reported by recNo().
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("Num_", 0);
            dataIn.setValue("SrcapNum_", 0);
            dataIn.setValue("OutNum_", 0);
            if (dataIn.isNull("ProcCode_")) {
                dataIn.setValue("ProcCode_", "");
            }
            if (dataIn.isNull("OriUP_")) {
                dataIn.setValue("OriUP_", 0);
            }
            dataIn.setValue("Amount_", 0);
            if (dataIn.getDouble("Rate1_") == 0.0) {
                dataIn.setValue("Rate1_", 1);
            }
            // Num_ was just set to 0, so Num1_ is 0 here; it is recomputed when OutNum_ later sets Num_.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            dataIn.setValue("Num2_", data.getDouble("Num2_"));
            dataIn.setValue("MachineNo_", data.getString("MachineNo_"));
            dataIn.setValue("Technician_", data.getString("Technician_"));
            dataIn.setValue("Remark_", workplan.getTBNo_());
            dataIn.setValue("WPNo_", workplan.getTBNo_());
            dataIn.setValue("OverDays_", overDays < 0 ? 0 : overDays);
            dataIn.setValue("StaffCodes_", BomStaffCode.value(handle));
            dataIn.setValue("MachineHead_", OPDefaultMachineHead.value(handle));
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("TakeDept_", takeDept);
            if (!Utils.isEmpty(lineCode)) {
                dataIn.setValue("WatchStaff_", lineCode);
            }
            if (!Utils.isEmpty(takeLineDept)) {
                dataIn.setValue("LineDept_", takeLineDept);
            }
            //派工单如果有合格数量，则更新生产日报合格数量
            if (headIn.OutNum_ != null && headIn.OutNum_ > 0.0) {
                //按合格数量取出设定的制程单价填入
                ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
                double outNum = headIn.OutNum_;
                dataIn.setValue("OutNum_", outNum);
                dataIn.setValue("Num_", outNum);
                dataIn.setValue("Num1_", outNum / dataIn.getDouble("Rate1_"));
                String procCode = dataIn.getString("ProcCode_");
                String partCode = dataIn.getString("PartCode_");
                // Unlike the update branch, this branch looks up a unit price, and only when
                // SupplyQuotationGrade is on. getProcDeputeUP1 gets the current OriUP_ as its
                // default. A result of 0 leaves OriUP_ unchanged and Amount_ at 0. For example,
                // outNum 50 with a returned price of 1.2 gives Amount_ 60.
                if (SupplyQuotationGrade.isOn(handle)) {
                    double aDefault = dataIn.getDouble("OriUP_");
                    double oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, partCode, outNum, aDefault);
                    if (oriUP != 0.0) {
                        dataIn.setValue("OriUP_", oriUP);
                        dataIn.setValue("Amount_", oriUP * outNum);
                    }
                }
            }

            // Modify saves the whole downloaded set including the new line, and a failure stops
            // the run before the output head is filled.
            ServiceSign svr3 = ManufactureServices.TAppODToTB.Modify.callLocal(handle, dataIn);
            DataValidateException.stopRun(svr3.message(), svr3.isFail());
            dataOut.head().setValue("TBNo_", opNo).setValue("It_", dataIn.getInt("It_"));
            return dataOut.setOk();
        }

    }
}
