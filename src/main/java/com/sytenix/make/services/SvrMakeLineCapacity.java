/*
 * Serves production-line capacity. ganttChart finds the enabled line codes under a production
 * center and returns their capacity records for a date range. download returns one line's capacity
 * for a single date, with its time fields converted from seconds to hours. Both methods declare
 * their required head fields through DataValidate annotations.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakeCapacityEntity;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;

@Component
public class SvrMakeLineCapacity implements IService {

    @DataValidates(value = {@DataValidate(value = "date_from_", name = "开始时间"),
            @DataValidate(value = "date_to_", name = "截止时间"),
            @DataValidate(value = "dept_code_", name = "生产中心")})
    public DataSet ganttChart(IHandle handle, DataRow headIn) throws DataQueryException {
        FastDate dateFrom = headIn.getFastDate("date_from_");
        FastDate dateTo = headIn.getFastDate("date_to_");
        String deptCode = headIn.getString("dept_code_");

        // Line codes are enabled departments whose code matches deptCode under the right-side LIKE
        // option and is exactly eight characters longer. For example, deptCode "A01" keeps only
        // eleven-character codes.
        List<String> lineCodes = EntityMany.open(handle, DeptEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("Disable_", false)
                            .like("Code_", deptCode, SqlWhere.LinkOptionEnum.Right);
                })
                .stream().map(DeptEntity::getCode_)
                .filter(lineCode -> lineCode.length() == deptCode.length() + 8)
                .toList();

        // When no line qualifies, an empty successful DataSet is returned, which also keeps the IN
        // list below from ever being empty.
        if (Utils.isEmpty(lineCodes)) {
            return new DataSet().setOk();
        }

        var dataSet = EntityMany.open(handle, MakeCapacityEntity.class,
                        (Consumer<SqlWhere>) where -> where.in("dept_code_", lineCodes)
                                .between("date_", dateFrom, dateTo)
                ).dataSet();

        return dataSet.setOk();
    }

    @DataValidates(value = {@DataValidate(value = "line_code_", name = "线别代码"),
            @DataValidate(value = "date_", name = "产能日期")})
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String lineCode = headIn.getString("line_code_");
        String date = headIn.getFastDate("date_").getDate();
        // The capacity entity is keyed by line code and the date string. A missing record throws a
        // DataQueryException that names the date.
        DataSet dataSet = EntityOne.open(handle, MakeCapacityEntity.class, new String[]{lineCode, date})
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 没有设置企业行事历"), date)))
                .dataSet();
        // The entity data set has to be made writable before the time fields are overwritten
        // below.
        dataSet.setReadonly(false);
        // 将秒转为小时
        double work_times = Utils.roundTo(dataSet.getDouble("work_times_") / 3600, -2);
        dataSet.setValue("work_times_", work_times);
        double used_times = Utils.roundTo(dataSet.getDouble("used_times_") / 3600, -2);
        dataSet.setValue("used_times_", used_times);
        double left_times = Utils.roundTo(dataSet.getDouble("left_times_") / 3600, -2);
        dataSet.setValue("left_times_", left_times);
        return dataSet.setOk();
    }

}
