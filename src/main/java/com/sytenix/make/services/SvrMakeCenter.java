/*
 * Lists one company's enabled departments that are flagged as production departments, read-only
 * and sorted by name, for the corp_no_ given in the request head.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

@Component
public class SvrMakeCenter implements IService {

    public DataSet getMakeCenter(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("corp_no_");
        MysqlQuery query = new MysqlQuery(handle);

        // The corp, Disable_ and MakeDept_ filters are built into a single WHERE clause before
        // ORDER BY is appended, so the ORDER BY has to stay last.
        query.add("select * from %s", "dept");
        query.addWhere().eq("CorpNo_", corpNo).eq("Disable_", false).eq("MakeDept_", true).build();
        query.add("order by Name_");

        SqlQuery dataSet = query.openReadonly();

        return dataSet.setOk();
    }
}
