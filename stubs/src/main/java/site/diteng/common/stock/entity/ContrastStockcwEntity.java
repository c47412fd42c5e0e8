// Stand-in for the platform's cloud warehouse mapping of a warehouse (table t_contrast_stockcw): the columns the module reads and writes.
package site.diteng.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "cw_code_" }, corpNo = true)
@Table(name = ContrastStockcwEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class ContrastStockcwEntity extends CustomEntity {
    public static final String TABLE = "t_contrast_stockcw";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String cw_code_;

    @Column
    private String net_corp_no_;

    @Column
    private String net_cw_code_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public String getNet_corp_no_() {
        return net_corp_no_;
    }

    public void setNet_corp_no_(String net_corp_no_) {
        this.net_corp_no_ = net_corp_no_;
    }

    public String getNet_cw_code_() {
        return net_cw_code_;
    }

    public void setNet_cw_code_(String net_cw_code_) {
        this.net_cw_code_ = net_cw_code_;
    }
}
