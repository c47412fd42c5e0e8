/*
 * Replaces the whole set of inspection values on a QC body row with the list sent in, and
 * optionally updates the pass quantity. Each incoming item is compared with the stored entry at
 * the same index. An unchanged value and remark keep the original entry name, and anything changed
 * is re-stamped with the current user. The rebuilt JSON replaces the old one, so any index not
 * sent is dropped. The average is then recomputed over the items sent.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckRegisterBEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("修改检验单单身检验值")
public class SvrTranQCModifyValue extends
        CustomEntityService<SvrTranQCModifyValue.HeadInEntity, SvrTranQCModifyValue.DataInEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
        @Column(name = "单序", nullable = false)
        Integer it_;
        /**
         * This field is optional: when it is null, the stored pass quantity is left as it was.
         */
        @Column(name = "合格数量")
        Double pass_num_;
    }

    @Strict(false)
    public static class DataInEntity extends CustomEntity {
        @Column(name = "序", nullable = false)
        Integer it;
        @Column(name = "检验值", nullable = false)
        String value;
        @Column(name = "备注", nullable = true)
        String remark;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<DataInEntity> bodyIn) throws DataException {
        EntityOne<QCCheckRegisterBEntity> one = EntityOne.open(handle, QCCheckRegisterBEntity.class,
                new String[] { headIn.tb_no_, headIn.it_.toString() }).isEmptyThrow(() -> {
                    return new DataQueryException(Lang.as("找不到单据编号：%s-%s"), headIn.tb_no_, headIn.it_);
                });
        QCCheckRegisterBEntity entity = one.get();
        DataRow value = new DataRow().setJson(entity.getValue_());
        if (headIn.pass_num_ != null) {
            entity.setPass_num_(headIn.pass_num_);
        }
        DataRow newValue = new DataRow();
        // An empty or absent list clears every value and sets the average to 0. A pass quantity
        // sent with it is still saved.
        if (bodyIn == null || bodyIn.isEmpty()) {
            entity.setValue_(newValue.json());
            entity.setAvg_value_(0.0);
            one.post(entity);
            return new DataSet().setOk();
        }
        double sumValue = 0.0D;
        boolean isNumber = true;
        for (DataInEntity body : bodyIn) {
            String valueField = "value" + body.it;
            String remarkField = "remark" + body.it;
            String nameField = "name" + body.it;
            // Both value and remark must match for an entry to count as unchanged; a changed
            // remark alone also moves the name to the current user.
            if (value.getString(valueField).equals(body.value) && value.getString(remarkField).equals(body.remark)) {
                newValue.setValue(valueField, value.getString(valueField));
                newValue.setValue(remarkField, value.getString(remarkField));
                newValue.setValue(nameField, value.getString(nameField));
            } else {
                newValue.setValue(valueField, body.value);
                newValue.setValue(remarkField, body.remark);
                newValue.setValue(nameField, handle.getUserCode());
            }
            // After the first non-numeric value, summing stops and the average becomes 0.
            if (isNumber) {
                isNumber = Utils.isNumeric(newValue.getString(valueField));
            }
            if (isNumber) {
                sumValue += newValue.getDouble(valueField);
            }
        }
        sumValue = isNumber ? sumValue : 0.0D;
        entity.setValue_(newValue.json());
        // The divisor is the number of items sent. Two items with the same it both count in the
        // sum and divisor, while only the later one survives in the JSON. The quotient is passed
        // through Utils.roundTo with -2, whereas the append service stores it raw.
        entity.setAvg_value_(Utils.roundTo(sumValue / bodyIn.size(), -2));
        one.post(entity);
        return (new DataSet()).setOk();
    }
}
