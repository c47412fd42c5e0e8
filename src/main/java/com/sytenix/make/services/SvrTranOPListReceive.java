/*
 * Lists every work report body line for a dispatch number, together with its head's WorkType_ and
 * TBDate_, skipping heads with status -1. It then walks the read-only result and adds display
 * names for four code columns. All four are looked up through one department batch cache, so
 * repeated codes share a lookup. The enriched query itself is returned.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

@Component
@Description("查询待签收列表")
public class SvrTranOPListReceive extends CustomEntityService<SvrTranOPListReceive.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        MysqlQuery prodayQuery = new MysqlQuery(handle);
        // Only WorkType_ and TBDate_ are taken from the head; the other columns, including the
        // codes resolved below, come from the body.
        prodayQuery.add("select h.WorkType_,h.TBDate_,b.* from %s h", "ProDayH");
        prodayQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        prodayQuery.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .neq("h.Status_", -1)
                .eq("b.WPNo_", headIn.WKNo_)
                .build();
        prodayQuery.openReadonly();
        // One cache serves all four name columns on every row instead of querying per code.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        while (prodayQuery.fetch()) {
            // 所属部门
            String deptCode = prodayQuery.getString("DeptCode_");
            // getOrDefault yields the department name for the code, or the cache's default when no
            // department matches.
            prodayQuery.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            // 报工机台
            String takeDept = prodayQuery.getString("TakeDept_");
            prodayQuery.setValue("TakeDeptName_", deptList.getOrDefault(DeptEntity::getName_, takeDept));
            // 报工线别
            String lineType = prodayQuery.getString("LineDept_");
            prodayQuery.setValue("LineTypeName_", deptList.getOrDefault(DeptEntity::getName_, lineType));
            // 组长/管理员
            String watchStaff = prodayQuery.getString("WatchStaff_");
            // WatchStaff_ is resolved against the same department cache as the other three codes.
            prodayQuery.setValue("WatchStaffName_", deptList.getOrDefault(DeptEntity::getName_, watchStaff));
        }
        // The query is marked OK and returned directly as the result, with the name columns added
        // by the loop.
        return prodayQuery.setOk();
    }

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "派工单号", nullable = false)
        String WKNo_;
    }
}
