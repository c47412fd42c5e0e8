/*
 * Summarises open work for a dashboard card by counting the caller's corp registrations with
 * status_ 0 per type_. It returns four fixed rows, one each for dispatch, inbound, outbound and
 * completion checks, in that order. If sample data is configured for the card key, that data is
 * returned instead of querying. Otherwise, the grouped counts are loaded into a map keyed by type,
 * and each output row looks up its type's ordinal in that map. A type with no registrations is
 * reported as 0. Results are cached per user for ten minutes.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@CardGroup("FrmQCManage")
@Component
@Description("品检数据摘要")
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(main = "张三", name = "张三", date = "2024-04-24")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardQCTopData extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardQCTopData.DataOutEntity> implements IVuiReportGroup {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Configured sample data replaces the live counts when present.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardQCTopData");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select type_,count(1) as total");
        ds.add("from %s", "qc_check_registerh");
        ds.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("status_", 0)
                .build();
        ds.add("group by type_");
        ds.openReadonly();
        // Holds the count per stored type_; types other than the four listed below are collected
        // here but never output.
        Map<Integer, Integer> map = new HashMap<>();
        if (!ds.eof()) {
            ds.forEach(item -> map.put(item.getInt("type_"), item.getInt("total")));
        }
        // Each row's key is the enum name and its value is the count found under the enum's
        // ordinal, which relies on type_ being stored as that ordinal. For example, 5
        // registrations with type_ 0 appear under the first declared type.
        dataSet.append()
                .setValue("key_", QCCheckRegisterHEntity.QCCheckRegisterType.派工检验.name())
                .setValue("value_", map.getOrDefault(QCCheckRegisterHEntity.QCCheckRegisterType.派工检验.ordinal(), 0));
        dataSet.append()
                .setValue("key_", QCCheckRegisterHEntity.QCCheckRegisterType.入库检验.name())
                .setValue("value_", map.getOrDefault(QCCheckRegisterHEntity.QCCheckRegisterType.入库检验.ordinal(), 0));
        dataSet.append()
                .setValue("key_", QCCheckRegisterHEntity.QCCheckRegisterType.出库检验.name())
                .setValue("value_", map.getOrDefault(QCCheckRegisterHEntity.QCCheckRegisterType.出库检验.ordinal(), 0));
        dataSet.append()
                .setValue("key_", QCCheckRegisterHEntity.QCCheckRegisterType.完工检验.name())
                .setValue("value_", map.getOrDefault(QCCheckRegisterHEntity.QCCheckRegisterType.完工检验.ordinal(), 0));
        return dataSet.setOk();
    }

    public static class DataOutEntity extends CustomEntity {
        @Column(name = "键")
        String key_;
        @Column(name = "值")
        Double value_;
    }
}
