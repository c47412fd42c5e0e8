// Stand-in for the platform's DeptEntity: 部门资料 (table dept).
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
@Table(name = DeptEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("部门资料")
public class DeptEntity extends CustomEntity {
    public static final String TABLE = "dept";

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
    private String ProcCode_;
    @Column
    private Boolean MakeDept_;
    @Column
    private Boolean Depute_;
    @Column
    private Integer PersonMachineryNum_;
    @Column(length = 200)
    private String Remark_;
    @Column
    private Boolean Disable_;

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

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public Boolean getMakeDept_() {
        return MakeDept_;
    }

    public void setMakeDept_(Boolean MakeDept_) {
        this.MakeDept_ = MakeDept_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public void setDepute_(Boolean Depute_) {
        this.Depute_ = Depute_;
    }

    public Integer getPersonMachineryNum_() {
        return PersonMachineryNum_;
    }

    public void setPersonMachineryNum_(Integer PersonMachineryNum_) {
        this.PersonMachineryNum_ = PersonMachineryNum_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
