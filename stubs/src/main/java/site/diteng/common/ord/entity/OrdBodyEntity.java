// Stand-in for the platform's order line (table OrdB): the columns the module reads and writes.
package site.diteng.common.ord.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
@Table(name = OrdBodyEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class OrdBodyEntity extends CustomEntity {
    public static final String TABLE = "OrdB";

    // MKFinish_ holds the ordinal.
    public enum MKFinishEnum {
        未完成, 已完成, 已结案
    }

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
    private String Desc_;

    @Column
    private String Spec_;

    @Column
    private String Unit_;

    @Column
    private String CWCode_;

    @Column
    private Double Rate1_;

    @Column
    private Double Num_;

    @Column
    private Double MakeNum_;

    @Column
    private Double InNum_;

    @Column
    private String CusPurNo_;

    @Column
    private Integer CusPurIt_;

    @Column
    private Integer ToMK_;

    @Column
    private Integer MKFinish_;

    @Column
    private Integer ErrorCode_;

    @Column
    private FastDate FinishDate_;

    @Column
    private String FinishRemark_;

    @Column
    private Boolean Final_;

    @Column
    private Boolean Status_;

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

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public void setMakeNum_(Double MakeNum_) {
        this.MakeNum_ = MakeNum_;
    }

    public Double getInNum_() {
        return InNum_;
    }

    public void setInNum_(Double InNum_) {
        this.InNum_ = InNum_;
    }

    public String getCusPurNo_() {
        return CusPurNo_;
    }

    public void setCusPurNo_(String CusPurNo_) {
        this.CusPurNo_ = CusPurNo_;
    }

    public Integer getCusPurIt_() {
        return CusPurIt_;
    }

    public void setCusPurIt_(Integer CusPurIt_) {
        this.CusPurIt_ = CusPurIt_;
    }

    public Integer getToMK_() {
        return ToMK_;
    }

    public void setToMK_(Integer ToMK_) {
        this.ToMK_ = ToMK_;
    }

    public Integer getMKFinish_() {
        return MKFinish_;
    }

    public void setMKFinish_(Integer MKFinish_) {
        this.MKFinish_ = MKFinish_;
    }

    public Integer getErrorCode_() {
        return ErrorCode_;
    }

    public void setErrorCode_(Integer ErrorCode_) {
        this.ErrorCode_ = ErrorCode_;
    }

    public FastDate getFinishDate_() {
        return FinishDate_;
    }

    public void setFinishDate_(FastDate FinishDate_) {
        this.FinishDate_ = FinishDate_;
    }

    public String getFinishRemark_() {
        return FinishRemark_;
    }

    public void setFinishRemark_(String FinishRemark_) {
        this.FinishRemark_ = FinishRemark_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Boolean getStatus_() {
        return Status_;
    }

    public void setStatus_(Boolean Status_) {
        this.Status_ = Status_;
    }
}
