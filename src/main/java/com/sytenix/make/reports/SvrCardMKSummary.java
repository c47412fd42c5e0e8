/*
 * Builds a production summary card as key/value rows from five separate SvrMKStatis queries: new
 * orders this month, orders finished this month, orders unfinished for half a year, orders
 * awaiting dispatch for half a year, and factory employee count. Each query is called with an
 * empty DataRow, and the first row of its result supplies one labelled value. Results are cached
 * per user with an expiry of 600.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.make.services.SvrMKStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

/**
 * @Description: 生产数据摘要
 */
@Component
@Description("生产数据摘要")
@Permission("make.plan.manage")
@CardGroup("TMake")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardMKSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
        SvrCardMKSummary.BodyOutEntity> implements IVuiReportGroup {
    public static final String title = "生产数据摘要";

    /**
     * Declares the output columns key_ and value_; process must set exactly these names for rows
     * to map.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet();
        SvrMKStatis mkSvr = new SvrMKStatis();
        // The five statistics are run one after another with no filters, each returning its own
        // DataSet.
        DataSet mkNum = mkSvr.getMKNum(handle, DataRow.of());
        DataSet finishMk = mkSvr.getFinishMK(handle, DataRow.of());
        DataSet notFinishMk = mkSvr.notFinishMK(handle, DataRow.of());
        DataSet waitMk = mkSvr.waitMK(handle, DataRow.of());
        DataSet employeeNum = mkSvr.employeesNum(handle, DataRow.of());

        // A row is appended only when its query returned data, so the card can have fewer than
        // five entries. Those present keep this fixed order.
        if (!mkNum.eof())
            dataOut.append()
                    .setValue("key_", Lang.as("本月新增订单数量"))
                    .setValue("value_", mkNum.getInt("MK_num_"));
        if (!finishMk.eof())
            dataOut.append()
                    .setValue("key_", Lang.as("本月已完成订单"))
                    .setValue("value_", finishMk.getInt("finish_MK"));
        if (!notFinishMk.eof())
            dataOut.append()
                    .setValue("key_", Lang.as("半年未完成订单"))
                    .setValue("value_", notFinishMk.getInt("not_finish_MK"));
        if (!waitMk.eof())
            dataOut.append()
                    .setValue("key_", Lang.as("半年待派工订单"))
                    .setValue("value_", waitMk.getInt("toWK_num_"));
        if (!employeeNum.eof())
            dataOut.append()
                    .setValue("key_", Lang.as("工厂员工数"))
                    .setValue("value_", employeeNum.getInt("member_"));
        // The result is marked successful even if all five queries came back empty and no rows
        // were added.
        return dataOut.setOk();
    }
}
