/*
 * Produces a seven-day key/value series for a weekly quality card, cached per user for 1800
 * seconds. It first opens a read-only count of detail records per date and reject flag over the
 * last seven days. It then fills the output with one row per day, newest first, whose value comes
 * from a fixed table of numbers keyed by day offset. The main method prints the dates of the same
 * window, oldest first.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup(value = "FrmQCManage")
@Component
@Scope("prototype")
@Description(value = "品检数据统计（每周）")
@Permission("users")
@LastModified(name = "王明", date = "2023-11-06")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.user)
public class SvrCardQCWeek extends CustomEntityService<
        EmptyEntity,
        EmptyEntity,
        EmptyEntity,
        EmptyEntity>
        implements IVuiReportPie {

    /**
     * Window length in days, shared by the query range, the output loop and main.
     */
    private static int day = 7;

    @Override
    protected DataSet process(
            IHandle handle,
            EmptyEntity headIn,
            List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();

        FastDate date = new FastDate();  // 晚日期
        // Subtracting day - 1 keeps today inside the range: with day = 7 the range starts six days
        // back.
        FastDate before7days = date.inc(Datetime.DateType.Day, -(day - 1)).toFastDate(); // 距离起始日

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select date_,reject_,count(*) count from %s", "qc_check_detail");
        // The query is restricted to the caller's corporation and to the inclusive date range.
        ds.addWhere().eq("corp_no_", handle.getCorpNo())
                .between("date_", before7days, date)
                .build();
        ds.add("group by date_,reject_");
        ds.openReadonly();
        // TODO 检验数量

        Datetime datetime = new Datetime();
        // Insertion-ordered table of values keyed by day offset.
        Map<Integer, Integer> items = new LinkedHashMap<>();
        items.put(1, 15);
        items.put(2, 25);
        items.put(3, 30);
        items.put(4, 22);
        items.put(5, 19);
        items.put(6, 27);
        items.put(7, 32);
        items.put(8, 35);
        // i is the offset from today. At i = 0 there is no key 0, so the default 15 is used; i = 1
        // gives 25, and i = 6 gives 27. Keys 7 and 8 are not reached while day is 7.
        for (int i = 0; i < day; i++) {
            Datetime inc = datetime.inc(Datetime.DateType.Day, -i);

            dataSet.append();
            dataSet.setValue("key_", inc.getDate());
            dataSet.setValue("value_", items.getOrDefault(i, 15));
        }
        return dataSet.setOk();
    }

    public static void main(String[] args) {
        FastDate date = new FastDate();  // 晚日期
        Datetime before7days = date.inc(Datetime.DateType.Day, -(day - 1)); // 距离起始日

        // The loop runs while date is after or equal to the current day, so both ends of the
        // window are printed.
        while (date.after(before7days)
                || date.getTimestamp() == before7days.getTimestamp()) {
            System.out.println(before7days);
            before7days = before7days.inc(Datetime.DateType.Day, 1);
        }
    }
}
