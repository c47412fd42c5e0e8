/*
 * Builds the production summary table card from SvrProcessProgress.search: each plan row keeps its
 * management number, model, planned delivery date and scheduled quantity, followed by one column
 * per process step. The number of step columns comes from ProcessTotal_ in the search result's
 * head, and both the data copy and the column metadata use it, so the two stay aligned. Labels and
 * widths for the fixed columns are read by reflection from BodyOutEntity's @Column annotations.
 * The result is cached per user for 60 seconds.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("生产数据汇总")
@Permission("make.plan.manage")
@ServiceCache(expire = 60, level = ServiceCacheLevel.user)
public class SvrCardMakeData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportTable {
    public static final String title = "生产数据汇总";
    public static final String code = "CardMakeData";

    /**
     * Not the service's declared output type; it is only read by reflection to label and size the
     * fixed columns.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "管理编号")
        String ManageNo_;
        @Column(length = 20, name = "产品型号")
        String ModelCode_;
        @Column(length = 20, name = "计划交期")
        String OutDate_;
        @Column(length = 10, name = "排产量")
        String Num;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();
        DataSet dataOut = SpringBean.get(SvrProcessProgress.class).search(handle);
        DataRow dataRow = dataOut.head();
        // ProcessTotal_ decides how many Process1..ProcessN columns are copied; zero leaves only
        // the four fixed columns.
        int num = dataRow.getInt("ProcessTotal_");
        while (dataOut.fetch()) {
            dataSet.append().copyRecord(dataOut.current(),
                    "ManageNo_","ModelCode_","OutDate_","Num");
            for (int i = 1; i <= num; i++) {
                String field = String.format("Process%s", i);
                dataSet.setValue(field, dataOut.getString(field));
            }
        }

        List<String> widthList = new ArrayList<>();
        Field[] fields = BodyOutEntity.class.getDeclaredFields();
        for (Field field : fields) {
            Column column = field.getDeclaredAnnotation(Column.class);
            if (column != null) {
                // Registers each annotated field under its Java name with the annotation's name as
                // display label, e.g. ManageNo_ is shown as 管理编号.
                dataSet.fields().add(field.getName()).setName(column.name());
                widthList.add(String.valueOf(column.length()));
            }
        }
        // Step columns take their display label from the same field in the search result and a
        // fixed width of 10.
        for (int i = 1; i <= num; i++) {
            String field = String.format("Process%s", i);
            dataSet.fields().add(field).setName(dataOut.fields(field).name());
            widthList.add("10");
        }
        // Widths are joined in column order; with two steps this gives "20,20,20,10,10,10".
        dataSet.head().setValue("width_", String.join(",", widthList));

        // setMeta(true) sends the field definitions along with the data so the labels reach the
        // client.
        return dataSet.setMeta(true).setOk();
    }
}
