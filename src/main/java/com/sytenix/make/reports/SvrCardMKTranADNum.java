/*
 * Builds a chart card of monthly counts for the planning area. process first asks SysMenuList for
 * sample data for this card and returns it if present. Otherwise it gets per-month rows from
 * SvrMKStatis.countADPerMonth and copies each row into a key_/value_ pair. The display names of
 * those fields come from the BodyOutEntity column annotations. Results are cached per user for
 * 1800 seconds.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.make.services.SvrMKStatis;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@Description(SvrCardMKTranADNum.title)
@Permission("make.plan.manage")
@Component
@CardGroup("TMake")
@ServiceCache(level = ServiceCacheLevel.user, expire = 1800) // 半小时缓存一次
public class SvrCardMKTranADNum extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKTranADNum.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "最近半年每月完工入库数据";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data exists, the statistics query is skipped entirely and the sample set
        // goes back with OK status.
        Optional<DataSet> optData = new SysMenuList().getSampleData(handle, "CardMKTranADNum");
        if (optData.isPresent()) {
            return optData.get().setOk();
        }
        // An empty parameter row, so countADPerMonth gets no filter values from this card.
        DataRow parameter = DataRow.of();
        SvrMKStatis statis = new SvrMKStatis();
        DataSet origin = statis.countADPerMonth(handle, parameter);
        // An empty result is returned as it is, so in that case no renamed field metadata is
        // attached.
        if (origin.eof()) {
            return origin.setOk();
        }
        // Meta is on so that the field definitions added after the loop travel with the output.
        DataSet dataOut = new DataSet().setMeta(true);
        // Rewinds the cursor so that fetch() walks every source row from the first one.
        origin.first();
        while (origin.fetch()) {
            dataOut.append();
            // The month name becomes key_; -2 is the default passed to getDouble for value_.
            dataOut.setValue("key_", origin.getString("name_"))
                    .setValue("value_", origin.getDouble("value_", -2));
        }
        // field name convert
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> dataOut.fields().add(field).setName(name));
        return dataOut.setOk();
    }

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "月份", length = 10)
        String key_;
        @Column(name = "数量", length = 20)
        double value_;
    }
}
