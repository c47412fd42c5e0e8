// Stand-in for the platform's CsmAccessEntity: 云仓接入资料 (table csm_access).
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "csm_corp_no_" }, corpNo = true)
@Table(name = CsmAccessEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("云仓接入资料")
public class CsmAccessEntity extends CustomEntity {
    public static final String TABLE = "csm_access";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Long UID_;
    @Column(length = 10)
    private String corp_no_;
    @Column(length = 10)
    private String csm_corp_no_;
    @Column(length = 30)
    private String wh_code_;
    @Column
    private Integer status_;
    @Column(length = 30)
    private String sales_code_;
    @Column(length = 30)
    private String create_user_;
    @Column(columnDefinition = "datetime")
    private Datetime create_time_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCsm_corp_no_() {
        return csm_corp_no_;
    }

    public void setCsm_corp_no_(String csm_corp_no_) {
        this.csm_corp_no_ = csm_corp_no_;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String wh_code_) {
        this.wh_code_ = wh_code_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getSales_code_() {
        return sales_code_;
    }

    public void setSales_code_(String sales_code_) {
        this.sales_code_ = sales_code_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }
}
