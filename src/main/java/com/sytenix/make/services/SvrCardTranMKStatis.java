/*
 * Builds a two-slice pie of this month's production-bound orders, finished versus unfinished, as
 * percentages. It returns configured sample data instead when any exists. Otherwise
 * updateTranMKStatis runs one aggregate query and reduces it to a single row of done_ and undone_
 * percentages. process then turns each summary row into labelled key_/value_/title_ slices.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
@Description("本月订单数据占比")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardTranMKStatis
        extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardTranMKStatis.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "本月订单数据占比";

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "类别", length = 10)
        String key_;
        @Column(name = "数量", length = 20)
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 示例数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardTranMKStatis");
        // Sample data short-circuits the whole method, so the live query never runs while it is
        // configured.
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        var ds0 = updateTranMKStatis(handle);
        var ds = new DataSet();
        // Emits one "done" and one "undone" slice for each summary row in ds0.
        while (ds0.fetch()) {
            ds.append().setValue("key_", Lang.as("完成订单"))
                    .setValue("value_", ds0.getString("done_"))
                    .setValue("title_", String.format(Lang.as("完成订单 : %s%%"), ds0.getString("done_")));
            ds.append().setValue("key_", Lang.as("未完成订单"))
                    .setValue("value_", ds0.getString("undone_"))
                    .setValue("title_", String.format(Lang.as("未完成订单 : %s%%"), ds0.getString("undone_")));
        }
        return ds.setOk();
    }

    @Description("本月订单统计数据")
    private DataSet updateTranMKStatis(IHandle handle) {
        Datetime now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select count(*) as total_,");
        // The inner query reduces each order to the minimum MKFinish_ over its lines. An order
        // counts as done only when every line has MKFinish_ above zero, and one line at 0 makes it
        // undone.
        query.add("sum(case when MKFinish_=0 then 1 else 0 end) as undone_,");
        query.add("sum(case when MKFinish_>0 then 1 else 0 end) as done_ from (");
        query.add("select h.TBNo_,min(b.MKFinish_) as MKFinish_ from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Limits the count to the caller's company, headers dated within the current month, and
        // ToMK_ = 1 and Status_ = 1.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("h.ToMK_", 1)
                .eq("h.Status_", 1)
                .build();
        // The grouping follows the WHERE clause, so each inner row is one order number and total_
        // counts orders, not lines.
        query.add("group by h.TBNo_) tmp");
        query.openReadonly();
        var ds = new DataSet().append();
        var total = query.getDouble("total_");
        if (total != 0) {
            // Rounds to one decimal place: 2 done of 3 orders gives 66.666… and becomes 66.7.
            var done = Utils.roundTo(query.getDouble("done_") / total * 100, -1);
            // Caps the done share at 100, with undone set to 0.
            if (done > 100) {
                ds.setValue("done_", 100)
                        .setValue("undone_", 0);
            } else {
                ds.setValue("done_", done)
                        .setValue("undone_", Utils.roundTo(100 - ds.getDouble("done_"), -1));
            }
        } else {
            // With no matching orders both shares are the string "0", which avoids dividing by
            // zero.
            ds.setValue("done_", "0")
                    .setValue("undone_", "0");
        }

        return ds;
    }

}
