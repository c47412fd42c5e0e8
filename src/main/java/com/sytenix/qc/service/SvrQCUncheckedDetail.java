package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

/**
 * Lists body lines of inspection registrations still at status 0, optionally limited to one
 * inspector. Header data is copied onto each line.
 */
@Component
@Description("待检验明细查询")
public class SvrQCUncheckedDetail extends
        CustomEntityService<SvrQCUncheckedDetail.HeadInEntity, EmptyEntity, EmptyEntity, SvrQCUncheckedDetail.DataOutEntity> {

    @Autowired
    private UserList userList;

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = true)
        String check_user_;
    }

    public static class DataOutEntity extends CustomEntity {

        @Column(name = "单号", length = 20, nullable = false)
        String tb_no_;

        @Column(name = "单序", length = 11, nullable = false)
        Integer it_;

        @Column(name = "检验项目代码", length = 10, nullable = false)
        String check_code_;

        @Column(name = "检验项目", nullable = false)
        String name_;

        @Column(name = "单位", length = 4, nullable = false)
        String unit_;

        @Column(name = "标准值", precision = 18, scale = 4, nullable = false)
        Double standard_value_;

        @Column(name = "检验值", nullable = false)
        String value_;

        @Column(name = "平均值", precision = 18, scale = 4, nullable = false)
        Double avg_value_;

        @Column(name = "检验人员", nullable = true)
        String check_name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        DataSet dataOut = new DataSet();

        // The cast picks the SqlWhere-consumer overload of findMany.
        Set<QCCheckRegisterHEntity> head = EntityQuery.findMany(handle, QCCheckRegisterHEntity.class,
                (Consumer<SqlWhere>) where -> {
            // 状态(0-未检验)
            where.eq("status_", 0);

            if (!Utils.isEmpty(headIn.check_user_)) {
                where.eq("check_user_", headIn.check_user_);
            }

        });
        // Headers are grouped by tb_no_ so each body line can find its header by document number.
        Map<String, List<QCCheckRegisterHEntity>> map = head.stream()
                .collect(Collectors.groupingBy(QCCheckRegisterHEntity::getTb_no_));

        // With no matching headers an empty result is returned, so the body query never runs with
        // an empty tb_no_ list.
        if (Utils.isEmpty(map))
            return dataOut.setOk();

        DataSet ds = EntityQuery.findDataSet(handle, QCCheckRegisterBEntity.class, where -> {
            where.in("tb_no_", map.keySet());
        }).disableStorage();

        BatchCache<QCCheckCodeEntity> checkList = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<QCCategoryCodeEntity> categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);

        while (ds.fetch()) {
            // Only the first header of each tb_no_ is used. Every body line has a header here
            // because lines are selected by these keys.
            QCCheckRegisterHEntity entity = map.get(ds.getString("tb_no_")).get(0);

            ds.setValue("type_", entity.getType_());

            String partCode = entity.getPart_code_();
            ds.setValue("part_code_", partCode);

            // Description and spec come from the header's part code, not from the body line.
            ds.setValue("Desc_", partList.getOrDefault(PartinfoEntity::getDesc_, partCode));
            ds.setValue("Spec_", partList.getOrDefault(PartinfoEntity::getSpec_, partCode));

            String categoryCode = entity.getCategory_code_();
            ds.setValue("category_name_",
                    categoryList.getOrDefault(QCCategoryCodeEntity::getName_, categoryCode));

            String checkUser = entity.getCheck_user_();
            String checkName = userList.getName(checkUser);
            ds.setValue("check_name_", checkName);

            String checkCode = ds.getString("check_code_");
            String name = checkList.getOrDefault(QCCheckCodeEntity::getName_, checkCode);
            ds.setValue("name_", name);

            // tb_it_ joins document number and line number, e.g. "R001" and 3 give "R001-3".
            ds.setValue("tb_it_", String.join("-", ds.getString("tb_no_"), ds.getString("it_")));
        }

        return ds.setOk();
    }

}
