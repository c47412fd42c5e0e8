/*
 * Reports the current month's good, defect and reject rates for the caller's corp as percentages
 * of their combined total, from the monthly totals table. Grouping by the single filtered ym_
 * gives at most one row. The three sums are read once and each rate is computed from them. The
 * output always has exactly three label/value rows, but Map.of gives no fixed iteration order, so
 * the row order is not guaranteed. Results are cached per user for thirty minutes.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("FrmQCManage")
@Component
@Scope("prototype")
@Description("品检数据统计（按月）")
@Permission("users")
@LastModified(name = "李四", date = "2023-11-06")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
public class SvrCardQCMonth extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity> implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ym_,sum(good_num_) as good_num_,sum(defect_num_) as defect_num_,");
        ds.add("sum(reject_num_) as reject_num_");
        ds.add("from %s", "qc_check_total");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("ym_", new FastDate().getYearMonth()).build();
        ds.add("group by ym_");
        ds.openReadonly();

        // Maps each translated label to the summed column it is computed from.
        Map<String, String> map = Map.of(
                Lang.as("良品率"), "good_num_",
                Lang.as("不良品率"), "defect_num_",
                Lang.as("废品率"), "reject_num_");

        double good = ds.getDouble("good_num_");
        double defect = ds.getDouble("defect_num_");
        double reject = ds.getDouble("reject_num_");
        // For example, good 90, defect 8 and reject 2 give a total of 100, so the rates are 90, 8
        // and 2.
        double total = good + defect + reject;

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            dataSet.append();
            dataSet.setValue("key_", key);

            // With no totals row for this month, every rate is reported as 0.
            if (ds.eof()) {
                dataSet.setValue("value_", 0);
                continue;
            }

            double val = ds.getDouble(value);
            double percent = 0;
            // A zero total leaves the rate at 0 instead of dividing by zero.
            if (total > 0) {
                percent = (val / total) * 100;
            }
            // Keeps every reported rate at or below 100.
            if (percent > 100) {
                percent = 100;
            }

            dataSet.setValue("value_", percent);
        }

        return dataSet.setOk();
    }
}
