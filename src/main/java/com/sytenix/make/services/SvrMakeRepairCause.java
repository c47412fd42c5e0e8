/*
 * Keeps each company's repair cause codes in t_make_repair_cause. search lists rows filtered by
 * the handle's company number. append, download and modify open one record by its cause code
 * through EntityOne. When a record exists or is missing where it should not be, they return a
 * message instead of changing anything.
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

import com.sytenix.make.entity.MakeRepairCauseEntity;

import org.springframework.stereotype.Component;

@Component
public class SvrMakeRepairCause implements IService {
    
    /**
     * Returns every cause row of the current company, or only those whose code or name contains
     * search_text_ when it is given.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_make_repair_cause");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("search_text_")) {
            // The company filter is joined with AND to an OR of the two like tests, so a match in
            // either column is enough to keep a row.
            String searchText = headIn.getString("search_text_");
            where.AND().or()
                .like("cause_code_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("cause_name_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        DataSet dataSet = query.openReadonly();
        return dataSet.setOk();
    }

    @DataValidates({ 
        @DataValidate(value = "cause_code_", name = "原因代码"),
        @DataValidate(value = "cause_name_", name = "不良原因") 
    })
    public DataSet append(IHandle handle, DataRow headIn) {
        String causeCode = headIn.getString("cause_code_");
        String causeName = headIn.getString("cause_name_");
        DataSet dataSet = new DataSet();
        // The cause code alone is the key passed to EntityOne.open.
        EntityOne<MakeRepairCauseEntity> entity = EntityOne.open(handle, MakeRepairCauseEntity.class, causeCode);
        // An existing code is reported and nothing is written, so a repeated append never
        // overwrites the stored name.
        if (entity.isPresent()) {
            return dataSet.setMessage(Lang.as("不良原因代码已存在"));
        }
        // The company number is set with the code and name, so the new row appears in this
        // company's search.
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCause_code_(causeCode);
            item.setCause_name_(causeName);
        });
        return dataSet.setOk();
    }

    @DataValidate(value = "cause_code_", name = "原因代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        String causeCode = headIn.getString("cause_code_");
        DataSet dataSet = new DataSet();
        EntityOne<MakeRepairCauseEntity> entity = EntityOne.open(handle, MakeRepairCauseEntity.class, causeCode);
        // A missing code returns a data set holding only the message; otherwise the found row
        // itself is returned.
        if (entity.isEmpty()) {
            return dataSet.setMessage(Lang.as("不良原因记录不存在"));
        }
        dataSet = entity.dataSet();
        return dataSet.setOk();
    }

    @DataValidates({ 
        @DataValidate(value = "cause_code_", name = "原因代码"),
        @DataValidate(value = "cause_name_", name = "不良原因") 
    })
    public DataSet modify(IHandle handle, DataRow headIn) {
        String causeCode = headIn.getString("cause_code_");
        String causeName = headIn.getString("cause_name_");
        DataSet dataSet = new DataSet();
        EntityOne<MakeRepairCauseEntity> entity = EntityOne.open(handle, MakeRepairCauseEntity.class, causeCode);
        if (entity.isEmpty()) {
            return dataSet.setMessage(Lang.as("不良原因记录不存在"));
        }
        // Only the name changes, because the code is the lookup key. The returned data set holds
        // the updated row.
        entity.update(item -> item.setCause_name_(causeName));
        return entity.dataSet().setOk();
    }

}
