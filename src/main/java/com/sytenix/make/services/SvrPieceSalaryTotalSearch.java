/*
 * Serves the piece-rate salary summary query. process loads summary rows whose ym_ lies between
 * start_ym_ and end_ym_, optionally for one staff code. It then adds two names to each row: the
 * staff name from the person cache, and the creator name from the user list of the remote user
 * service. HeadInEntity declares the inputs, with both year-month bounds non-nullable, and
 * DataOutEntity the returned columns.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.make.entity.PieceSalaryTotal;

import jakarta.persistence.Column;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Component
@Description("用于查询计件薪资汇总表")
public class SvrPieceSalaryTotalSearch
        extends CustomEntityService<SvrPieceSalaryTotalSearch.HeadInEntity,
        EmptyEntity, EmptyEntity, SvrPieceSalaryTotalSearch.DataOutEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始年月", nullable = false)
        private String start_ym_;
        @Column(name = "截止年月", nullable = false)
        private String end_ym_;
        @Column(name = "员工代码")
        private String staff_code_;
    }

    public static class DataOutEntity extends CustomEntity {
        @Column(name = "年月", length = 3)
        private Integer ym_;
        @Column(name = "员工姓名", length = 4)
        private String staff_name_;

        @Column(name = "薪资", length = 4)
        private Double salary_;

        @Column(name = "创建人员", length = 4)
        private String create_name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Unlike the detail query, no default range is applied, so both year-month bounds are
        // taken as given.
        DataSet totalData = EntityMany.open(handle, PieceSalaryTotal.class, (SqlWhere where) -> {
            where.between("ym_", headIn.start_ym_, headIn.end_ym_);
            if (!Utils.isEmpty(headIn.staff_code_)) {
                where.eq("staff_code_", headIn.staff_code_);
            }
        }).dataSet().disableStorage();
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        DataSet dataOut = CspServer.target(ApiUserInfo.class).GetUserList(handle, new DataSet());
        // If the user service fails, the query stops with a RuntimeException carrying the service
        // message.
        if (dataOut.isFail()) {
            throw new RuntimeException(dataOut.message());
        }
        LinkedHashMap<String, String> userList = dataOut.toMap("Code_", "Name_");

        while (totalData.fetch()) {
            String staffCode = totalData.getString("staff_code_");
            String createUser = totalData.getString("create_user_");
            totalData.setValue("staff_name_", phrList.getOrDefault(PhrEntity::getName_, staffCode));
            // When the creator code is not in the user list, the code itself is shown as the name.
            totalData.setValue("create_name_", userList.getOrDefault(createUser, createUser));
        }

        return totalData.setOk();
    }
}
