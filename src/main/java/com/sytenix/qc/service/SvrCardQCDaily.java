/*
 * Counts today's check-detail records for the caller's corp, grouped by reject_. It returns one
 * row per QCCheckRegisterReject constant, labelled with the constant's name. The work runs in
 * three passes over a shared data set. The first pass creates a row for every constant, keyed by
 * its ordinal. The second fills in counts by locating those integer keys. The third replaces each
 * key with the constant's name, and it must come last because locate matches on the numeric key.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@CardGroup("FrmQCManage")
@Component
@Description("品检数据统计（今日）")
@Scope("prototype")
@Permission("users")
@LastModified(name = "李四", date = "2023-11-06")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardQCDaily extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity> implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select reject_,count(*) as count from %s", "qc_check_detail");
        // Only records whose date_ equals today's date are counted.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("date_", new FastDate()).build();
        query.add("group by reject_");
        query.openReadonly();

        // Keeps the ordinal-to-name mapping in enum order for the renaming pass at the end.
        Map<Integer, String> items = new LinkedHashMap<>();
        for (QCCheckRegisterHEntity.QCCheckRegisterReject item : QCCheckRegisterHEntity.QCCheckRegisterReject.values()) {
            items.put(item.ordinal(), item.name());

            dataSet.append();
            dataSet.setValue("key_", item.ordinal());
        }

        // Rewinds the query before the fetch loop so the first grouped row is not skipped.
        query.first();
        while (query.fetch()) {
            int reject = query.getInt("reject_");
            double value = query.getDouble("count");
            // A reject_ value with no matching constant is ignored; a constant with no records
            // today keeps an unset value_.
            if (dataSet.locate("key_", reject)) {
                dataSet.setValue("value_", value);
            }
        }

        dataSet.first();
        while (dataSet.fetch()) {
            int key = dataSet.getInt("key_");
            // key_ is overwritten in place, changing from the ordinal to the constant's name.
            dataSet.setValue("key_", items.get(key));
        }

        return dataSet.setOk();
    }

    public static class DataOutEntity extends CustomEntity {
        @Column(name = "键")
        String key_;
        @Column(name = "值")
        Double value_;
    }
}
