/*
 * Summarizes the dispatch order linked to the current user as key/value rows: dispatched,
 * reported, returned and signed-for quantities, then a pass rate. The order number comes from the
 * user's MyWorkPlanNo option, its detail from TAppMakePlan.download, and the per-step finish
 * counts from SvrWorkStepProgress. Results are cached per user for ten minutes.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.MyWorkPlanNo;
import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("派工数据摘要")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardSendWorkData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSendWorkData.BodyOutEntity>
        implements IVuiReportTable {
    public static final String title = "派工数据摘要";
    public static final String code = "CardSendWorkData";

    /**
     * One output row per metric; value_ receives the figures as text from the plan detail and from
     * the formatted rate.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        String tbNo = MyWorkPlanNo.value(handle);
        // With no linked order only a message is returned, without setOk and with no rows.
        if (Utils.isEmpty(tbNo))
            return dataSet.setMessage(Lang.as("当前用户暂未关联派工单号！"));
        DataSet dataOut = SpringBean.get(TAppMakePlan.class).download(handle,
                DataRow.of("TBNo_", tbNo).toDataSet());
        // A failed download passes its own message through.
        if (dataOut.isFail())
            return dataSet.setMessage(dataOut.message());
        // An order number that finds no plan yields an OK but empty result.
        if (!dataOut.eof()) {
            dataSet.append().setValue("key_", Lang.as("派工数量")).setValue("value_", dataOut.getString("Num_"));
            dataSet.append().setValue("key_", Lang.as("已报数量")).setValue("value_", dataOut.getString("ProdayNum_"));
            dataSet.append().setValue("key_", Lang.as("已退数量")).setValue("value_", dataOut.getString("BackNum_"));
            dataSet.append().setValue("key_", Lang.as("签收数量")).setValue("value_", dataOut.getString("ReceiveNum_"));

            DataSet stepDataIn = new DataSet();
            String partCode = dataOut.getString("PartCode_");
            // The step-progress service reads the part code from the head and the order number
            // from a body row.
            stepDataIn.head().setValue("part_code_", partCode);
            stepDataIn.append().setValue("tb_no_", tbNo);

            //设置合格率：末工序完成数/首工序完成数
            DataSet stepPassDs = SpringBean.get(SvrWorkStepProgress.class).getStepProgress(handle, stepDataIn);
            // Record 1 is treated as the first step and the last record as the final step.
            double firstStep = stepPassDs.setRecNo(1).getDouble("finish_num_");
            double lastStep = stepPassDs.setRecNo(stepPassDs.size()).getDouble("finish_num_");
            double passRate = 0;
            // A zero first count would divide by zero, so the rate stays 0 in that case; e.g. 190
            // finished at the last step over 200 at the first gives 0.95.
            if (firstStep != 0 && lastStep != 0)
                passRate = lastStep / firstStep;

            // The ratio becomes a percentage rounded to one decimal, e.g. 0.95 becomes 95.0 before
            // "#.#" formatting and the % suffix.
            String totalRate = String.format("%s%%", Utils.formatFloat("#.#", Utils.roundTo(passRate * 100, -1)));
            dataSet.append().setValue("key_", Lang.as("合格率")).setValue("value_", totalRate);
        }
        return dataSet.setOk();
    }

}
