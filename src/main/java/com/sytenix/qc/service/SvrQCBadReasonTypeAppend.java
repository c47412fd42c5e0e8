/*
 * Creates a bad-reason category under a generated six-digit code. getCode reads the largest code
 * already used by the corporation and adds one. process then inserts the new row, enabled and
 * carrying the given name and remark. If a row with that code already exists, a duplicate-code
 * error is thrown instead.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCBadReasonTypeEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("新增不良原因分类")
public class SvrQCBadReasonTypeAppend
        extends CustomEntityService<SvrQCBadReasonTypeAppend.HeadInEntity, CustomEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "分类名称", nullable = false)
        String name_;

        @Column(name = "备注", nullable = true)
        String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn) throws DataException {
        // 生成分类代码
        String code = getCode(handle);
        // 判断是否已存在这个类别
        EntityOne.open(handle, QCBadReasonTypeEntity.class, code)
                .isPresentThrow(() -> new DataQueryException(Lang.as("类别代码重复")))
                .orElseInsert(item -> {
                    // The code is set from getCode; the name and remark are copied from the
                    // request, and remark may be null.
                    item.setCode_(code);
                    item.setName_(headIn.name_);
                    item.setEnable_(true);
                    item.setRemark_(headIn.remark_);
                });

        // The response is an empty successful dataset; the generated code is not returned to the
        // caller.
        return new DataSet().setOk();
    }

    public String getCode(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        // The codes are zero-padded strings of one length, so the string max matches the numeric
        // max; getInt then reads it as a number.
        query.add("select max(code_) maxCode from %s", "qc_bad_reason_type");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.open();

        // 不良原因类别代码六位数，注意要补0，如000001，000002
        int code = 1;
        // A max query with no grouping returns one row even when no code exists yet.
        if (!query.eof()) {
            code = query.getInt("maxCode");
            // A result of 0 starts the sequence at 1; otherwise the next number follows, e.g.
            // maxCode "000041" gives 41, then 42, then "000042".
            code = code == 0 ? 1 : code + 1;
        }

        return "%06d".formatted(code);
    }
}
