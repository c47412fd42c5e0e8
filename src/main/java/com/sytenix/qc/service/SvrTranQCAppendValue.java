/*
 * Appends one inspection value to a QC register body row. The row's JSON value_ holds numbered
 * value/name/remark triples, and the existing ones are scanned to find the highest index and a
 * running sum. The new value is written under the next index, stamped with the current user, and a
 * fresh average is stored. The average drops to 0 as soon as any stored value or the new one is
 * non-numeric.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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
@Description("新增检验单单身检验值")
public class SvrTranQCAppendValue
        extends CustomEntityService<SvrTranQCAppendValue.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Input header that picks the body row by document number and line sequence and carries the
     * new value as text; all three are declared non-nullable.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
        @Column(name = "单序", nullable = false)
        Integer it_;
        @Column(name = "检验值", nullable = false)
        String value_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Keys are tb_no_ plus it_ as a string; a missing row throws with both printed, so the
        // rest of the method always has an entity to edit.
        EntityOne<QCCheckRegisterBEntity> body = EntityOne.open(handle, QCCheckRegisterBEntity.class, new String[]{headIn.tb_no_, headIn.it_.toString()}).isEmptyThrow(() -> {
            return new DataQueryException(Lang.as("找不到单据编号：%s-%s"), new Object[]{headIn.tb_no_, headIn.it_});
        });
        QCCheckRegisterBEntity item = (QCCheckRegisterBEntity) body.get();
        // Parsing value_ into a DataRow lets the loop enumerate fields such as value1, name1 and
        // remark1.
        DataRow value = (new DataRow()).setJson(item.getValue_());
        int currentIndex = 0;
        double sumValue = 0.0D;
        boolean isNumber = true;
        int size = 0;

        for (FieldMeta field : value.fields()) {
            String code = field.code();
            if (code.startsWith("value")) {
                ++size;
                // The text after "value" must parse as an integer, or Integer.valueOf throws
                // NumberFormatException.
                Integer index = Integer.valueOf(code.substring(5));
                // The maximum suffix is tracked, not the count, so gaps are tolerated: with value1
                // and value3 the new index is 4, while size ends at 3.
                if (index > currentIndex) {
                    currentIndex = index;
                }

                // After the first non-numeric value, isNumber stays false and no later value is
                // added to the sum.
                if (isNumber) {
                    isNumber = Utils.isNumeric(value.getString(code));
                }

                if (isNumber) {
                    sumValue += value.getDouble(code);
                }
            }
        }

        ++currentIndex;
        // The new value counts in the divisor.
        ++size;
        // Example: stored 2 and 4, new "6" gives a sum of 12 and size 3, so the average is 4. A
        // non-numeric new or stored value gives 0.
        sumValue = !isNumber || !Utils.isNumeric(headIn.value_) ? 0.0D : sumValue + Double.valueOf(headIn.value_);
        String valueField = "value" + currentIndex;
        String nameField = "name" + currentIndex;
        String remarkField = "remark" + currentIndex;
        value.setValue(valueField, headIn.value_);
        value.setValue(nameField, handle.getUserCode());
        // The remark starts empty, and name records which user entered the value.
        value.setValue(remarkField, "");
        item.setValue_(value.json());
        item.setAvg_value_(sumValue / size);
        body.post(item);
        return (new DataSet()).setOk();
    }
}
