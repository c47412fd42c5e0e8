/*
 * Adds plans for one category in a single call, one for each check code in the body, each with
 * fixed default settings. Existing plans of that category are loaded first, so a check code
 * already stored, or repeated within the body, rejects the request. All new entities are collected
 * and inserted together at the end.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.qc.entity.QCCheckPlanEntity;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("批量增加检验方案")
@LastModified(name = "王明", date = "2024-01-08")
public class SvrQCCheckPlanBatchAppend extends CustomEntityService<
        SvrQCCheckPlanBatchAppend.HeadInEntity,
        SvrQCCheckPlanBatchAppend.DataInEntity,
        EmptyEntity,
        EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = false)
        public String category_code_;
    }

    /**
     * One body row for each check code to attach to the head's category.
     */
    public static class DataInEntity extends CustomEntity {
        @Column(nullable = false)
        public String check_code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<DataInEntity> bodyIn) throws DataException {

        ArrayList<QCCheckPlanEntity> planList = new ArrayList<>();
        EntityMany<QCCheckPlanEntity> many = EntityMany.open(handle, QCCheckPlanEntity.class, headIn.category_code_);

        // codes holds plans already stored for this category. Each row's check code is added to it as the
        // loop runs.
        Set<String> codes = many.stream().map(e -> e.getCheck_code_()).collect(Collectors.toSet());

        // Set.add returns false for a code already seen: with A stored and a body of B, B, the
        // first B passes and the second throws. The throw comes before the insert, so none of the
        // batch is written.
        for (DataInEntity head : bodyIn) {

            // 判断是否存在
            if (!codes.add(head.check_code_)) {
                throw new DataValidateException(String.format(Lang.as("检验代码 %s 已存在"), head.check_code_));
            }
            // Every plan gets the same defaults: method 全检, mode 正常, standard G1, num 1.0,
            // required false and enabled true.
            QCCheckPlanEntity entity = new QCCheckPlanEntity();
            entity.setCategory_code_(headIn.category_code_);
            entity.setCheck_code_(head.check_code_);
            entity.setMethod_(QCCheckPlanEntity.QCCheckPlanMethodEnum.全检);
            entity.setMode_(QCCheckPlanEntity.QCCheckPlanModeEnum.正常);
            entity.setStandard_(QCCheckPlanEntity.QCCheckPlanStandardEnum.G1);
            entity.setNum_(1.0);
            entity.setRequired_(false);
            entity.setEnable_(true);
            planList.add(entity);
        }
        // A single insert call writes the whole list, after every row has passed the duplicate
        // check.
        many.insert(planList);

        return new DataSet().setOk();
    }
}
