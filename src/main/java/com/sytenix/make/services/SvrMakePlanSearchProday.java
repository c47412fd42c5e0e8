/*
 * Looks up daily production report lines that carry a given dispatch number. It joins ProDayH and
 * ProDayB, skips heads with status -1, and then enriches each fetched row in place: it adds a
 * combined number-item key, a received quantity and four department names resolved from one
 * DeptEntity cache. The enriched query itself is returned as the result.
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
@Description("\u901a\u8fc7\u6d3e\u5de5\u5355\u53f7\u67e5\u8be2\u62a5\u5de5\u4fe1\u606f")
public class SvrMakePlanSearchProday
        extends CustomEntityService<SvrMakePlanSearchProday.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        /**
         * Matched against b.WPNo_ on the body rows.
         */
        @Column(name = "\u6d3e\u5de5\u5355\u53f7", nullable = false)
        String WKNo_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*,h.TBDate_,h.Status_");
        query.add("from %s h", "ProDayH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        // Heads with status -1 are excluded; every other status is returned.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).neq("h.Status_", -1).eq("b.WPNo_", headIn.WKNo_).build();
        query.openReadonly();

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        while (query.fetch()) {
            // Example: TBNo_ "PD01" and It_ "3" give TBIt_ "PD01-3".
            query.setValue("TBIt_", String.join("-", query.getString("TBNo_"), query.getString("It_")));

            boolean isReceive = query.getBoolean("IsReceive_");
            // ReceiveNum_ is overwritten with OutNum_ only for received lines; other lines keep
            // the loaded value.
            if (isReceive)
                query.setValue("ReceiveNum_", query.getDouble("OutNum_"));

            String watchStaff = query.getString("WatchStaff_");
            // All four name lookups, including the staff field, go through the same department
            // cache.
            query.setValue("WatchStaffName_", deptList.getOrDefault(DeptEntity::getName_, watchStaff));

            String lineDept = query.getString("LineDept_");
            query.setValue("LineDeptName_", deptList.getOrDefault(DeptEntity::getName_, lineDept));

            String deptCode = query.getString("DeptCode_");
            query.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));

            String takeDept = query.getString("TakeDept_");
            query.setValue("TakeDeptName_", deptList.getOrDefault(DeptEntity::getName_, takeDept));
        }

        // The query is already a DataSet, so the enriched rows are returned without copying.
        return query.setOk();
    }

}
