/*
 * Produces the corp's order-amount trend card for the last six months, or canned sample data when
 * the menu has sample data configured under "CardMKValue". process either returns that sample set
 * or calls updateMKValue, which sums finalized order-line amounts per month and fills months with
 * no orders with zero. process then renames the columns to key_ and the translated amount label
 * for the chart. Results are cached per corp for 600 seconds, so new orders can take up to ten
 * minutes to appear.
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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TMake")
@Component
@Description("近半年生产产值")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.corp)
public class SvrCardMKValue
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKValue.BodyOutEntity>
        implements IVuiReportLine {
    public static final String title = "近半年生产产值";

    /**
     * Describes the chart columns; process writes the amount under the translated 订货金额 label
     * rather than under value1_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "日期")
        String key_;
        @Column(length = 20, name = "订货金额")
        double value1_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 模拟数据
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardMKValue");
        // Sample data skips the database query and is returned as it stands.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // 真实数据
        DataSet dataOut = updateMKValue(handle);
        DataSet ds = new DataSet();
        // Rows arrive oldest month first, so the chart's order comes straight from updateMKValue.
        while (dataOut.fetch()) {
            ds.append()
                    .setValue("key_", dataOut.getString("format_date_"))
                    .setValue(Lang.as("订货金额"), dataOut.getDouble("totalAmount", 0));
        }
        return ds.setOk();
    }

    @Description("生产产值")
    private DataSet updateMKValue(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Months are grouped as yyyy-MM text so they can be matched below against
        // Datetime.format("yyyy-MM").
        query.add("select date_format(h.TBDate_,'%Y-%m') as date_,sum(b.OriAmount_) as totalAmount");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Only finalized headers and lines of order type OD for the current corp count; the range
        // spans twelve calendar months up to the end of the current month, though only the latest
        // six are read below.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -11).toMonthBof(), now.toMonthEof())
                .eq("h.Final_", 1)
                .eq("b.Final_", 1)
                .eq("h.TB_", TBType.OD.name())
                .build();
        query.add("group by date_");
        query.openReadonly();

        DataSet result = new DataSet();
        // Walks from five months back to the current month (i=5 is five months before now, i=0 is
        // now), so each of the six months gets one row even when it had no orders.
        for (int i = 5; i >= 0; i--) {
            Datetime datetime = now.inc(Datetime.DateType.Month, -i);
            String compareStr = datetime.format("yyyy-MM");
            // locate moves the query cursor onto the matching month, so current() copies that
            // month's date_ and totalAmount.
            if (query.locate("date_", compareStr)) {
                result.append().copyRecord(query.current());
            } else {
                // A month without orders gets a zero amount, keeping the series free of gaps.
                result.append()
                        .setValue("date_", compareStr)
                        .setValue("totalAmount", 0);
            }
            // 保留两位小数
            result.setValue("totalAmount", Utils.roundTo(result.getDouble("totalAmount"), -2));
            // 格式化日期
            result.setValue("format_date_", compareStr);
        }
        return result;
    }
}
