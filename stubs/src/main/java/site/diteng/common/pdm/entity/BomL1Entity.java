// Stand-in for the platform's BOM material line (table BOML1): the columns the module reads and writes.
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
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = BomL1Entity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class BomL1Entity extends CustomEntity {
    public static final String TABLE = "BOML1";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String TBNo_;

    @Column
    private Integer It_;

    @Column
    private String PartCode_;

    @Column
    private String ProcCode_;

    @Column
    private String BomType_;

    @Column
    private Boolean AtCost_;

    @Column
    private Double AssNum_;

    @Column
    private Double BaseNum_;

    @Column
    private Double LoseRate_;

    @Column
    private Double FixedLoss_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public String getBomType_() {
        return BomType_;
    }

    public void setBomType_(String BomType_) {
        this.BomType_ = BomType_;
    }

    public Boolean getAtCost_() {
        return AtCost_;
    }

    public void setAtCost_(Boolean AtCost_) {
        this.AtCost_ = AtCost_;
    }

    public Double getAssNum_() {
        return AssNum_;
    }

    public void setAssNum_(Double AssNum_) {
        this.AssNum_ = AssNum_;
    }

    public Double getBaseNum_() {
        return BaseNum_;
    }

    public void setBaseNum_(Double BaseNum_) {
        this.BaseNum_ = BaseNum_;
    }

    public Double getLoseRate_() {
        return LoseRate_;
    }

    public void setLoseRate_(Double LoseRate_) {
        this.LoseRate_ = LoseRate_;
    }

    public Double getFixedLoss_() {
        return FixedLoss_;
    }

    public void setFixedLoss_(Double FixedLoss_) {
        this.FixedLoss_ = FixedLoss_;
    }
}
