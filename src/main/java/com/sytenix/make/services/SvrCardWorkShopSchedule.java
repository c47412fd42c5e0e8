/*
 * Builds a workshop progress table for the process code stored in the user's option. Rows come
 * from SvrWorkStepProgress, whose "set" header lists the step columns. The columns are five fixed
 * order fields, then each named step, then InNum_ and SrcapNum_, with a computed pass rate Rate_
 * last. Each column then gets a display name and width. The column order fixed by array decides
 * both which values are copied and the order of the widths stored in head width_.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.qc.service.SvrWorkStepProgress;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.user.MyWorkStepNo;
import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("车间进度数据")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardWorkShopSchedule
        extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardWorkShopSchedule.BodyOutEntity>
        implements IVuiReportTable {
    public static final String title = "车间进度数据";
    public static final String code = "CardWorkShopSchedule";

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "管理编号", length = 20)
        String ManageNo_;
        @Column(name = "产品型号", length = 20)
        String ModelCode_;
        @Column(name = "订单交期", length = 20)
        String OutDate_;
        @Column(name = "上线时间", length = 20)
        String TBDate_;
        @Column(name = "排产量", length = 10)
        String Num;
        @Column(name = "入库数", length = 10)
        String InNum_;
        @Column(name = "报废数", length = 10)
        String SrcapNum_;
        @Column(name = "合格率", length = 10)
        String Rate_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        final String procCode = MyWorkStepNo.value(handle);
        var dataSet = new DataSet();
        var svr = SpringBean.get(SvrWorkStepProgress.class);
        var dataOut = svr.getProcStepProcess(handle, DataRow.of("ProcCode_", procCode));
        
        // "set" is bracketed text of comma-separated "code`name" items. For example "[S01`Cut,
        // S02`]" strips to two items, and only S01 is kept, mapped to Cut, because S02 has an
        // empty name.
        var str = dataOut.head().getString("set")
                .replace("[", "").replace("]", "");
        var set = str.split(",");
        // LinkedHashMap keeps steps in their listed order, so step columns appear in that order. A
        // repeated code keeps its first position but takes the later name.
        Map<String, String> fieldMap = new LinkedHashMap<>();
        for (String item : set) {
            if (Utils.isEmpty(item)) {
                continue;
            }
            String[] arr = item.trim().split("`");
            var stepCode = arr[0];
            if (arr.length > 1 && !Utils.isEmpty(arr[1])) {  
                var stepName = arr[1];
                fieldMap.put(stepCode, stepName);
            }
        }
        String[] array1 = { "ManageNo_", "ModelCode_", "OutDate_", "TBDate_", "Num"};
        Set<String> keySet = fieldMap.keySet();
        // Column order is the five fixed fields, then the step codes; InNum_ and SrcapNum_ follow
        // next, and Rate_ is added separately afterwards.
        String[] array2 = Stream.concat(Arrays.stream(array1), Arrays.stream(keySet.toArray(new String[keySet.size()]))).toArray(String[]::new);
        String[] array = Stream.concat(Arrays.stream(array2), Arrays.stream(new String[] {"InNum_", "SrcapNum_"} )).toArray(String[]::new);

        dataOut.records().forEach(record -> {
            // copyRecord copies only the listed fields, so any other fields on the source record
            // are dropped.
            dataSet.append().copyRecord(record, array);
            double innum = record.getDouble("InNum_");
            double srapnum = record.getDouble("SrcapNum_");
            double total = innum + srapnum;
            // Rate_ is InNum_ / (InNum_ + SrcapNum_) × 100, rounded to two decimals: 90 in and 10
            // scrapped gives "90.0%". A zero total gives "0%". setValue writes to the row just
            // appended.
            dataSet.setValue("Rate_", total > 0 ? String.format("%s%%", Utils.roundTo((double) (innum * 100) / total,-2)) : "0%");
        });

        List<String> widthList = new ArrayList<String>();
        // Each column code is matched by name against the entity's fields. A match takes the
        // @Column name and length as its label and width. Codes without a match are step codes,
        // labelled from fieldMap with width 10.
        Field[] fields = BodyOutEntity.class.getDeclaredFields();
        for (var code : array) {
            Arrays.stream(fields).filter(p -> code.equals(p.getName())).findFirst().ifPresentOrElse(p -> {
                var column = p.getAnnotation(Column.class);
                if (column != null) {
                    dataSet.fields(code).setName(column.name());
                    widthList.add(String.valueOf(column.length()));
                } else {
                    dataSet.fields(code).setName(p.getName());
                    widthList.add("10");
                }
            }, () -> {
                dataSet.fields(code).setName(fieldMap.get(code));
                widthList.add("10");
            });
        }
        // Rate_ is not in array, so it is labelled here, and its width is appended last to keep
        // the widths aligned with the column order.
        dataSet.fields("Rate_").setName(Lang.as("合格率"));
        widthList.add("10");

        // Widths are stored comma-joined in column order, for example "20,20,20,20,10,10,10,10,10"
        // for one step.
        dataSet.head().setValue("width_", String.join(",", widthList));
        // setMeta(true) includes the field names and widths in the returned data.
        return dataSet.setMeta(true).setOk();
    }
}
