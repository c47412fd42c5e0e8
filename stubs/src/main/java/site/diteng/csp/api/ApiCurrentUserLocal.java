// Stand-in for the central server's current user service, done locally: checks the staff account and records the new session token in table user_token.
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.UserInfoEntity;

@Component
public class ApiCurrentUserLocal implements ApiCurrentUser {
    public static final String TABLE = "user_token";

    @Override
    public DataSet switchProcAccountToStaffAccount(IHandle handle, DataRow headIn) {
        String userCode = headIn.getString("UserCode_");
        if (Utils.isEmpty(userCode))
            return new DataSet().setMessage("员工帐号不允许为空");
        MysqlQuery user = new MysqlQuery(handle);
        user.add("select Code_,Enabled_ from %s", UserInfoEntity.TABLE);
        user.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", userCode).build();
        user.openReadonly();
        if (user.eof())
            return new DataSet().setMessage(String.format("帐号 %s 不存在", userCode));
        if (user.current().hasValue("Enabled_") && !user.getBoolean("Enabled_"))
            return new DataSet().setMessage(String.format("帐号 %s 已停用", userCode));

        String token = Utils.getGuid();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("Token_", token);
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("UserCode_", userCode);
        ds.setValue("ProductCode_", headIn.getString("ProductCode_"));
        ds.setValue("MachineCode_", headIn.getString("MachineCode_"));
        ds.setValue("StepCode_", headIn.getString("StepCode_"));
        ds.setValue("LineCode_", headIn.getString("LineCode_"));
        ds.setValue("ClientIP_", headIn.getString("ClientIP_"));
        ds.setValue("Language_", headIn.getString("Language_"));
        ds.setValue("CreateTime_", new Datetime());
        ds.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Token_", token);
        return dataOut.setOk();
    }
}
