// Stand-in for the platform's cache of user roles (table userroles) by company and code, each kept in Redis for a while.
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;
import site.diteng.common.admin.entity.UserRolesInfoEntity;

@Component
public class RolesList {
    private static final int EXPIRE = 300;

    /** The role with that code in the company of the session; a blank role when the code is empty (no role set). */
    public Optional<UserRolesInfoEntity> get(String roleCode) {
        if (Utils.isEmpty(roleCode))
            return Optional.of(new UserRolesInfoEntity());
        Handle handle = new Handle(new CustomSession());
        String key = String.join(".", "roleslist", handle.getCorpNo(), roleCode);
        String json = RedisCache.get(key);
        DataRow row;
        if (json != null) {
            row = new DataRow().setJson(json);
        } else {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select CorpNo_,Code_,Name_,StandardRole_ from %s", UserRolesInfoEntity.TABLE);
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", roleCode).build();
            ds.openReadonly();
            row = ds.eof() ? new DataRow() : ds.current();
            if (!ds.eof())
                RedisCache.set(key, row.json(), EXPIRE);
        }
        if (!row.hasValue("Code_"))
            return Optional.empty();
        UserRolesInfoEntity item = new UserRolesInfoEntity();
        item.setCorpNo_(row.getString("CorpNo_"));
        item.setCode_(row.getString("Code_"));
        item.setName_(row.getString("Name_"));
        item.setStandardRole_(row.getString("StandardRole_"));
        return Optional.of(item);
    }
}
