/*
 * Searches work-report rows of the OP type for the caller's corporation and returns them with part
 * details and filled-in department and process names. process builds one MysqlQuery that joins the
 * ProDayH header to its ProDayB lines and to PartInfo. It adds one condition for each input field
 * that was given and opens the query read-only. It then walks the result and writes DeptName_ and
 * ProcName_ into each row from two entity batches created before the loop.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.pdm.entity.BomProcessEntity;

@Description("查询报工单")
@Component
public class SvrTranADSearchOP 
        extends CustomEntityService<SvrTranADSearchOP.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    // # 传入值参数
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * Every input field is nullable, and a null or empty field adds no condition, so an empty
         * input returns all OP rows of the corporation that have work type 2.
         */
        @Column(name = "报工单号", nullable = true)
        String TBNo_;
        @Column(name = "报工单序", nullable = true)
        Integer It_;
        @Column(name = "起始日期", nullable = true)
        FastDate TBDate_From;
        @Column(name = "截止日期", nullable = true)
        FastDate TBDate_To;
        @Column(name = "报工部门", nullable = true)
        String DeptCode_;
        @Column(name = "商品编号", nullable = true)
        String PartCode_;
        @Column(name = "制程代码", nullable = true)
        String ProcCode_;
        @Column(name = "签收否", nullable = true)
        Boolean IsReceive_;
    }
    
    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        MysqlQuery query = new MysqlQuery(handle);
        // The inner join to PartInfo leaves out any line whose part code has no PartInfo row.
        query.add("select p.Unit_,p.Desc_,p.Spec_,p.CWCode_,b.* from %s h", "ProDayH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // 查询商品基本信息
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // The date filter runs only when the start date is given. It spans from the start of the
        // From day to the end of the To day, or has no upper bound when the To day is not given.
        if (headIn.TBDate_From != null ) {
            if (headIn.TBDate_To != null)
                where.between("h.TBDate_", headIn.TBDate_From.toDayStart(), headIn.TBDate_To.toDayEnd());
            else
                where.gte("h.TBDate_", headIn.TBDate_From.toDayStart());
        }
        where.eq("h.TB_", TBType.OP.name());
        // Report number and part code use a like match, while the other text filters need the
        // exact value.
        if (Utils.isNotEmpty(headIn.TBNo_)) {
            where.like("h.TBNo_", headIn.TBNo_, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.It_ != null) {
            where.eq("b.It_", headIn.It_);
        }
        where.eq("h.WorkType_", 2);
        if (Utils.isNotEmpty(headIn.DeptCode_)) {
            where.eq("h.DeptCode_", headIn.DeptCode_);
        }
        if (Utils.isNotEmpty(headIn.PartCode_)) {
            where.like("b.PartCode_", headIn.PartCode_, SqlWhere.LinkOptionEnum.All);
        }
        if (Utils.isNotEmpty(headIn.ProcCode_)) {
            where.eq("b.ProcCode_", headIn.ProcCode_);
        }
        // IsReceive_ has three states: null applies no filter, and true or false keeps only the
        // lines with that value.
        if (headIn.IsReceive_ != null) {
            where.eq("b.IsReceive_", headIn.IsReceive_);
        }
        where.build();
        // Sorting by report number and then line number keeps each report's lines together, in
        // line order.
        query.add("order by b.TBNo_,b.It_");
        query.openReadonly();

        // 查询部门信息
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        // 查询制成信息
        var processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // Each fetched row gets its names from the codes it already carries, and the two batches
        // created once before the loop serve every row.
        while (query.fetch()) {
            var deptCode = query.getString("DeptCode_");
            query.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            // 查询制程名称
            var procCode = query.getString("ProcCode_");
            query.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
        }
        // The query itself, with the names filled in, is returned as the result.
        return query.setOk();
    }

}
