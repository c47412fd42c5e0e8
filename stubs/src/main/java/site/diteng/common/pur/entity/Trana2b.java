// Stand-in for the platform's purchase receipt line (table TranA2B): the columns the module reads and writes.
package site.diteng.common.pur.entity;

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

import site.diteng.common.make.entity.QCType;

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = Trana2b.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class Trana2b extends CustomEntity {
    public static final String TABLE = "TranA2B";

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
    private Double Num_;

    @Column
    private Double SpareNum_;

    @Column
    private Double Rate1_;

    @Column
    private Double GoodUP_;

    @Column
    private Double OriUP_;

    @Column
    private Double LastUP_;

    @Column
    private Double Discount_;

    @Column
    private Integer UPControl_;

    @Column
    private String SupPart_;

    @Column
    private String PurNo_;

    @Column
    private Integer PurIt_;

    @Column
    private QCType QCType_;

    @Column
    private Double QCRetNum_;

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

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Double getGoodUP_() {
        return GoodUP_;
    }

    public void setGoodUP_(Double GoodUP_) {
        this.GoodUP_ = GoodUP_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getLastUP_() {
        return LastUP_;
    }

    public void setLastUP_(Double LastUP_) {
        this.LastUP_ = LastUP_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer UPControl_) {
        this.UPControl_ = UPControl_;
    }

    public String getSupPart_() {
        return SupPart_;
    }

    public void setSupPart_(String SupPart_) {
        this.SupPart_ = SupPart_;
    }

    public String getPurNo_() {
        return PurNo_;
    }

    public void setPurNo_(String PurNo_) {
        this.PurNo_ = PurNo_;
    }

    public Integer getPurIt_() {
        return PurIt_;
    }

    public void setPurIt_(Integer PurIt_) {
        this.PurIt_ = PurIt_;
    }

    public QCType getQCType_() {
        return QCType_;
    }

    public void setQCType_(QCType QCType_) {
        this.QCType_ = QCType_;
    }

    public Double getQCRetNum_() {
        return QCRetNum_;
    }

    public void setQCRetNum_(Double QCRetNum_) {
        this.QCRetNum_ = QCRetNum_;
    }
}
