// Stand-in for the platform's user cache: users by company and code (table userinfo), each one found kept in Redis for 5 minutes.
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.CustomSession;
import site.diteng.common.admin.entity.UserInfoEntity;

@Component
public class UserList {
    private static final int EXPIRE = 300;

    /** The user with that code in the company of the current session. */
    public Optional<UserInfoEntity.Index_UserCode> get(String userCode) {
        if (Utils.isEmpty(userCode))
            return Optional.empty();
        Handle handle = new Handle(new CustomSession());
        String key = String.join(".", "userlist", handle.getCorpNo(), userCode);
        String json = RedisCache.get(key);
        DataRow row;
        if (json != null) {
            row = new DataRow().setJson(json);
        } else {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select CorpNo_,Code_,Name_,DeptCode_,RoleCode_,PersonCode_,Mobile_,Enabled_ from %s",
                    UserInfoEntity.TABLE);
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", userCode).build();
            ds.openReadonly();
            row = ds.eof() ? new DataRow() : ds.current();
            if (!ds.eof())
                RedisCache.set(key, row.json(), EXPIRE);
        }
        if (!row.hasValue("Code_"))
            return Optional.empty();
        UserInfoEntity.Index_UserCode item = new UserInfoEntity.Index_UserCode();
        item.setCorpNo_(row.getString("CorpNo_"));
        item.setCode_(row.getString("Code_"));
        item.setName_(row.getString("Name_"));
        item.setDeptCode_(row.getString("DeptCode_"));
        item.setRoleCode_(row.getString("RoleCode_"));
        item.setPersonCode_(row.getString("PersonCode_"));
        item.setMobile_(row.getString("Mobile_"));
        item.setEnabled_(row.getBoolean("Enabled_"));
        return Optional.of(item);
    }

    /** The name of the user, or the code itself when no such user exists. */
    public String getName(String userCode) {
        if (Utils.isEmpty(userCode))
            return "";
        return get(userCode).map(UserInfoEntity.Index_UserCode::getName_).orElse(userCode);
    }
}
