/*
 * Ranks customers by how many of their orders fall in the current calendar year, for a bar chart.
 * When the menu list supplies sample data, that is returned as it is. Otherwise updateMKCusRank
 * counts the company's qualifying orders per customer, sorted by count from highest to lowest and
 * capped at ten rows. process then copies each customer name into key_ and each count into a
 * column named by the translated quantity label.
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
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TMake")
@Component
@Description("客户订单数量排名（单）")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardTMakeMKCusRank
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardTMakeMKCusRank.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "客户订单数量排名（单）";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "名称")
        String key_;
        @Column(length = 20, name = "数量")
        double value1_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardTMakeMKCusRank");
        if (sampleData.isPresent())
            return sampleData.get().setOk();
        // Only the name and the count from each row of the ranking query are carried into the
        // output.
        DataSet dataSet = this.updateMKCusRank(handle);
        DataSet ds = new DataSet();
        while (dataSet.fetch()) {
            ds.append()
                    .setValue("key_", dataSet.getString("Name_"))
                    .setValue(Lang.as("数量"), dataSet.getDouble("num_", -2));
        }
        return ds.setOk();
    }

    @Description("客户订单数量排名")
    private DataSet updateMKCusRank(IHandle handle) {
        //查询本年ToMK_=1、Status_=1的客户订单，关联cusinfo按客户分组，count(*) 降序取前10名
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ci.Name_,count(*) as num_ from %s h", "OrdH");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", new Datetime(now.getYear() + "-01-01"), new Datetime(now.getYear() + "-12-31"))
                .eq("h.ToMK_", 1)
                .eq("h.Status_", 1)
                .build();
        // Grouping by customer code rather than by name keeps two customers with the same name
        // apart, each with its own row.
        query.add("group by ci.Code_");
        query.add("order by num_ desc");
        // Together with the descending order, the ten-row cap returns only the customers with the
        // most orders.
        query.setMaximum(10);
        query.openReadonly();
        // The opened query itself serves as the result DataSet, so process fetches its rows
        // directly.
        return query;
    }
}
