/*
 * Adds a new bad-reason record under a generated six-digit code. getCode reads the highest
 * existing code of the caller's corporation and adds one. process then inserts the record with the
 * given name, plan code and type code, marked enabled, unless a record with that code already
 * exists.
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

import com.sytenix.qc.entity.QCBadReasonEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("新增不良原因")
@LastModified(name = "王明", date = "2023-11-07")
public class SvrQCBadReasonAppend
        extends CustomEntityService<
        SvrQCBadReasonAppend.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The code is computed before the entity is opened. If a record with that code exists, a
        // DataQueryException is thrown and nothing is inserted.
        String code = getCode(handle);
        EntityOne.open(handle, QCBadReasonEntity.class, code)
                .isPresentThrow(() -> new DataQueryException(Lang.as("原因代码已存在")))
                .orElseInsert(item -> {
                    item.setCode_(code);
                    item.setName_(headIn.name_);
                    item.setCategory_code_(headIn.category_code_);
                    item.setType_code_(headIn.type_code_);
                    // New reasons always start enabled.
                    item.setEnable_(true);
                });
        return new DataSet()
                .setOk();
    }

    /**
     * A highest code of 000012 reads as 12 and yields 000013; a maximum read as 0 gives 000001.
     */
    public String getCode(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(code_) maxCode from %s", "qc_bad_reason");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.open();
        int code = 1;
        if (!query.eof()) {
            code = query.getInt("maxCode");
            code = code == 0 ? 1 : code + 1;
        }
        // %06d pads the number to six digits, so numbers above 999999 produce longer codes.
        return String.format("%06d", code);
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "不良原因", nullable = false)
        String name_;
        @Column(name = "检测方案编码", nullable = true)
        String category_code_;
        @Column(name = "不良原因类别代码", nullable = true)
        String type_code_;
    }
}
