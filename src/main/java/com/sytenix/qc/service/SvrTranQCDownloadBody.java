/*
 * Builds the detail view of one QC register body row. The header is loaded only for its standard
 * number, and the body row's fields are copied into the output head row. The check code's display
 * name comes from a cached code table. When a standard link exists for the standard and check
 * code, the float limits and judge type are added, and result_ is set by one of two rules. Average
 * judging compares avg_value_ with the limits, while point-check judging requires every stored
 * valueN to fall inside them.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Component
@Description("查询检验单单身")
public class SvrTranQCDownloadBody
        extends CustomEntityService<SvrTranQCDownloadBody.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
        @Column(name = "单序", nullable = false)
        Integer it_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // A missing header fails the call even when the body row exists.
        QCCheckRegisterHEntity headEntity = EntityQuery.findOne(handle, QCCheckRegisterHEntity.class, new String[] { headIn.tb_no_ })
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.tb_no_));

        QCCheckRegisterBEntity bodyEntity = EntityQuery
                .findOne(handle, QCCheckRegisterBEntity.class, headIn.tb_no_, headIn.it_.toString())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), headIn.tb_no_, headIn.it_));
        DataSet dataSet = new DataSet();
        DataRow dataRow = dataSet.head();
        dataRow.loadFromEntity(bodyEntity);
        // 名称
        BatchCache<QCCheckCodeEntity> checkLsit = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        // The body's check code is looked up in the cached QCCheckCode table to get its name.
        String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, bodyEntity.getCheck_code_());
        dataRow.setValue("check_name_", checkName);
        BatchCache<QCCheckStandardLinkEntity> linkList = EntityQuery.findBatch(handle,
                QCCheckStandardLinkEntity.class);
        // The link is keyed by the header's standard number and the body's check code; without
        // one, no float, judge or result fields are added.
        linkList.get(headEntity.getStandard_no_(), bodyEntity.getCheck_code_()).ifPresent(item -> {
            String floatDown = item.getFloat_down_();
            String floatUp = item.getFloat_up_();
            dataRow.setValue("float_down_", floatDown);
            dataRow.setValue("float_up_", floatUp);
            // 获取标准设定里的判定类型
            QCCheckCodeEntity.JudgeTypeEnum judgeType = Optional.ofNullable(item.getJudge_type_())
                    .orElse(QCCheckCodeEntity.JudgeTypeEnum.平均值判定);
            dataRow.setValue("judge_type_", judgeType);
            // The average is read from the row copied from the body entity, so it is whatever the
            // append or modify services last stored.
            String avg = dataRow.getString("avg_value_");
            switch (judgeType) {
                case 平均值判定:
                    // result_ stays unset unless all three strings are numeric. The bounds are
                    // inclusive: with limits 1 and 2, an average of 2.0 passes and 2.01 fails.
                    if (Utils.isNumeric(avg) && Utils.isNumeric(floatDown) && Utils.isNumeric(floatUp)) {
                        Double avgValue = Double.valueOf(avg);
                        if (avgValue >= Double.valueOf(floatDown) && avgValue <= Double.valueOf(floatUp)) {
                            dataRow.setValue("result_", Lang.as("合格"));
                        } else {
                            dataRow.setValue("result_", Lang.as("不合格"));
                        }
                    }
                    break;
                case 点检判定:
                    DataRow value = new DataRow().setJson(dataRow.getString("value_"));
                    // An average of exactly 0 also leaves result_ unset. The append and modify
                    // services store 0 when any value is non-numeric.
                    if (Utils.isNumeric(avg) && Utils.isNumeric(floatDown) && Utils.isNumeric(floatUp)
                            && Double.valueOf(avg) != 0) {
                        // Every valueN must lie within the limits: with limits 1 to 2, the values
                        // 1.5 and 2.5 fail because of the second.
                        boolean result = value.getFields().stream().filter(row -> row.code().startsWith("value")) // 只取值字段
                                .mapToDouble(row -> value.getDouble(row.code())) // 取出值
                                .allMatch(val -> val >= Double.valueOf(floatDown) && val <= Double.valueOf(floatUp)); // 判断是否全部在范围内
                        dataRow.setValue("result_", result ? Lang.as("合格") : Lang.as("不合格"));
                    }
                    break;
                default:
                    break;
            }

        });
        return dataSet.setOk();
    }

}
