// Stand-in for the platform's workflow service: signing a step of a document (WorkflowConfig.checkFlow) and reading its approval steps (table s_workflow_h) and their record.
package site.diteng.common.my.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.entity.WorkflowHeadEntity;
import site.diteng.common.my.entity.WorkflowHeadEntity.WorkFlowStatusEnum;

@Component
public class SvrMyWorkFlow implements IService {

    /** Head IsAgree_, CheckRemark_; TBNo_ and It_ of the step in the first record (else the head). */
    public DataSet check(IHandle handle, DataSet dataIn) throws Exception {
        DataRow step = dataIn.size() > 0 ? dataIn.records().get(0) : dataIn.head();
        if (Utils.isEmpty(step.getString("TBNo_")))
            return new DataSet().setMessage("单据编号不允许为空");
        WorkflowConfig.checkFlow(handle, step.getString("TBNo_"), step.getInt("It_"),
                dataIn.head().getBoolean("IsAgree_"), dataIn.head().getString("CheckRemark_"));
        return new DataSet().setOk();
    }

    /** The steps of a document (TBNo_), narrowed by It_ and Status_ when given. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", WorkflowHeadEntity.TABLE);
        var where = ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            where.eq("It_", headIn.getInt("It_"));
        if (headIn.exists("Status_"))
            where.eq("Status_", headIn.getInt("Status_"));
        where.build();
        ds.add("order by It_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }

    /** Head: the document's flow (Subject_, Remark_ of its first step) and its record (Remark); empty without steps. */
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet steps = search(handle, DataRow.of("TBNo_", headIn.getString("TBNo_")));
        DataSet dataOut = new DataSet();
        if (steps.size() > 0) {
            DataRow first = steps.records().get(0);
            dataOut.head().setValue("TBNo_", first.getString("TBNo_"));
            dataOut.head().setValue("Subject_", first.getString("Subject_"));
            dataOut.head().setValue("Remark_", first.getString("Remark_"));
            dataOut.head().setValue("Remark", record(steps));
        }
        dataOut.appendDataSet(steps);
        return dataOut.setOk();
    }

    /** Head result: one line per step of the document (TBNo_): signer, state, date and remark, joined by <br>. */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", record(search(handle, DataRow.of("TBNo_", headIn.getString("TBNo_")))));
        return dataOut.setOk();
    }

    private static String record(DataSet steps) {
        UserList users = SpringBean.get(UserList.class);
        List<String> lines = new ArrayList<>();
        for (DataRow step : steps) {
            int status = step.getInt("Status_");
            String state = status >= 0 && status < WorkFlowStatusEnum.values().length
                    ? WorkFlowStatusEnum.values()[status].name() : String.valueOf(status);
            String line = String.format("%s %s", users.getName(step.getString("FlowUser_")), state);
            if (!Utils.isEmpty(step.getString("CheckDate_")))
                line += " " + step.getString("CheckDate_");
            if (!Utils.isEmpty(step.getString("CheckRemark_")))
                line += " " + UIComponent.escape(step.getString("CheckRemark_"));
            lines.add(line);
        }
        return String.join("<br>", lines);
    }
}
