/*
 * Shows header information for the dispatch order linked to the current user as labelled key/value
 * rows: order number, sales order and line, department, process, manager and product description.
 * The order comes from the MyWorkPlanNo user option and its details from TAppMakePlan.download.
 * The manager name is looked up from the staff code in the BomStaffCode option. Results are cached
 * per user for ten minutes.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.MyWorkPlanNo;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.person.entity.PhrEntity;

@Component
@Description("派工信息摘要")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardSendWorkInfo
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSendWorkInfo.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "派工信息摘要";
    public static final String code = "CardSendWorkInfo";

    /**
     * Each output row pairs a translated label in key_ with its text value in value_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        String tbNo = MyWorkPlanNo.value(handle);
        // Without a linked order only a message is returned, without setOk and with no rows.
        if (Utils.isEmpty(tbNo))
            return dataSet.setMessage(Lang.as("当前用户暂未关联派工单号！"));
        DataSet dataOut = SpringBean.get(TAppMakePlan.class).download(handle,
                DataRow.of("TBNo_", tbNo).toDataSet());
        // A failed plan download passes its message through unchanged.
        if (dataOut.isFail())
            return dataSet.setMessage(dataOut.message());
        // An order number that matches no plan gives an OK result with no rows.
        if (!dataOut.eof()) {
            dataSet.append().setValue("key_", Lang.as("派工单号")).setValue("value_", tbNo);
            dataSet.append().setValue("key_", Lang.as("订单号"))
                    .setValue("value_", String.join("-", dataOut.getString("OrdNo_"), dataOut.getString("OrdIt_")));
            dataSet.append().setValue("key_", Lang.as("派工部门")).setValue("value_", dataOut.getString("DeptName"));
            dataSet.append().setValue("key_", Lang.as("制程")).setValue("value_", dataOut.getString("ProcName_"));

            // 管理者取用户设置中的第一个员工代码
            String staffCode = BomStaffCode.value(handle);
            // Staff names are read from a PhrEntity batch cache looked up by staff code.
            BatchCache<PhrEntity> ph = EntityQuery.findBatch(handle, PhrEntity.class);
            String staffName = "";
            // The option may hold several codes separated by commas and only the first is used,
            // e.g. "A01,A02" looks up A01; with no code the manager shows as an empty string.
            if (!Utils.isEmpty(staffCode)) {
                String[] staffCodes = staffCode.split(",");
                staffCode = staffCodes[0];
                staffName = ph.getOrDefault(PhrEntity::getName_, staffCode);
            }
            dataSet.append().setValue("key_", Lang.as("管理者")).setValue("value_", staffName);
            // Description and specification are joined with one space into a single product line.
            dataSet.append().setValue("key_", Lang.as("品名规格")).setValue("value_",
                    dataOut.getString("Desc_") + " " + dataOut.getString("Spec_"));
        }
        return dataSet.setOk();
    }

}
