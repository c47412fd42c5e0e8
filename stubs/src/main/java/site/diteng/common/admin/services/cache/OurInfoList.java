// Stand-in for the platform's company cache: company records (table ourinfo) by company number, kept in Redis for a while.
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.OurInfoEntity;

@Component
public class OurInfoList {
    private static final int EXPIRE = 300;

    public Optional<OurInfoEntity> get(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return Optional.empty();
        String key = String.join(".", "ourinfolist", corpNo);
        String json = RedisCache.get(key);
        DataRow row;
        if (json != null) {
            row = new DataRow().setJson(json);
        } else {
            MysqlQuery ds = new MysqlQuery(new Handle());
            ds.add("select * from %s", OurInfoEntity.TABLE);
            ds.addWhere().eq("CorpNo_", corpNo).build();
            ds.openReadonly();
            row = ds.eof() ? new DataRow() : ds.current();
            if (!ds.eof())
                RedisCache.set(key, row.json(), EXPIRE);
        }
        if (!row.hasValue("CorpNo_"))
            return Optional.empty();
        OurInfoEntity item = new OurInfoEntity();
        item.setCorpNo_(row.getString("CorpNo_"));
        item.setName_(row.getString("Name_"));
        item.setShortName_(row.getString("ShortName_"));
        item.setIndustry_(row.getString("Industry_"));
        item.setAddress_(row.getString("Address_"));
        item.setTel_(row.getString("Tel_"));
        item.setDisable_(row.getBoolean("Disable_"));
        return Optional.of(item);
    }

    /** The full name of the company, or the number itself when no such company exists. */
    public String getName(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return "";
        return get(corpNo).map(OurInfoEntity::getName_).orElse(corpNo);
    }

    /** The short name of the company, or its full name when it has none. */
    public String getShortName(String corpNo) {
        return get(corpNo).map(e -> Utils.isEmpty(e.getShortName_()) ? e.getName_() : e.getShortName_())
                .orElse(corpNo);
    }
}
