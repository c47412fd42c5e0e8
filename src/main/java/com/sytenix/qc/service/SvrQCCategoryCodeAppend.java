/*
 * Creates an inspection category under a generated six-digit code and stores the submitted
 * standard, type, inspector and the AC, RE, CRI, MAJ and MIN values. getCode takes the largest
 * code in the corporation's category table and adds one. process inserts the row through
 * EntityOne, marks it enabled and throws if that code already exists. The response carries no
 * data, only the success flag.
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

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;

/**
 * 新增品检类别编码
 */
@Component
@Description("新增品检类别编码")
@LastModified(name = "王明", date = "2023-09-28")
public class SvrQCCategoryCodeAppend
        extends CustomEntityService<SvrQCCategoryCodeAppend.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Name, standard, type and inspector are declared non-null. The five numeric values are
     * optional and are stored as given, including null.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        // 类别名称
        @Column(name = "名称", length = 20, nullable = false)
        String name_;

        // 检验标准
        @Column(name = "检验标准", length = 11, nullable = false)
        QCCategoryCodeEntity.QCCategoryCodeStandard standard_;

        // 检验类型
        @Column(name = "检验类型", length = 11, nullable = false)
        QCCategoryCodeEntity.QCCategoryCodeType type_;

        // 品管人员代码
        @Column(name = "品管人员", length = 10, nullable = false)
        String qc_user_;

        // AC
        @Column(name = "AC", precision = 18, scale = 4, nullable = true)
        Double ac_;

        // RE
        @Column(name = "RE", precision = 18, scale = 4, nullable = true)
        Double re_;

        // CRI
        @Column(name = "CRI", precision = 18, scale = 4, nullable = true)
        Double cri_;

        // MAJ
        @Column(name = "MAJ", precision = 18, scale = 4, nullable = true)
        Double maj_;

        // MIN
        @Column(name = "MIN", precision = 18, scale = 4, nullable = true)
        Double min_;

    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 生成一个编码
        String code = getCode(handle);

        // 判断是否已存在这个编码
        EntityOne.open(handle, QCCategoryCodeEntity.class, code)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("类别编码 %s 已存在"), code)))
                .orElseInsert(item -> {
                    // Every request field is copied without checks, so a null numeric value is
                    // stored as null rather than as zero.
                    item.setCode_(code);
                    item.setName_(headIn.name_);
                    item.setStandard_(headIn.standard_);
                    item.setType_(headIn.type_);
                    item.setQc_user_(headIn.qc_user_);
                    item.setAc_(headIn.ac_);
                    item.setRe_(headIn.re_);
                    item.setCri_(headIn.cri_);
                    item.setMaj_(headIn.maj_);
                    item.setMin_(headIn.min_);
                    // 新增类别默认为可用状态
                    item.setEnable_(true);
                });

        // The generated code is not returned, so a caller must search again to learn it.
        return new DataSet().setOk();
    }

    /**
     * Uses the same numbering scheme as the bad-reason type codes, but over qc_category_code.
     */
    private String getCode(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        // 类别编码六位数，注意要补0，如000001，000002
        query.add("select max(code_) maxCode from %s", "qc_category_code");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        query.open();

        int code = 1;
        // The aggregate returns one row even for a corporation with no categories.
        if (!query.eof()) {
            code = query.getInt("maxCode");
            // A max of 0 starts at 1; otherwise one is added, e.g. "000007" becomes 7, then 8, and
            // is formatted as "000008".
            code = code == 0 ? 1 : code + 1;
        }

        return "%06d".formatted(code);
    }
}
