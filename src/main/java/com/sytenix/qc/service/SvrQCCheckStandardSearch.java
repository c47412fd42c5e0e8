package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

/**
 * Search service for inspection standards, joined to part info for description and spec, with
 * names filled in per row.
 */
@Component
@Description("查询商品送检标准设置")
@LastModified(name = "王小明", date = "2023-10-30")
public class SvrQCCheckStandardSearch extends
        CustomEntityService<SvrQCCheckStandardSearch.HeadInEntity, EmptyEntity, EmptyEntity, SvrQCCheckStandardSearch.DataOutEntity> {

    @Autowired
    private UserList userList;

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = true)
        public String no_;
        @Column(nullable = true)
        public String search_text_;
        @Column(nullable = true)
        public String part_class_;
        @Column(nullable = true)
        public String part_code_;
        @Column(nullable = true)
        public String obj_code_;
        @Column(nullable = true)
        public String tb_;
        @Column(nullable = true)
        public String category_code_;
        @Column(nullable = true)
        public Integer qc_category_;
        @Column(nullable = true)
        public String check_user_;
        @Column(nullable = true)
        public Boolean enable_;
        @Column(nullable = true)
        public Boolean add_standard_;
        @Column(nullable = true)
        private String class1_;
        @Column(nullable = true)
        private String class2_;
        @Column(nullable = true)
        private String class3_;
        @Column(nullable = true)
        private int maxRecord;
    }

    public static class DataOutEntity extends CustomEntity {

        @Column(name = "料号", length = 18, nullable = false)
        String part_code_;

        @Column(name = "对象名称", length = 10, nullable = false)
        String obj_name_;

        @Column(name = "送检单别", length = 4, nullable = false)
        String tb_;

        @Column(name = "类别代码", length = 10, nullable = false)
        String category_code_;

        @Column(name = "检验类型", length = 11)
        Integer qc_category_;

        @Column(name = "检验人员代码", length = 10, nullable = false)
        String check_user_;

        @Column(name = "品管类别", length = 10, nullable = false)
        String category_name_;

        @Column(name = "检验人员", length = 10, nullable = false)
        String check_name_;

        @Column(name = "检验设备", length = 20)
        String check_equipment_;

        @Column(name = "检验标准", length = 20)
        String check_standard_;

        @Column(name = "启用否", length = 3, nullable = false)
        Boolean enable_;
    }

    /**
     * Every filter except the company is optional. Empty strings and a null qc_category_ add no
     * condition.
     */
    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        var ds = new MysqlQuery(handle);
        ds.add("select c.*,p.desc_,p.spec_ from %s c", "qc_check_standard");
        ds.add("left join %s p on c.corp_no_=p.CorpNo_ and c.part_code_=p.Code_", "PartInfo");
        // Rows are always limited to the caller's company; the other conditions are added on top
        // of this one.
        var where = ds.addWhere().eq("c.corp_no_", handle.getCorpNo());
        if (!Utils.isEmpty(headIn.no_))
            where.eq("no_", headIn.no_);
        if (!Utils.isEmpty(headIn.obj_code_))
            where.eq("obj_code_", headIn.obj_code_);
        if (!Utils.isEmpty(headIn.category_code_))
            where.eq("category_code_", headIn.category_code_);
        if (!Utils.isEmpty(headIn.tb_))
            where.eq("tb_", headIn.tb_);
        if (!Utils.isEmpty(headIn.check_user_))
            where.eq("check_user_", headIn.check_user_);
        if (!Utils.isEmpty(headIn.part_code_))
            where.eq("c.part_code_", headIn.part_code_);
        if (headIn.enable_ != null)
            where.eq("c.enable_", headIn.enable_);
        if (!Utils.isEmpty(headIn.class1_)) {
            where.eq("c.Class1_", headIn.class1_);
        }
        if (!Utils.isEmpty(headIn.class2_)) {
            where.eq("c.Class2_", headIn.class2_);
        }
        if (!Utils.isEmpty(headIn.class3_)) {
            where.eq("c.Class3_", headIn.class3_);
        }

        // Text search matches rows whose part description or part spec contains the text anywhere.
        if (!Utils.isEmpty(headIn.search_text_))
            where.AND().like("p.Desc_", headIn.search_text_, SqlWhere.LinkOptionEnum.All).or().like("p.Spec_",
                    headIn.search_text_, SqlWhere.LinkOptionEnum.All);
        if (headIn.qc_category_ != null)
            where.eq("qc_category_", headIn.qc_category_);

        where.build();
        // A maxRecord of zero or below falls back to 500 rows.
        ds.setMaximum(headIn.maxRecord > 0 ? headIn.maxRecord : 500);
        ds.openReadonly();

        // Lookup caches are built once, before the loop, so each row resolves names without its
        // own query.
        BatchCache<QCCategoryCodeEntity> categoryList = EntityQuery.findBatch(handle,
                QCCategoryCodeEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        ds.forEach(item -> {
            String categoryCode = item.getString("category_code_");
            String checkUser = item.getString("check_user_");
            String objCode = item.getString("obj_code_");
            item.setValue("category_name_",
                    categoryList.getOrDefault(QCCategoryCodeEntity::getName_, categoryCode));
            item.setValue("check_name_", userList.getName(checkUser));

            // descSpec joins description and spec with a comma, e.g. "Bolt" and "M6" give
            // "Bolt,M6". With no spec it is the description alone.
            String desc = item.getString("desc_");
            String spec = item.getString("spec_");
            if (!Utils.isEmpty(spec))
                item.setValue("descSpec", String.join(",", desc, spec));
            else
                item.setValue("descSpec", desc);

            // The first letter of the object code picks the lookup. C means customer short name, S
            // means supplier short name, and anything else is read as a department.
            if (objCode.startsWith("C"))
                item.setValue("obj_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, objCode));
            else if (objCode.startsWith("S"))
                item.setValue("obj_name_", supList.getOrDefault(SupInfoEntity::getShortName_, objCode));
            else
                item.setValue("obj_name_", deptList.getOrDefault(DeptEntity::getName_, objCode));

            // partClass joins the non-empty class levels with "-", e.g. "A", "B", "" gives "A-B".
            String partClass1 = item.getString("class1_");

            if (!"".equals(item.getString("class2_")))
                partClass1 += "-" + item.getString("class2_");

            if (!"".equals(item.getString("class3_")))
                partClass1 += "-" + item.getString("class3_");

            item.setValue("partClass", partClass1);
            // proc_name_ is set only when the process code exists in the cache. Otherwise the
            // column is left as it is.
            var procName = procList.getOrDefault(BomProcessEntity::getName_, item.getString("proc_code_"));
            procList.get(item.getString("proc_code_")).ifPresent(proc -> {
                item.setValue("proc_name_", procName);
            });
        });

        return ds.setOk();
    }

}
