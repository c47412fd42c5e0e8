// Stand-in for the platform's part stock total (table PartStock): the columns the module reads and writes.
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
@Table(name = PartstockEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PartstockEntity extends CustomEntity {
    public static final String TABLE = "PartStock";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String Code_;

    @Column
    private Double Stock_;

    @Column
    private Double OrdNum_;

    @Column
    private Double PlanNum_;

    @Column
    private Double MakeNum_;

    @Column
    private Double PurNum_;

    @Column
    private Double AvaiStock_;

    @Column
    private Double WarnNum_;

    @Column
    private Double MaxStock_;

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

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }

    public Double getOrdNum_() {
        return OrdNum_;
    }

    public void setOrdNum_(Double OrdNum_) {
        this.OrdNum_ = OrdNum_;
    }

    public Double getPlanNum_() {
        return PlanNum_;
    }

    public void setPlanNum_(Double PlanNum_) {
        this.PlanNum_ = PlanNum_;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public void setMakeNum_(Double MakeNum_) {
        this.MakeNum_ = MakeNum_;
    }

    public Double getPurNum_() {
        return PurNum_;
    }

    public void setPurNum_(Double PurNum_) {
        this.PurNum_ = PurNum_;
    }

    public Double getAvaiStock_() {
        return AvaiStock_;
    }

    public void setAvaiStock_(Double AvaiStock_) {
        this.AvaiStock_ = AvaiStock_;
    }

    public Double getWarnNum_() {
        return WarnNum_;
    }

    public void setWarnNum_(Double WarnNum_) {
        this.WarnNum_ = WarnNum_;
    }

    public Double getMaxStock_() {
        return MaxStock_;
    }

    public void setMaxStock_(Double MaxStock_) {
        this.MaxStock_ = MaxStock_;
    }
}
