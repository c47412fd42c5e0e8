/*
 * Lists inspection check codes that match optional filters and prepares each row for display. The
 * where-clause lambda builds the query from the head. Each returned row then gets the creator's
 * name from the cached user list and the constant name of its judge type enum. Leaving every head
 * field empty or null applies no filter.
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

import com.sytenix.qc.entity.QCCheckCodeEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

@Component
@Description("查询检验代码")
@LastModified(name = "王明", date = "2023-10-08")
public class SvrQCCheckCodeSearch extends CustomEntityService<
        SvrQCCheckCodeSearch.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        SvrQCCheckCodeSearch.DataOutEntity> {

    /**
     * Resolves create_user_ to the name written into create_name_.
     */
    @Autowired
    private UserList userList;


    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = true) String code_;
        @Column(nullable = true) String search_text_;
        @Column(nullable = true) Boolean enable_;
    }

    /**
     * judge_type_ carries the stored enum value and judge_type_name_ its constant name;
     * create_name_ and judge_type_name_ are computed in process, not read from the table.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "检验代码", length = 4, nullable = false)
        String code_;
        @Column(name = "名称", length = 6, nullable = false)
        String name_;
        @Column(name = "单位", length = 6, nullable = false)
        String unit_;
        @Column(name = "标准值", length = 6, nullable = false)
        String value_;
        @Column(name = "启用否", length = 1, nullable = false)
        Boolean enable_;
        @Column(name = "制单人员", length = 4, nullable = false)
        String create_name_;
        @Column(name = "实验设备", length = 6)
        String device_;
        @Column(name = "检验标准", length = 6)
        String standard_;
        @Column(name = "判定方式", length = 5)
        Integer judge_type_;
        @Column(name = "判定方式", length = 5)
        String judge_type_name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Unlike the category search, code_ uses a like match rather than equality, so a part of a
        // code can be given.
        DataSet ds = EntityQuery.findDataSet(handle, QCCheckCodeEntity.class, (wh) -> {
            if (!Utils.isEmpty(headIn.code_)) {
                wh.like("code_", headIn.code_, SqlWhere.LinkOptionEnum.All);
            }

            if (headIn.enable_ != null) {
                wh.eq("enable_", headIn.enable_);
            }

            // The text is tried against code_, unit_ and name_ in one OR group, joined by AND to
            // the code and enable filters.
            if (!Utils.isEmpty(headIn.search_text_)) {
                wh.AND().or().like("code_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("unit_", headIn.search_text_, SqlWhere.LinkOptionEnum.All)
                        .like("name_", headIn.search_text_, SqlWhere.LinkOptionEnum.All);
            }
        }).disableStorage();

        // Both derived columns are set in memory after the query, in a single pass over the rows.
        ds.forEach(e -> {
            String createUser = e.getString("create_user_");
            e.setValue("create_name_", userList.getName(createUser));
            // 枚举判定方式
            e.setValue("judge_type_name_", e.getEnum("judge_type_", QCCheckCodeEntity.JudgeTypeEnum.class).name());
        });

        return ds.setOk();
    }
}
