/*
 * Counts this month's active orders for the caller's company by their ToMK_ code and returns three
 * pie slices: waiting for scheduling, scheduled, and not needing scheduling. Sample data, when
 * configured, replaces the live figures. updateTranMKStatus returns the open query itself, and
 * process reads its current row directly.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TMake")
@Component
@Description("订单状态（单）")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardTranMKStatus
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardTranMKStatus.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "订单状态（单）";

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "类型", length = 10)
        String key;
        @Column(name = "数量", length = 20)
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardTranMKStatus");
        // When sample data exists it is returned as is and no query runs.
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        var ds0 = updateTranMKStatus(handle);
        var ds = new DataSet();
        // ds0 is the query, opened on its single aggregate row; an aggregate without GROUP BY
        // yields one row even when no orders match, though SQL SUM is then NULL.
        ds.append().setValue("key_", Lang.as("待排产")).setValue("value_", ds0.getString("wait_schedule_"));
        ds.append().setValue("key_", Lang.as("已排产")).setValue("value_", ds0.getString("scheduled_"));
        ds.append().setValue("key_", Lang.as("无需排产")).setValue("value_", ds0.getString("not_need_schedule_"));

        return ds.setOk();
    }

    @Description("统计销售订单的生产状态")
    private DataSet updateTranMKStatus(IHandle handle) {
        Datetime now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select count(*) as total_,");
        // Only ToMK_ values 0, 1 and 2 are counted into slices. total_ also counts any other
        // value, but process never reads it.
        query.add("sum(case when ToMK_=0 then 1 else 0 end) as wait_schedule_,");
        query.add("sum(case when ToMK_=1 then 1 else 0 end) as scheduled_,");
        query.add("sum(case when ToMK_=2 then 1 else 0 end) as not_need_schedule_ from %s", "OrdH");
        // Restricts the count to the caller's company, TBDate_ within the current month, Status_ =
        // 1 and Process_ other than 2.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("Status_", 1)
                .neq("Process_", 2)
                .build();
        query.openReadonly();
        // The query is returned as the result DataSet, so its field names are the aliases above.
        return query;
    }
}
