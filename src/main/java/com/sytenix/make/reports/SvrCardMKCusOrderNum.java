/*
 * Feeds a pie-chart card with monthly production order counts per customer, as the class
 * description states. It takes no input fields, calls SvrMKStatis.countMK with an empty row, and
 * copies each result row's name and num into key and value. Results are cached per user with an
 * expiry of 1800.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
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

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

/**
 * @Description: 按客户统计每月生产订单数据
 */
@Component
@Description("按客户统计每月生产订单数据")
@Permission("make.plan.manage")
@CardGroup("TMake")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.user)
public class SvrCardMKCusOrderNum extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
        SvrCardMKCusOrderNum.BodyOutEntity> implements IVuiReportPie {
    public static final String title = "按客户统计每月生产订单数据";

    /**
     * Declares the output columns; the field names key and value must match the names set in
     * process.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // An empty DataRow passes no filter arguments to countMK.
        DataSet origin = new SvrMKStatis().countMK(handle, DataRow.of());
        DataSet dataOut = new DataSet();

        // Rewinds to the first row; the eof check then skips the loop when countMK returned
        // nothing, leaving an empty but successful result.
        origin.first();
        if (!origin.eof()) {
            while (origin.fetch()) {
                dataOut.append()
                        .setValue("key", origin.getString("name"))
                        .setValue("value", origin.getInt("num"));
            }
        }
        // setOk marks the DataSet successful even when it holds no rows.
        return dataOut.setOk();
    }
}
