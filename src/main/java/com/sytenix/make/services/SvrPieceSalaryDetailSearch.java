/*
 * Serves the piece-rate salary detail query. process loads detail rows in a date range that
 * defaults to the current month, optionally narrowed by staff code, part code and department code.
 * It then fills display columns on each row. Staff names come from the person cache, and creator
 * names from a user list fetched from the remote user service. Part description and spec come from
 * the part cache, and department names from the department cache. tb_it_ joins the report number
 * and item. HeadInEntity declares the accepted inputs and DataOutEntity the returned columns.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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

import com.sytenix.make.entity.PieceSalaryDetail;

import jakarta.persistence.Column;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Component
@Description("用于查询计件薪资明细表")
public class SvrPieceSalaryDetailSearch
        extends CustomEntityService<SvrPieceSalaryDetailSearch.HeadInEntity,
        EmptyEntity, EmptyEntity, SvrPieceSalaryDetailSearch.DataOutEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "起始日期")
        private String start_time_;
        @Column(name = "截止日期")
        private String end_time_;
        @Column(name = "员工代码")
        private String staff_code_;
        @Column(name = "料号")
        private String part_code_;
        @Column(name = "部门代码")
        private String dept_code_;
    }

    /**
     * Column names and lengths describe the returned grid. The name, description, spec and tb_it_
     * columns are filled by process; the rest come from the detail rows as stored.
     */
    public static class DataOutEntity extends CustomEntity {
        @Column(name = "日期", length = 10)
        private Datetime date_;
        @Column(name = "报工单号", length = 6)
        private String tb_it_;
        @Column(name = "部门名称", length = 6)
        private String dept_name_;
        @Column(name = "员工姓名", length = 4)
        private String staff_name_;
        @Column(name = "料号", length = 6)
        private String part_code_;
        @Column(name = "品名", length = 6)
        private String Desc_;
        @Column(name = "规格", length = 6)
        private String Spec_;
        @Column(name = "单价", length = 6)
        private Double ori_up_;
        @Column(name = "数量", length = 6)
        private Double num_;
        @Column(name = "薪资", length = 4)
        private Double salary_;

        /**
         * process sets none of these coefficients; they are read directly from the detail rows.
         */
        @Column(name = "职位系数", length = 6, nullable = false)
        private Double post_coefficient_;
        @Column(name = "合格系数", length = 6, nullable = false)
        private Double qualitya_;
        @Column(name = "让步系数", length = 6, nullable = false)
        private Double qualityb_;
        @Column(name = "不合格系数", length = 6, nullable = false)
        private Double qualityc_;
        @Column(name = "产能系数", length = 6, nullable = false)
        private Double flow_capacity_;

        @Column(name = "备注", length = 10)
        private String remark_;

        @Column(name = "创建人员", length = 4)
        private String create_name_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // An empty start defaults to the first day of the current month (toMonthBof), and an empty
        // end to its last day (toMonthEof).
        if (Utils.isEmpty(headIn.start_time_)) {
            headIn.start_time_ = new Datetime().toMonthBof().toString();
        }
        if (Utils.isEmpty(headIn.end_time_)) {
            headIn.end_time_ = new Datetime().toMonthEof().toString();
        }

        // Staff and part codes must match exactly. The department code is matched with like using
        // the Right link option rather than equality.
        DataSet detailData = EntityMany.open(handle, PieceSalaryDetail.class, (SqlWhere where) -> {
            where.between("date_", headIn.start_time_, headIn.end_time_);
            if (!Utils.isEmpty(headIn.staff_code_)) {
                where.eq("staff_code_", headIn.staff_code_);
            }
            if (!Utils.isEmpty(headIn.part_code_)) {
                where.eq("part_code_", headIn.part_code_);
            }
            if (!Utils.isEmpty(headIn.dept_code_)) {
                where.like("dept_code_", headIn.dept_code_, SqlWhere.LinkOptionEnum.Right);
            }
        }).dataSet().disableStorage();
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        // The user list is fetched once per call. If the service fails, the query stops with a
        // RuntimeException carrying the service message.
        DataSet dataOut = CspServer.target(ApiUserInfo.class).GetUserList(handle, new DataSet());
        if (dataOut.isFail()) {
            throw new RuntimeException(dataOut.message());
        }
        // Maps user Code_ to Name_ for the creator lookup below.
        LinkedHashMap<String, String> userList = dataOut.toMap("Code_", "Name_");
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        while (detailData.fetch()) {
            String staffCode = detailData.getString("staff_code_");
            String createUser = detailData.getString("create_user_");
            String partCode = detailData.getString("part_code_");
            detailData.setValue("staff_name_", phrList.getOrDefault(PhrEntity::getName_, staffCode));
            // An unknown creator code is shown as the code itself.
            detailData.setValue("create_name_", userList.getOrDefault(createUser, createUser));
            detailData.setValue("Desc_", partList.getOrDefault(PartinfoEntity::getDesc_, partCode));
            detailData.setValue("Spec_", partList.getOrDefault(PartinfoEntity::getSpec_, partCode));
            String deptCode = detailData.getString("dept_code_");
            detailData.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            // Example: tb_no_ "AB1" and it_ "3" give tb_it_ "AB1-3".
            String tbIt = String.join("-", detailData.getString("tb_no_"), detailData.getString("it_"));
            detailData.setValue("tb_it_", tbIt);
        }

        return detailData.setOk();
    }
}
