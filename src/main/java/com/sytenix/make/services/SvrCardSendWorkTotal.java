/*
 * Builds the per-step table for the dispatch order linked to the current user: finished and
 * defective counts, standard and actual hours, efficiency, pass rate, and start and expected
 * finish times. It reads the plan from TAppMakePlan.download, step progress from
 * SvrWorkStepProgress, and timing from a SvrWorkStepTime built for the same order. Steps are
 * walked in order while a running total of actual hours times finished quantity shifts each step's
 * start time, so earlier steps set the times of later ones. Column labels and widths come from
 * BodyOutEntity's annotations, and results are cached per user for ten minutes.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.qc.service.SvrWorkStepProgress;
import com.sytenix.qc.service.SvrWorkStepTime;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.MyWorkPlanNo;
import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("派工数据汇总")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardSendWorkTotal
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSendWorkTotal.BodyOutEntity>
        implements IVuiReportTable {
    public static final String title = "派工数据汇总";
    public static final String code = "CardSendWorkTotal";

    /**
     * Defines column order, labels and widths; the values themselves are copied from the
     * step-progress rows.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "工序")
        String StepName_;
        @Column(length = 10, name = "完成数")
        String FinishNum_;
        @Column(length = 10, name = "不良品")
        String FailNum_;
        @Column(length = 10, name = "标准工时")
        String StdHour_;
        @Column(length = 10, name = "实际工时")
        Integer ActuralHour_;
        @Column(length = 10, name = "生产效率")
        Integer Efficiency_;
        @Column(length = 10, name = "合格率")
        Integer PassRate_;
        @Column(length = 20, name = "开始时间")
        Integer BeginDate_;
        @Column(length = 20, name = "预计完成时间")
        Integer EndDate_;
        @Column(length = 30, name = "备注")
        Integer Remark_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        String tbNo = MyWorkPlanNo.value(handle);
        if (Utils.isEmpty(tbNo))
            return dataSet.setMessage(Lang.as("当前用户暂未关联派工单号！"));
        DataSet detailData = SpringBean.get(TAppMakePlan.class).download(handle,
                DataRow.of("TBNo_", tbNo).toDataSet());
        // A failed plan download passes its message through.
        if (detailData.isFail())
            return dataSet.setMessage(detailData.message());

        //取得各工序进度
        DataSet stepDataIn = new DataSet();
        // Part code in the head and order number in a body row form the request the step-progress
        // service reads.
        String partCode = detailData.getString("PartCode_");
        stepDataIn.head().setValue("part_code_", partCode);
        stepDataIn.append().setValue("tb_no_", tbNo);
        DataSet stepPassDs = SpringBean.get(SvrWorkStepProgress.class).getStepProgress(handle, stepDataIn);

        // SvrWorkStepTime is bound to this order; its begin time and pause time seed the schedule
        // of every step.
        SvrWorkStepTime svrWorkStepTime = new SvrWorkStepTime(handle, tbNo);
        Datetime beginTime =  svrWorkStepTime.getBeginTime();
        int sleepTime = svrWorkStepTime.getSleepTime(); //暂停时间

        // total is the running offset in seconds: after each step it grows by that step's actual
        // hours times its finished count, truncated to int by the compound assignment, and it is
        // passed to getActuralHour and added to beginTime.
        int total = 0;
        String more = Lang.as("大于200%");

        while (stepPassDs.fetch()) {
            // Steps without a code get no hours or dates here but still get counts, efficiency and
            // pass rate below.
            if (!Utils.isEmpty(stepPassDs.getString("StepCode_"))) {
                stepPassDs.setValue("StdHour_", svrWorkStepTime.getStdHour(detailData.getString("PartCode_"), stepPassDs.getString("StepCode_")));
                stepPassDs.setValue("ActuralHour_", svrWorkStepTime.getActuralHour(stepPassDs.getString("StepCode_"), total, stepPassDs.getInt("finish_num_")));

                // A step with actual hours starts at the order's begin time plus the accumulated
                // offset; the begin time is fetched again if the first read gave null.
                if(stepPassDs.getInt("ActuralHour_") != 0) {
                    if (beginTime == null) {
                        beginTime = svrWorkStepTime.getBeginTime();
                    }
                    stepPassDs.setValue("BeginDate_", beginTime.inc(Datetime.DateType.Second, total));

                    // Expected duration is the pause time plus plan quantity times actual hours
                    // rounded up, e.g. pause 60, Num_ 100 and 1.5 give 60 + 150 = 210 seconds
                    // after BeginDate_; a zero duration leaves EndDate_ empty.
                    int time = sleepTime + Utils.ceil((detailData.getDouble("Num_") * stepPassDs.getDouble("ActuralHour_")));
                    if( time != 0)
                        stepPassDs.setValue("EndDate_", stepPassDs.getDatetime("BeginDate_").inc(Datetime.DateType.Second, time));
                } else {
                    //实际工时为0时，仅首个工序显示开始时间
                    if(stepPassDs.recNo() == 1 && beginTime != null){
                        stepPassDs.setValue("BeginDate_", beginTime);
                    }
                }

            }

            // Added after this step's start was set, so each offset covers only earlier steps;
            // e.g. 2.5 hours times 40 finished adds 100.
            total += stepPassDs.getDouble("ActuralHour_") * stepPassDs.getInt("finish_num_");

            stepPassDs.setValue("FinishNum_", stepPassDs.getInt("finish_num_"));
            stepPassDs.setValue("FailNum_", stepPassDs.getInt("fail_num_"));

            //设置生产效率 标准工时/实际工时
            double sh = stepPassDs.getDouble("StdHour_");
            double ah = stepPassDs.getDouble("ActuralHour_");
            String efficiencyText = "";
            // Efficiency is standard over actual hours; above 2 it shows the fixed text, e.g.
            // 30/20 gives 150.0 before formatting while 50/20 shows 大于200%, and a zero on either
            // side leaves the cell blank.
            if (sh != 0 && ah != 0) {
                double efficiency = sh / ah;
                efficiencyText = efficiency > 2 ? more : String.format("%s%%", Utils.formatFloat("#.#", Utils.roundTo(efficiency * 100, -1)));
            }
            stepPassDs.setValue("Efficiency_", efficiencyText);

            //设置合格率   无不良品时为 1-(前工序完成数-完成数-1)/前工序完成数，有不良品时为 1-不良品数/(完成数+不良品数)
            String passRateText = "";
            double previous = stepPassDs.getDouble("finish_prev_");
            double current = stepPassDs.getDouble("finish_num_");
            double failNum = stepPassDs.getDouble("fail_num_");
            double efficiency = 1;
            // The pass rate stays blank when this step's or the previous step's finished count is
            // zero.
            if (previous != 0 && current != 0) {
                if(failNum == 0) {
                    // E.g. previous 100 and current 90 give 1 - 9/100 = 0.91, while equal counts
                    // give 1.01 from the formula, which the check below pins back to 1.
                    efficiency = 1 - ((previous - current - 1) / previous);
                    if(efficiency > 0) {  //合格率100%
                        if(previous == current)
                            efficiency = 1;
                    }
                } else{
                    // E.g. 95 finished and 5 defective give 1 - 5/100 = 0.95.
                    efficiency = 1 - failNum / (current + failNum);
                }
                passRateText = String.format("%s%%", Utils.formatFloat("#.#", Utils.roundTo(efficiency * 100, -1)));
            }
            stepPassDs.setValue("PassRate_", passRateText);


            // Only the listed fields reach the output; Remark_ carries whatever the step-progress
            // row holds, since it is not set here.
            dataSet.append().copyRecord(stepPassDs.current(), "StepName_", "FinishNum_", "FailNum_", "StdHour_", "ActuralHour_", "Efficiency_", "PassRate_", "BeginDate_", "EndDate_", "Remark_");
        }

        List<String> widthList = new ArrayList<>();
        Field[] fields = BodyOutEntity.class.getDeclaredFields();
        for (Field field : fields) {
            Column column = field.getDeclaredAnnotation(Column.class);
            if (column != null) {
                dataSet.fields().add(field.getName()).setName(column.name());
                widthList.add(String.valueOf(column.length()));
            }
        }
        // Widths follow the entity's field order, giving "20,10,10,10,10,10,10,20,20,30".
        dataSet.head().setValue("width_", String.join(",", widthList));
        // Field definitions are sent with the data so the client receives the column labels.
        return dataSet.setMeta(true).setOk();
    }
}
