/*
 * Updates an existing inspection check code identified by code_. The name's length is checked only
 * when a name is given, and the row must already exist. The update lambda then copies the supplied
 * values into it. Name, unit, value and enable_ keep their stored values unless supplied, while
 * standard, device and judge type are always set from the request.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckCodeEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.utils.EntityUtils;

@Component
@Description("修改检验代码")
@LastModified(name = "王明", date = "2023-10-08")
public class SvrQCCheckCodeModify extends CustomEntityService<
        SvrQCCheckCodeModify.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        EmptyEntity> {

    /**
     * code_ is the key of the row to change; the other fields are optional, and for the first four
     * a blank or null value means keep what is stored.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "检验代码", length = 4, nullable = false)
        String code_;
        @Column(name = "名称", length = 20, nullable = true)
        String name_;
        @Column(name = "单位", length = 4, nullable = true)
        String unit_;
        @Column(name = "标准值", precision = 18, scale = 4)
        String value_;
        @Column(name = "启用否", length = 1, nullable = true)
        Boolean enable_;
        @Column(name = "检验标准", length = 6)
        String standard_;
        @Column(name = "实验设备", length = 6)
        String device_;
        @Column(name = "判定方式", length = 5)
        QCCheckCodeEntity.JudgeTypeEnum judge_type_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {


        // 用EntityUtils验证字段长度
        if (headIn.name_ != null) {
            EntityUtils.validateEntityFieldLength(QCCheckCodeEntity.class, "name_", headIn.name_.length());
        }

        // A missing code ends the request with an error naming that code, before the update lambda
        // runs.
        EntityOne.open(handle, QCCheckCodeEntity.class, headIn.code_)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("检验代码 %s 不存在"), headIn.code_))
                .update(entity -> {
                    // Name and unit are skipped when blank, so they cannot be cleared here; value_
                    // is tested only for null, so an empty string does replace the stored value.
                    if (!Utils.isEmpty(headIn.name_)) {
                        entity.setName_(headIn.name_);
                    }
                    if (!Utils.isEmpty(headIn.unit_)) {
                        entity.setUnit_(headIn.unit_);
                    }
                    if (headIn.value_ != null) {
                        entity.setValue_(headIn.value_);
                    }
                    if (headIn.enable_ != null) {
                        entity.setEnable_(headIn.enable_);
                    }
                    // These three are copied without a null check, so the stored values always
                    // match the request, including null when a field is left out.
                    entity.setStandard_(headIn.standard_);
                    entity.setDevice_(headIn.device_);
                    entity.setJudge_type_(headIn.judge_type_);
                });

        return new DataSet().setOk();
    }
}
