/*
 * Creates an inspection check code whose code is generated rather than supplied by the caller. The
 * name's length is checked against the entity first. Then getCode reads the highest stored code
 * for the current corporation and adds one, and the row is inserted with enable_ set to true. Only
 * an ok result is returned.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.db.mysql.MysqlQuery;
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
@Description("新增检验代码")
@LastModified(name = "王明", date = "2023-10-08")
public class SvrQCCheckCodeAppend extends CustomEntityService<
        SvrQCCheckCodeAppend.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        EmptyEntity> {

    /**
     * Only the name's length is validated; the other fields are copied into the new row as given,
     * including nulls.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "名称", length = 20, nullable = false)
        String name_;
        @Column(name = "单位", length = 4, nullable = false)
        String unit_;
        @Column(name = "标准值", precision = 18, scale = 4)
        String value_;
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
        EntityUtils.validateEntityFieldLength(QCCheckCodeEntity.class, "name_", headIn.name_.length());

        // The code is computed before the existence check, so that check guards against a
        // generated code that is already taken.
        String code = getCode(handle);

        // If a row with this code exists, the request fails with the code in the message;
        // otherwise the lambda fills a fresh entity, which is then inserted.
        EntityOne.open(handle, QCCheckCodeEntity.class, code)
                .isPresentThrow(() -> new DataQueryException(Lang.as("检验代码 %s 已存在"), code))
                .orElseInsert(entity -> {
                    entity.setCode_(code);
                    entity.setName_(headIn.name_);
                    entity.setUnit_(headIn.unit_);
                    entity.setValue_(headIn.value_);
                    entity.setDevice_(headIn.device_);
                    entity.setStandard_(headIn.standard_);
                    entity.setJudge_type_(headIn.judge_type_);
                    entity.setEnable_(true);
                });

        return new DataSet().setOk();
    }

    /**
     * Derives the next code from the corporation's highest code_: a maximum of 41 gives 42,
     * formatted as "000042". A maximum that reads as 0 gives 1. The format pads to six digits but
     * does not cut longer numbers, so 1000000 stays seven digits.
     */
    private String getCode(IHandle handle) {
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select max(code_) maxCode from %s", "qc_check_code");
        sql.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        sql.open();
        int code = 1;
        if (!sql.eof()) {
            code = sql.getInt("maxCode");
            code = code == 0 ? 1 : code + 1;
        }
        return String.format("%06d", code);
    }

}
