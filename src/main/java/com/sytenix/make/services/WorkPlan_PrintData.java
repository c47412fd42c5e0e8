/*
 * Builds print data for dispatch sheets from the comma-separated plan numbers in WKNos_. It loads
 * those WorkPlan rows for the current corporation together with the order line description, spec
 * and unit, the order head ManageNo_, and the amount Num_ times OriUP_. Department, printing user
 * and corporation name go into the head, and each row is numbered in It.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;

// 此服务为派工单打印数据服务
public class WorkPlan_PrintData extends Handle {

    public WorkPlan_PrintData(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException, ServiceExecuteException {
        DataRow headIn = dataIn.head();

        String tbNos = headIn.getString("WKNos_");
        // Only an exactly empty string stops the run.
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(tbNos));
        // For example "WP01,WP02" yields the two plan numbers passed to byRange.
        String[] items = tbNos.split(",");
        List<String> tbNo = new ArrayList<>(Arrays.asList(items));

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byRange("p.TBNo_", tbNo.toArray(new String[0]));

        // OriAmount_ is computed in SQL; for example Num_ 10 and OriUP_ 2.5 give 25.
        f.add("select p.*,p.Num_*p.OriUP_ as OriAmount_,b.Desc_,b.Spec_,b.Unit_,h.ManageNo_ from %s p", "WorkPlan");
        f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");

        // Corporation 214011 sorts by description and spec; all others sort by plan date, order
        // number and order line.
        if ("214011".equals(this.getCorpNo())) {
            f.setOrderText("order by b.Desc_,b.Spec_");
        } else {
            f.setOrderText("order by p.TBDate_,p.OrdNo_,p.OrdIt_");
        }

        UserList userList = SpringBean.get(UserList.class);
        f.openReadonly();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // The department comes from the row current right after opening, so the head shows one
        // department for the whole print.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, f.dataSet().getString("DeptCode_"));
        f.dataSet().head().setValue("DeptName_", deptName);

        ReportOptions app = new ReportOptions(this);
        f.dataSet().head().setValue("PrintUser_", userList.getName(this.getUserCode()));
        f.dataSet().head().setValue("CorpName_", app.getCorpName());
        // It receives each row's recNo, its position in the sort order set above.
        while (f.dataSet().fetch())
            f.dataSet().setValue("It", f.dataSet().recNo());

        return f.dataSet().setState(1).disableStorage();
    }

}
