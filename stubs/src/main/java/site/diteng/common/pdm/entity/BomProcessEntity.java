// Stand-in for the platform's manufacturing process (table BOMProcess): the columns the module reads and writes.
package site.diteng.common.pdm.entity;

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
@Table(name = BomProcessEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class BomProcessEntity extends CustomEntity {
    public static final String TABLE = "BOMProcess";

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
    private Integer LeadDay_;

    @Column
    private Double MakeUP_;

    @Column
    private Double ProcUP_;

    @Column
    private Boolean Disable_;

    @Column
    private Integer It_;

    @Column
    private String Remark_;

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

    public Integer getLeadDay_() {
        return LeadDay_;
    }

    public void setLeadDay_(Integer LeadDay_) {
        this.LeadDay_ = LeadDay_;
    }

    public Double getMakeUP_() {
        return MakeUP_;
    }

    public void setMakeUP_(Double MakeUP_) {
        this.MakeUP_ = MakeUP_;
    }

    public Double getProcUP_() {
        return ProcUP_;
    }

    public void setProcUP_(Double ProcUP_) {
        this.ProcUP_ = ProcUP_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
