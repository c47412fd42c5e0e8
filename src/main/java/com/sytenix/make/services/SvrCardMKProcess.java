/*
 * Dashboard card service listing production orders from the last three calendar months that are
 * still in progress. For each order it shows the customer short name, department name, delivery
 * month-day and dispatch status. process returns sample data when the menu list provides it for
 * this card. Otherwise it runs updateProcess and copies its four display columns into a new
 * meta-enabled DataSet with localized titles.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TMake")
@Component
@Description("订单进度数据")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardMKProcess extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKProcess.BodyOutEntity> implements IVuiReportTable {
    public static final String title = "订单进度数据";

    /**
     * Declares the four output columns that process fills.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "客户名称")
        String Name_;
        @Column(length = 20, name = "部门名称")
        String dept_name_;
        @Column(length = 10, name = "交货日期")
        String format_date_;
        @Column(length = 20, name = "订单进度")
        String status_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList sysMenuList = new SysMenuList();
        // When sample data exists it is returned as is, and no order query runs.
        Optional<DataSet> sampleData = sysMenuList.getSampleData(handle, "CardMKProcess");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet dataSet = updateProcess(handle);
        // Meta is enabled so the localized field titles travel with the rows.
        DataSet dataOut = new DataSet().setMeta(true);
        dataOut.fields().add("Name_").setName(Lang.as("客户名称"));
        dataOut.fields().add("dept_name_").setName(Lang.as("部门名称"));
        dataOut.fields().add("format_date_").setName(Lang.as("交货日期"));
        dataOut.fields().add("status_").setName(Lang.as("订单进度"));

        // updateProcess leaves its cursor at the end, so the result is rewound before copying.
        dataSet.first();
        while (dataSet.fetch()) {
            dataOut.append()
                    .setValue("Name_", dataSet.getString("Name_"))
                    .setValue("dept_name_", dataSet.getString("dept_name_"))
                    .setValue("format_date_", dataSet.getString("format_date_"))
                    .setValue("status_", dataSet.getString("status_"));
        }
        return dataOut.setOk();
    }


    @Description("订单进度详情")
    private DataSet updateProcess(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ci.ShortName_ as Name_,oh.DeptCode_,oh.OutDate_,oh.ToWK_ from %s oh",
                "OrdH");
        query.add("inner join %s ci on oh.CorpNo_=ci.CorpNo_ and oh.CusCode_=ci.Code_",
                "cusinfo");
        query.addWhere()
                .eq("oh.CorpNo_", handle.getCorpNo())
                .between("oh.TBDate_", now.inc(Datetime.DateType.Month, -2).toMonthBof(), now.toMonthEof())
                .eq("oh.Status_", 1).eq("oh.ToMK_", 1).eq("ci.Disable_", 0).neq("oh.Process_", 2)
                .build();
        query.add("order by oh.TBDate_, oh.TBNo_");
        // At most 100 orders are returned, oldest order date first.
        query.setMaximum(100);
        query.openReadonly();

        // Maps ToWK_ codes 0, 1 and 2 to labels; any other value leaves status_ null.
        Map<String, String> statusMap = Map.of("0", Lang.as("待派工"), "1", Lang.as("已派工"), "2", Lang.as("不需派工"));
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);

        while (query.fetch()) {
            // 交货日期
            query.setValue("format_date_", query.getDatetime("OutDate_").getMonthDay());

            // 部门名称
            String deptName = dept.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_"));
            query.setValue("dept_name_", deptName);

            // 订单进度
            query.setValue("status_", statusMap.get(query.getString("ToWK_")));
        }
        return query;
    }
}
