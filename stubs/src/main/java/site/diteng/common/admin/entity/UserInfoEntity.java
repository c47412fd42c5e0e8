// Stand-in for the platform's UserInfoEntity: 用户资料 (table userinfo).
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
@Table(name = UserInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("用户资料")
public class UserInfoEntity extends CustomEntity {
    public static final String TABLE = "userinfo";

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
    private String DeptCode_;
    @Column(length = 30)
    private String RoleCode_;
    @Column(length = 30)
    private String PersonCode_;
    @Column(length = 30)
    private String Mobile_;
    @Column
    private Boolean Enabled_;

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

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getRoleCode_() {
        return RoleCode_;
    }

    public void setRoleCode_(String RoleCode_) {
        this.RoleCode_ = RoleCode_;
    }

    public String getPersonCode_() {
        return PersonCode_;
    }

    public void setPersonCode_(String PersonCode_) {
        this.PersonCode_ = PersonCode_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public Boolean getEnabled_() {
        return Enabled_;
    }

    public void setEnabled_(Boolean Enabled_) {
        this.Enabled_ = Enabled_;
    }
    /** The cached view of one user, found by its user code (what UserList keeps). */
    public static class Index_UserCode {
        private String CorpNo_;
        private String Code_;
        private String Name_;
        private String DeptCode_;
        private String RoleCode_;
        private String PersonCode_;
        private String Mobile_;
        private Boolean Enabled_;

        public String getCorpNo_() {
            return CorpNo_;
        }

        public void setCorpNo_(String corpNo_) {
            CorpNo_ = corpNo_;
        }

        public String getCode_() {
            return Code_;
        }

        public void setCode_(String code_) {
            Code_ = code_;
        }

        public String getName_() {
            return Name_;
        }

        public void setName_(String name_) {
            Name_ = name_;
        }

        public String getDeptCode_() {
            return DeptCode_;
        }

        public void setDeptCode_(String deptCode_) {
            DeptCode_ = deptCode_;
        }

        public String getRoleCode_() {
            return RoleCode_;
        }

        public void setRoleCode_(String roleCode_) {
            RoleCode_ = roleCode_;
        }

        public String getPersonCode_() {
            return PersonCode_;
        }

        public void setPersonCode_(String personCode_) {
            PersonCode_ = personCode_;
        }

        public String getMobile_() {
            return Mobile_;
        }

        public void setMobile_(String mobile_) {
            Mobile_ = mobile_;
        }

        public Boolean getEnabled_() {
            return Enabled_;
        }

        public void setEnabled_(Boolean enabled_) {
            Enabled_ = enabled_;
        }
    }
}
