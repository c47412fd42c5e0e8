/*
 * Changes the requested purchase quantity of one order material line, found by order number, item
 * and part code. The update is allowed only while the line is still waiting to be turned into a
 * purchase. The stored value is the requested amount plus the line's ordered amount, and a history
 * entry records each actual change. If no line matches, nothing changes and success is still
 * returned.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.make.entity.Makelistb;

// 修改单个订单用料的请购数量
@Component
@Description("\u4fee\u6539\u5355\u4e2a\u8ba2\u5355\u7528\u6599\u7684\u8bf7\u8d2d\u6570\u91cf")
public class SvrMakePlanUpdateReqNum
        extends CustomEntityService<SvrMakePlanUpdateReqNum.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    /**
     * All four fields are required and together locate exactly the line to change.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "\u8ba2\u5355\u5355\u53f7", nullable = false)
        String OrdNo_;

        @Column(name = "\u8ba2\u5355\u5355\u5e8f", nullable = false)
        Integer OrdIt_;

        @Column(name = "\u5546\u54c1\u7f16\u53f7", nullable = false)
        String PartCode_;

        @Column(name = "\u8bf7\u8d2d\u6570\u91cf", nullable = false)
        Double NeedNum_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        EntityOne<Makelistb> one = EntityOne.open(handle, Makelistb.class,
                where -> where.eq("OrdNo_", headIn.OrdNo_)
                        .eq("PartCode_", headIn.PartCode_)
                        .eq("OrdIt_", headIn.OrdIt_));

        if (one.isPresent()) {
            Makelistb makelistb = one.get();
            // 待转采购的可以修改
            if (makelistb.getPurStatus_() != Makelistb.PurStatusEnum.待转采购)
                throw new DataQueryException(Lang.as("\u53ea\u5141\u8bb8\u4fee\u6539\u5f85\u8f6c\u91c7\u8d2d\u7684\u9879\u76ee\uff1a %s-%s"), headIn.OrdNo_, headIn.OrdIt_);

            // Example: NeedNum_ 20 with OrdNum_ 5 stores 25; when OrdNum_ is null, 20 is stored.
            double reqNum = makelistb.getOrdNum_() != null ?
                    (headIn.NeedNum_ + makelistb.getOrdNum_()) : headIn.NeedNum_;

            // An unchanged value writes nothing and logs nothing.
            if (makelistb.getReqNum_() != reqNum) {
                one.update(item -> item.setReqNum_(reqNum));

                // The history text records the user, the order, the part, the value read from the
                // loaded line and the new value.
                HistoryLevel.Year1.append(handle,
                        String.format(Lang.as("%s \u5c06\u8ba2\u5355 %s \u4e2d\u7684\u5546\u54c1 %s \u8bf7\u8d2d\u6570\u91cf\u7531 %s \u4fee\u6539\u4e3a %s"),
                                handle.getUserCode(), headIn.OrdNo_, headIn.PartCode_, makelistb.getReqNum_(),
                                reqNum));
            }
        }

        // The result carries no rows and only signals success.
        return new DataSet().setOk();
    }
}
