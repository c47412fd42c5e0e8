// Stand-in for the central server's user information service, done locally on tables userinfo and p_hr.
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.UserInfoEntity;

@Component
public class ApiUserInfoLocal implements ApiUserInfo {

    @Override
    public DataSet GetUserList(IHandle handle, DataSet dataIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Name_,DeptCode_,RoleCode_,PersonCode_,Mobile_,Enabled_ from %s", UserInfoEntity.TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        ds.add("order by Code_");
        ds.openReadonly();
        return copy(ds);
    }

    @Override
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = CspServer.firstRow(dataIn);
        String code = headIn.getString("Code_");
        if (Utils.isEmpty(code))
            return new DataSet().setMessage("用户代码不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select u.Code_,u.Name_,u.DeptCode_,u.RoleCode_,u.PersonCode_,u.Mobile_,u.Enabled_,");
        ds.add("h.Name_ as HrName_ from %s u", UserInfoEntity.TABLE);
        ds.add("left join %s h on h.CorpNo_=u.CorpNo_ and h.Code_=u.PersonCode_", "p_hr");
        ds.addWhere().eq("u.CorpNo_", handle.getCorpNo()).eq("u.Code_", code).build();
        ds.openReadonly();
        return copy(ds);
    }

    private static DataSet copy(DataSet source) {
        DataSet dataOut = new DataSet();
        for (DataRow row : source)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }
}
