// Stand-in for the platform's staff member (table p_hr): the columns the module reads and writes.
package site.diteng.common.person.entity;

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
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = PhrEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PhrEntity extends CustomEntity {
    public static final String TABLE = "p_hr";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String Code_;

    @Column
    private String Name_;

    @Column
    private String DeptCode_;

    @Column
    private String Mobile_;

    @Column
    private String Position_;

    @Column
    private Double Coefficient_;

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

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public String getPosition_() {
        return Position_;
    }

    public void setPosition_(String Position_) {
        this.Position_ = Position_;
    }

    public Double getCoefficient_() {
        return Coefficient_;
    }

    public void setCoefficient_(Double Coefficient_) {
        this.Coefficient_ = Coefficient_;
    }
}
