/*
 * Finds one work report line that is waiting to be received for a dispatch (workplan) number. The
 * workplan is loaded first. Its department, number and process then filter ProDay head/body rows
 * that are not yet received and not at status -1. The first matching body row is returned as the
 * output head.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.WorkplanEntity;

@Component
@Description("通过派工单号找到要签收的报工单")
public class SvrTranOPFindReceiveToOP extends CustomEntityService<SvrTranOPFindReceiveToOP.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // An unknown dispatch number stops the service with DataQueryException before any query
        // runs.
        WorkplanEntity workplan = EntityQuery
                .findOne(handle, WorkplanEntity.class, headIn.WKNo_)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到派工单号：%s"), headIn.WKNo_));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.* from %s h", "ProDayH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).like("h.DeptCode_", workplan.getDeptCode_(), SqlWhere.LinkOptionEnum.Right);
        where.neq("Status_", -1);
        where.eq("b.WPNo_", workplan.getTBNo_()).eq("b.ProcCode_", workplan.getProcCode_()).eq("b.IsReceive_", false);
        where.build();
        query.openReadonly();
        if (query.eof())
            throw new DataQueryException(Lang.as("派工单号 %s 没有可签收的报工单"), headIn.WKNo_);
        DataSet dataOut = new DataSet();
        // Only the first matching row is copied into the head; any further matches are ignored.
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "派工单号", nullable = false)
        String WKNo_;
    }
}
