// Stand-in for the platform's UserRolesInfoEntity: 用户岗位 (table userroles).
package site.diteng.common.admin.entity;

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
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = UserRolesInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("用户岗位")
public class UserRolesInfoEntity extends CustomEntity {
    public static final String TABLE = "userroles";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Long UID_;
    @Column(length = 10)
    private String CorpNo_;
    @Column(length = 30)
    private String Code_;
    @Column(length = 50)
    private String Name_;
    @Column(length = 30)
    private String StandardRole_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getStandardRole_() {
        return StandardRole_;
    }

    public void setStandardRole_(String StandardRole_) {
        this.StandardRole_ = StandardRole_;
    }
}
