/*
 * Looks up quality-inspection category codes and returns them with each row's inspector name
 * filled in. The head fields narrow the query, and a field left empty or null adds no condition,
 * so an empty head applies no filter at all. After the rows are loaded, the cached user list turns
 * each qc_user_ into a display name for qc_name_.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;

@Component
@Description("查询品检类别编码")
@LastModified(name = "王明", date = "2024-01-08")
public class SvrQCCategoryCodeSearch extends CustomEntityService<
        SvrQCCategoryCodeSearch.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        SvrQCCategoryCodeSearch.DataOutEntity> {


    /**
     * Lookup used after the query to turn a row's user code into the name written to qc_name_.
     */
    @Autowired
    private UserList userList;

    /**
     * Every filter is optional; a blank string, or a null enable_, means that field does not
     * restrict the result.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = true) public String code_;
        @Column(nullable = true) public String search_text_;
        @Column(nullable = true) public String type_;
        @Column(nullable = true) public String standard_;
        @Column(nullable = true) public String qc_user_;
        @Column(nullable = true) public Boolean enable_;
    }

    /**
     * Columns the service hands back; qc_name_ is not read from the table but filled in by process
     * after the query.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "品管代码", length = 10, nullable = false)
        String code_;
        @Column(name = "名称", length = 20, nullable = false)
        String name_;
        @Column(name = "检验标准", length = 11, nullable = false)
        QCCategoryCodeEntity.QCCategoryCodeStandard standard_;
        @Column(name = "检验类型", length = 11, nullable = false)
        QCCategoryCodeEntity.QCCategoryCodeType type_;
        @Column(name = "品管人员", length = 10, nullable = false)
        String qc_user_;
        @Column(name = "AC", length = 20, nullable = true)
        Double ac_;
        @Column(name = "RE", length = 20, nullable = true)
        Double re_;
        @Column(name = "CRI", length = 20, nullable = true)
        Double cri_;
        @Column(name = "MAJ", length = 20, nullable = true)
        Double maj_;
        @Column(name = "MIN", length = 20, nullable = true)
        Double min_;
        @Column(name = "必填否")
        Boolean required_;
        @Column(name = "启用否", length = 1, nullable = false)
        Boolean enable_;
        @Column(name = "品检人员")
        String qc_name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // code_, standard_, type_, qc_user_ and enable_ are matched by equality and joined by AND,
        // so giving code_ "A01" and enable_ true returns only the enabled row whose code is A01.
        DataSet dataOut = EntityQuery.findDataSet(handle, QCCategoryCodeEntity.class, (wh) -> {
            if (!Utils.isEmpty(headIn.code_)) {
                wh.eq("code_", headIn.code_);
            }
            if (!Utils.isEmpty(headIn.standard_)) {
                wh.eq("standard_", headIn.standard_);
            }
            if (!Utils.isEmpty(headIn.type_)) {
                wh.eq("type_", headIn.type_);
            }
            if (!Utils.isEmpty(headIn.qc_user_)) {
                wh.eq("qc_user_", headIn.qc_user_);
            }
            if (headIn.enable_ != null) {
                wh.eq("enable_", headIn.enable_);
            }
            // The search text forms its own OR group, joined by AND to the equality filters above:
            // a row passes if its name_ or its code_ is like the text.
            if (!Utils.isEmpty(headIn.search_text_)) {
                wh.AND().or().like("name_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("code_", headIn.search_text_, SqlWhere.LinkOptionEnum.All);
            }
        }).disableStorage();

        // Fills qc_name_ in memory after the query, one user-list lookup per row, keyed by that
        // row's qc_user_.
        dataOut.forEach(e -> {
            e.setValue("qc_name_", userList.getName(e.getString("qc_user_")));
        });
        return dataOut.setOk();
    }
}
