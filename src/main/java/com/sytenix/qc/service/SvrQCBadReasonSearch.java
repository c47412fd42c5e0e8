/*
 * Searches the bad-reason records of the caller's corporation. Each reason is joined to its
 * inspection category so that the category name comes back with it. The optional head fields
 * narrow the result, and each row then gets readable creator and updater names from the user
 * cache. process builds the SQL with MysqlQuery and SqlWhere, opens it read-only and then walks
 * the rows to add the name fields.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

@Component
@Description("查询不良原因")
@LastModified(name = "王明", date = "2023-11-07")
public class SvrQCBadReasonSearch extends
        CustomEntityService<SvrQCBadReasonSearch.HeadInEntity, EmptyEntity, EmptyEntity, SvrQCBadReasonSearch.DataOutEntity> {

    /**
     * Cache used in the fetch loop to turn the user codes stored on each row into display names.
     */
    @Autowired
    private UserList userList;

    /**
     * Every field is nullable, and a null or empty field adds no condition, so an empty head
     * returns every reason of the corporation.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(nullable = true)
        String search_text_;

        @Column(nullable = true)
        String code_;

        @Column(name = "检测方案", nullable = true)
        String category_;

        @Column(name = "检测方案代码", nullable = true)
        String category_code_;

        @Column(nullable = true)
        Boolean enable_;
    }

    /**
     * Column layout of a result row; the rows also carry create_name_ and update_name_, which
     * process adds after the query.
     */
    public static class DataOutEntity extends CustomEntity {

        // 原因代码
        @Column(name = "原因代码", length = 10, nullable = false)
        private String code_;

        // 不良原因
        @Column(name = "不良原因", length = 40, nullable = false)
        private String name_;

        // 检测方案代码
        @Column(name = "检测方案代码", length = 5, nullable = true)
        private String category_code_;

        // 检测方案
        @Column(name = "检测方案", length = 5, nullable = true)
        private String category_name_;

        // 启用否
        @Column(name = "启用否", length = 1, nullable = false)
        private Boolean enable_;

        // 更新人员
        @Column(name = "更新人员", length = 10, nullable = false)
        private String update_user_;

        // 更新时间
        @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
        private Datetime update_time_;

        // 创建人员
        @Column(name = "创建人员", length = 10, nullable = false)
        private String create_user_;

        // 创建时间
        @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
        private Datetime create_time_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        MysqlQuery ds = new MysqlQuery(handle);
        // The category name is aliased as category_name_ so that it does not clash with the
        // reason's own name_ column in r.*.
        ds.add("select r.*,c.name_ as category_name_ from %s r", "qc_bad_reason");
        // A left join keeps reasons that have no category, with null category columns. Matching on
        // corp_no_ as well as the code stops a category of another corporation with the same code
        // from being joined.
        ds.add("left join %s c on r.corp_no_=c.corp_no_ and r.category_code_=c.code_",
                "qc_category_code");
        SqlWhere where = ds.addWhere();
        where.eq("r.corp_no_", handle.getCorpNo());
        if (headIn != null) {
            if (!Utils.isEmpty(headIn.code_))
                where.like("r.code_", headIn.code_, SqlWhere.LinkOptionEnum.All);
            if (headIn.enable_ != null)
                where.eq("r.enable_", headIn.enable_);
            // AND().or() groups the code and name matches as alternatives and joins the group to
            // the other conditions with AND. Because null never matches like, reasons with no
            // category drop out whenever this filter is used.
            if (!Utils.isEmpty(headIn.category_))
                where.AND().or().like("c.code_", headIn.category_, SqlWhere.LinkOptionEnum.All)
                        .like("c.name_", headIn.category_, SqlWhere.LinkOptionEnum.All);
            // One free-text value is tried against the reason name, the reason code, the category
            // code and the category name; a row is kept if any of the four matches.
            if (!Utils.isEmpty(headIn.search_text_))
                where.AND().or().like("r.name_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("r.code_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("c.code_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("c.name_", headIn.search_text_, SqlWhere.LinkOptionEnum.All);
        }
        // Exact match on the reason's own category column. It sits outside the block above, so it
        // repeats the null check on headIn.
        if (headIn != null && !Utils.isEmpty(headIn.category_code_)) {
            where.eq("r.category_code_", headIn.category_code_);
        }
        where.build();
        ds.openReadonly();
        // The names are set only in the in-memory rows; nothing is written back to the table. The
        // two name fields are added to each row as the loop reaches it.
        while (ds.fetch()) {
            String createUser = ds.getString("create_user_");
            ds.setValue("create_name_", userList.getName(createUser));
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_name_", userList.getName(updateUser));
        }
        return ds.setOk();
    }
}
