// Stand-in for the platform's scan count of security codes per lot (table t_total_security): the columns the module reads and writes.
package site.diteng.common.pdm.entity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "LotNo_" }, corpNo = true)
@Table(name = TotalSecurityEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class TotalSecurityEntity extends CustomEntity {
    public static final String TABLE = "t_total_security";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String LotNo_;

    @Column
    private Double Num_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    /** Adds num to the scan count of the lot. */
    public static void updateTotalSecurity(IHandle handle, String lotNo, int num) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("LotNo_", lotNo).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("LotNo_", lotNo);
        } else {
            ds.edit();
        }
        ds.setValue("Num_", ds.getDouble("Num_") + num);
        ds.post();
    }

    /** The query parameters of a scanned link, decoded. */
    public static Map<String, String> getQueryParams(String url) {
        Map<String, String> items = new LinkedHashMap<>();
        int start = url.indexOf('?');
        if (start < 0)
            return items;
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            items.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return items;
    }
}
