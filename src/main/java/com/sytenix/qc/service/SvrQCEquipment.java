package com.sytenix.qc.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.qc.entity.QCEquipmentEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.WorkStepEntity;

/**
 * Prototype-scoped service for registering, editing, listing and deleting quality-inspection
 * equipment.
 */
@Component
@Scope("prototype")
public class SvrQCEquipment implements IService {

    @Autowired
    private UserList userList;

    /**
     * Lists the company's equipment, optionally filtered by search text over name, user name, step
     * code and remark, and by department. Display names are added to each row.
     */
    public DataSet search(IHandle handle, DataSet dataIn) throws DataValidateException {

        DataRow headIn = dataIn.head();

        var query = new MysqlQuery(handle);
        query.add("select * from %s", "s_qc_equipment");
        var where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().or().like("name_", text, SqlWhere.LinkOptionEnum.All)
                    .like("user_name_", text, SqlWhere.LinkOptionEnum.All)
                    .like("step_code_", text, SqlWhere.LinkOptionEnum.All)
                    .like("remark_", text, SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("dept_code_", headIn.getString("dept_code_"));
        }
        where.build();

        query.openReadonly();

        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<WorkStepEntity> proc = EntityQuery.findBatch(handle, WorkStepEntity.class);

        // Department, step and user names are resolved from caches loaded once before the loop.
        while (query.fetch()) {
            query.setValue("dept_name_",
                    dept.getOrDefault(DeptEntity::getName_, query.getString("dept_code_")));
            query.setValue("step_name_",
                    proc.getOrDefault(WorkStepEntity::getStepName_, query.getString("step_code_")));
            query.setValue("user_name_", userList.getName(query.getString("user_code_")));
        }
        return query.disableStorage().setOk();
    }

    /**
     * 注册设备信息
     */
    @DataValidates({@DataValidate(value = "name_", name = "设备名称"),
            @DataValidate(value = "type_", name = "设备类型"),
            @DataValidate(value = "user_code_", name = "使用人员")})
    public DataSet append(IHandle handle, DataSet dataIn)
            throws DataQueryException {
        // A code_ from the caller is used as given, otherwise the next E-code is generated. Either
        // way an existing code raises DataQueryException and nothing is inserted.
        DataRow headIn = dataIn.head();
        String name = headIn.getString("name_");
        String userCode = headIn.getString("user_code_");
        String code = headIn.hasValue("code_") ? headIn.getString("code_") : getNewCode(handle);
        EntityOne.open(handle, QCEquipmentEntity.class, code)
                .isPresentThrow(() -> new DataQueryException(String
                        .format(Lang.as("%s 设备编码已经存在"), code)))
                .orElseInsert(item -> {
                    item.setCorp_no_(handle.getCorpNo());
                    item.setCode_(code);
                    item.setName_(name);
                    item.setDept_code_(headIn.getString("dept_code_"));
                    item.setUser_code_(userCode);
                    item.setStep_code_(headIn.getString("step_code_"));
                    item.setScan_code_(headIn.getString("scan_code_"));
                    item.setAutomatic_(headIn.getBoolean("automatic_"));
                    item.setType_(headIn.getString("type_"));
                    item.setBaud_rate_(headIn.getInt("baud_rate_"));
                    item.setCom_(headIn.getString("com_"));
                    item.setRemark_(headIn.getString("remark_"));
                });

        DataSet dataSet = new DataSet();
        dataSet.setMessage(Lang.as("设备登记成功"));
        // The code that was used, generated or supplied, is returned to the caller in the head.
        dataSet.head().setValue("code_", code);
        return dataSet.setOk();
    }

    /**
     * Builds the next code as "E" plus five digits. Only the highest existing six-character E code
     * of the company is read.
     */
    private String getNewCode(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.setMaximum(1);
        f.byField("corp_no_", handle.getCorpNo());
        f.byParam("code_ like 'E%%'");
        f.byParam("len(code_)=6");
        f.add("select code_ from %s", "s_qc_equipment");
        f.setOrderText("order by code_ desc");
        f.open();

        int i = 1;
        if (!f.dataSet().eof()) {
            // The five digits after "E" are read and incremented, e.g. "E00012" gives 13.
            // Unreadable digits count as 0, giving 1.
            i = Utils.strToIntDef(Utils.copy(f.dataSet().getString("code_"), 2, 5), 0) + 1;
        }
        // Five digits hold at most 99999, so a larger number cannot be encoded.
        if (i > 99999)
            throw new RuntimeException(Lang.as("编码总数大于 99999，系统暂不支持！"));

        // Left-pads with zeros and keeps the last five characters, e.g. 13 becomes "0000013" and
        // then "E00013".
        String str = "00000" + Utils.intToStr(i);
        return "E" + Utils.copy(str, str.length() - 4, 5);
    }

    /**
     * Returns one equipment record by code with department, step and user names added. An unknown
     * code raises DataQueryException.
     */
    public DataSet download(IHandle handle, String code) throws DataQueryException {

        DataSet dataOut = EntityOne.open(handle, QCEquipmentEntity.class, code)
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 设备编码不存在", code)))
                .dataSet().disableStorage();
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<WorkStepEntity> proc = EntityQuery.findBatch(handle, WorkStepEntity.class);
        dataOut.setValue("dept_name_",
                dept.getOrDefault(DeptEntity::getName_, dataOut.getString("dept_code_")));
        dataOut.setValue("step_name_",
                proc.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("step_code_")));
        dataOut.setValue("user_name_", userList.getName(dataOut.getString("user_code_")));
        return dataOut.setOk();
    }

    /**
     * 编辑已登记设备
     */
    @DataValidates({@DataValidate(value = "code_", name = "设备编号"),
            @DataValidate(value = "name_", name = "设备名称"),
            @DataValidate(value = "type_", name = "设备类型"),
            @DataValidate(value = "user_code_", name = "使用人员")})
    public DataSet modify(IHandle handle, DataSet dataIn)
            throws DataQueryException {
        // The code must already exist. Every editable field is overwritten from the head,
        // including ones the caller left empty.
        DataRow headIn = dataIn.head();
        String code = headIn.getString("code_");
        String name = headIn.getString("name_");
        String userCode = headIn.getString("user_code_");

        EntityOne.open(handle, QCEquipmentEntity.class, code)
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 设备编码不存在", code)))
                .update(item -> {
                    item.setName_(name);
                    item.setDept_code_(headIn.getString("dept_code_"));
                    item.setUser_code_(userCode);
                    item.setStep_code_(headIn.getString("step_code_"));
                    item.setScan_code_(headIn.getString("scan_code_"));
                    item.setAutomatic_(headIn.getBoolean("automatic_"));
                    item.setBaud_rate_(headIn.getInt("baud_rate_"));
                    item.setCom_(headIn.getString("com_"));
                    item.setType_(headIn.getString("type_"));
                    item.setRemark_(headIn.getString("remark_"));
                });

        DataSet dataSet = new DataSet();
        dataSet.setMessage(Lang.as("设备修改成功"));
        return dataSet.setOk();
    }

    /**
     * 删除已登记设备
     */
    @DataValidate(value = "code_", name = "设备编号")
    public DataSet delete(IHandle handle, DataSet dataIn)
            throws DataQueryException {
        DataRow headIn = dataIn.head();
        String code = headIn.getString("code_");

        // An unknown code raises DataQueryException instead of deleting nothing.
        EntityOne.open(handle, QCEquipmentEntity.class, code)
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 设备编码不存在", code)))
                .delete();

        return new DataSet().setOk();
    }

    /**
     * Prints a sample success message, a device reading and a warning as JSON, and a sample append
     * input.
     */
    public static void main(String[] args) {
        DataSet dataSet = new DataSet();
        dataSet.setMessage("设备登记成功");
        dataSet.setOk();
        System.out.println(dataSet);

        Map<String, String> items = new LinkedHashMap<>();
        items.put("code_", "A0001");
        items.put("type_", "WG");
        items.put("value_", "29");
        String json = JsonTool.toJson(items);
        System.out.println(JsonTool.format(json));

        Map<String, String> items2 = new LinkedHashMap<>();
        items2.put("code_", "A0001");
        items2.put("warn_", "不支持的设备类型");
        String json2 = JsonTool.toJson(items2);
        System.out.println(JsonTool.format(json2));

        DataSet dataIn = new DataSet();
        DataRow dataRow = dataIn.head();
        dataRow.setValue("code_", "A0001");
        dataRow.setValue("type_", "KF-H2S");
        dataRow.setValue("name_", "KF-H2S");
        dataRow.setValue("user_code_", "24016301");
        System.out.println(dataIn);
    }
}
