/*
 * Keeps each company's repair solution codes in t_make_repair_slove. search reads the company's
 * rows with an optional text filter. append, download and modify each open one record keyed by its
 * slove code through EntityOne. A duplicate on append, or an absent record on download or modify,
 * returns a message and leaves the table untouched.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakeRepairSloveEntity;

import org.springframework.stereotype.Component;

@Component
public class SvrMakeRepairSlove implements IService {
    
    /**
     * Returns the current company's solution rows. When search_text_ has a value, a row is kept
     * only if slove_code_ or slove_name_ contains it.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_make_repair_slove");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_");
            where.AND().or()
                .like("slove_code_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("slove_name_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        DataSet dataSet = query.openReadonly();
        return dataSet.setOk();
    }

    /**
     * Both slove_code_ and slove_name_ are declared required before append runs.
     */
    @DataValidates({ 
        @DataValidate(value = "slove_code_", name = "方案代码"),
        @DataValidate(value = "slove_name_", name = "解决方案") 
    })
    public DataSet append(IHandle handle, DataRow headIn) {
        String defectCode = headIn.getString("slove_code_");
        String defectName = headIn.getString("slove_name_");
        DataSet dataSet = new DataSet();
        EntityOne<MakeRepairSloveEntity> entity = EntityOne.open(handle, MakeRepairSloveEntity.class, defectCode);
        // The existence check comes first, so an existing code gets a message and its stored name
        // is kept.
        if (entity.isPresent()) {
            return dataSet.setMessage(Lang.as("不良方案代码已存在"));
        }
        // The insert fills in the company number, code and name so the row is visible to this
        // company's search.
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setSlove_code_(defectCode);
            item.setSlove_name_(defectName);
        });
        return dataSet.setOk();
    }

    @DataValidate(value = "slove_code_", name = "方案代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        String defectCode = headIn.getString("slove_code_");
        DataSet dataSet = new DataSet();
        EntityOne<MakeRepairSloveEntity> entity = EntityOne.open(handle, MakeRepairSloveEntity.class, defectCode);
        // A missing record yields a data set with only the message; a found one is returned as its
        // own data set.
        if (entity.isEmpty()) {
            return dataSet.setMessage(Lang.as("解决方案记录不存在"));
        }
        dataSet = entity.dataSet();
        return dataSet.setOk();
    }

    @DataValidates({ 
        @DataValidate(value = "slove_code_", name = "方案代码"),
        @DataValidate(value = "slove_name_", name = "解决方案") 
    })
    public DataSet modify(IHandle handle, DataRow headIn) {
        String defectCode = headIn.getString("slove_code_");
        String defectName = headIn.getString("slove_name_");
        DataSet dataSet = new DataSet();
        EntityOne<MakeRepairSloveEntity> entity = EntityOne.open(handle, MakeRepairSloveEntity.class, defectCode);
        if (entity.isEmpty()) {
            return dataSet.setMessage(Lang.as("解决方案记录不存在"));
        }
        // Only slove_name_ is updated, since the code identifies the record. The returned data set
        // reflects the change.
        entity.update(item -> item.setSlove_name_(defectName));
        return entity.dataSet().setOk();
    }

}
