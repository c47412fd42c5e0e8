/*
 * Builds a workshop efficiency table for the user's work step over the five days ending yesterday.
 * It asks SvrProductionEfficiency.searchProcOutPut for output data and then pivots the result.
 * Each row of that result becomes one row here, holding dept_name_ plus one column per field
 * listed in the result's head. Each of those cells holds the out_rate_ taken from the JSON stored
 * in that field. A width_ list in the head gives the name column 10 and each pivoted column 5.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.MyWorkStepNo;
import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("车间效率数据汇总")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardShopEfficiency extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportTable {
    public static final String title = "车间效率数据汇总";
    public static final String code = "CardShopEfficiency";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        String procCode = MyWorkStepNo.value(handle);
        DataRow head = new DataRow();
        // The range runs from five days ago to yesterday, so today is left out; for example, on
        // the 10th it covers the 5th to the 9th.
        head.setValue("DateFrom", new Datetime().inc(Datetime.DateType.Day, -5).getDate());
        head.setValue("DateTo", new Datetime().inc(Datetime.DateType.Day, -1).getDate());
        head.setValue("ProcCode_", procCode);
        DataSet dataOut = SpringBean.get(SvrProductionEfficiency.class).searchProcOutPut(handle, head);

        DataSet dataSet = new DataSet();
        List<String> widthList = new ArrayList<>();
        dataSet.fields().add("dept_name_").setName(Lang.as("生产线别"));
        widthList.add("10");
        while (dataOut.fetch()) {
            dataSet.append();
            dataSet.setValue("dept_name_", dataOut.getString("dept_name_"));
            // The head fields of dataOut name the columns to pivot, and the current row's value
            // for each one is a JSON object from which only out_rate_ is kept.
            dataOut.head().fields().forEach(meta -> {
                String json = dataOut.getString(meta.code());
                DataRow row = new DataRow().setJson(json);
                // Columns are created inside the row loop, so when dataOut has no rows the table
                // ends up with only the dept_name_ column.
                dataSet.fields().add(meta.code()).setName(meta.code());
                dataSet.setValue(meta.code(), row.getString("out_rate_"));
            });
        }
        // One width of 5 is added per head field, in the same order as those fields become
        // columns; for example, three head fields give width_ "10,5,5,5".
        dataOut.head().fields().forEach(meta -> widthList.add("5"));
        dataSet.head().setValue("width_", String.join(",", widthList));

        return dataSet.setMeta(true).setOk();
    }
}
