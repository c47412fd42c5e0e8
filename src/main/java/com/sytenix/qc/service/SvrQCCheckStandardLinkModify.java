/*
 * Saves edits to the check-item rows linked to one QC standard. It loads every link row for the
 * `no_` of the first input row and keys them by check code. Inside one transaction, each input row
 * is validated and its values are copied onto the matching link row, which is then posted. The
 * transaction is committed only after all rows have been processed. An unknown check code throws
 * an exception, and a numeric range error returns a message DataSet before the commit.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;

import jakarta.persistence.Column;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("修改商品送检关联表")
@LastModified(name = "李明", date = "2023-11-02")
public class SvrQCCheckStandardLinkModify extends CustomEntityService<EmptyEntity, SvrQCCheckStandardLinkModify.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * One input row per check item; only the first row's `no_` picks which link rows are loaded,
     * so `no_` on later rows is never read.
     */
    @Strict(false)
    public static class DataInEntity extends CustomEntity {

        @Column(nullable = false)
        String no_;

        @Column(nullable = true)
        String part_code_;

        @Column(nullable = false)
        String category_code_;

        @Column(nullable = false)
        String check_code_;

        @Column(name = "设备类型", nullable = true)
        String device_type_;

        @Column(nullable = false)
        String standard_value_;

        @Column(nullable = true)
        String float_up_;

        @Column(nullable = true)
        String float_down_;

        @Column(name = "工序代码", nullable = true)
        String step_code_;

        @Column(name = "制程代码", nullable = true)
        String proc_code_;

        @Column(name = "判定方式", nullable = true)
        QCCheckCodeEntity.JudgeTypeEnum judge_type_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<DataInEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        // A null or empty body returns an OK DataSet without touching the database.
        if (bodyIn == null || bodyIn.isEmpty()) {
            return dataSet.setOk();
        }
        //查询检验数据
        BatchCache<QCCheckCodeEntity> checkLsit = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);

        //查询送检表
        EntityMany<QCCheckStandardLinkEntity> many = EntityMany.open(handle, QCCheckStandardLinkEntity.class, bodyIn.get(0).no_);
        //送检列表以检验编号为Key
        LinkedHashMap<String, QCCheckStandardLinkEntity> map = many.map(QCCheckStandardLinkEntity::getCheck_code_);


        // All posts share this transaction; `commit` is reached only if every row passes
        // validation.
        try (Transaction tx = new Transaction(handle)) {
            for (DataInEntity entity : bodyIn) {
                // Each input code must already have a link row under this standard; this service
                // never inserts rows, and one unknown code throws and stops the batch.
                if (!map.containsKey(entity.check_code_)) {
                    throw new DataQueryException(Lang.as("检验代码 %s 不存在"), entity.check_code_);
                }
                String standard_value_ = entity.standard_value_;
                String float_up_ = entity.float_up_;
                String float_down_ = entity.float_down_;
                //判断标准值
                if (Utils.isNumeric(standard_value_) && Utils.isNumeric(float_up_) && Utils.isNumeric(float_down_)) {
                    // Values go through `roundTo` with -2 before comparison, while the original
                    // strings are what get stored and shown in messages.
                    double standard = Utils.roundTo(Double.parseDouble(standard_value_), -2);
                    double up = Utils.roundTo(Double.parseDouble(float_up_), -2);
                    double down = Utils.roundTo(Double.parseDouble(float_down_), -2);
                    // The check item's name is looked up by code only to make the error message
                    // readable.
                    String checkName = checkLsit.getOrDefault(QCCheckCodeEntity::getName_, entity.check_code_);
                    // Example: standard 10 with lower limit 12 gives 12 > 10, so the message is
                    // returned and nothing further is processed.
                    if (down > standard) {
                        return dataSet.setMessage(String.format(Lang.as("检验项目 【%s】，下限值 %s 不应该大于标准值 %s"), checkName, float_down_, standard_value_));
                    }
                    if (up < standard) {
                        return dataSet.setMessage(String.format(Lang.as("检验项目 【%s】，上限值 %s 不应该小于标准值 %s"), checkName, float_up_, standard_value_));
                    }
                }

                // Only these seven fields are copied; the input `part_code_` and `category_code_`
                // are not applied to the row.
                QCCheckStandardLinkEntity item = map.get(entity.check_code_);
                //赋值
                item.setDevice_type_(entity.device_type_);
                item.setStandard_value_(entity.standard_value_);
                item.setFloat_up_(entity.float_up_);
                item.setFloat_down_(entity.float_down_);
                item.setJudge_type_(entity.judge_type_);
                item.setStep_code_(entity.step_code_);
                item.setProc_code_(entity.proc_code_);
                many.post(item);
            }

            tx.commit();
        }


        return dataSet.setOk();
    }
}
