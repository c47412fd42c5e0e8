/*
 * Dashboard card service giving three counts: production orders dated today, unfinished production
 * order lines from the last six months, and stock-in documents of the AD type dated today. process
 * returns sample data when the menu list provides it for this card. Otherwise it appends one row
 * per count with a label, value and icon, in a fixed order. Results are cached per user for ten
 * minutes.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TMake")
@Component
@Description("今日生产数据摘要")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardMKTopData extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKTopData.BodyOutEntity> implements IVuiReportGroup {
    public static final String title = "今日生产数据摘要";

    /**
     * Supplies the icon for each of the three rows.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Declares the label and value columns of each row.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList sysMenuList = new SysMenuList();
        Optional<DataSet> sampleData = sysMenuList.getSampleData(handle, "CardMKTopData");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        DataSet ds = new DataSet();
        // Each helper runs its own query, so one card load issues three count queries.
        ds.append()
                .setValue("key_", Lang.as("今日排产(单)"))
                .setValue("value_", getToMKToday(handle))
                .setValue("icon_", imageConfig.CardGroup6());
        ds.append()
                .setValue("key_", Lang.as("生产中(件)"))
                .setValue("value_", getProducing(handle))
                .setValue("icon_", imageConfig.CardGroup16());
        ds.append()
                .setValue("key_", Lang.as("今日入库(单)"))
                .setValue("value_", getInStockToday(handle))
                .setValue("icon_", imageConfig.CardGroup10());

        return ds.setOk();
    }


    @Description("今日排单")
    private int getToMKToday(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // count(*) always returns exactly one row, so getInt reads it right after opening without
        // a fetch.
        query.add("select count(*) as mk_today_ from %s", "OrdH");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("ToMK_", 1).eq("Status_", 1).build();

        query.openReadonly();
        return query.getInt("mk_today_");
    }

    @Description("生产中")
    private int getProducing(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // The body join makes this count order lines, not order headers.
        query.add("select count(*) as producing_num_ from %s h", "OrdH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.ToMK_", 1).eq("b.MKFinish_", 0).eq("b.Final_", 1).eq("h.Final_", 1).neq("b.MakeNum_", 0).build();

        query.openReadonly();
        return query.getInt("producing_num_");
    }

    @Description("今日入库")
    private int getInStockToday(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Counts TranC2H header rows, one per document.
        query.add("select count(*) as in_stock_today_ from %s", "TranC2H");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("TB_", TBType.AD.name()).eq("Status_", 1).build();

        query.openReadonly();
        return query.getInt("in_stock_today_");
    }
}
