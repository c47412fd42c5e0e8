// Stand-in for the platform's purchase order line (table PurB): the columns the module reads and writes.
package site.diteng.common.pur.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
@Table(name = PurBodyEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PurBodyEntity extends CustomEntity {
    public static final String TABLE = "PurB";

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
    private String Unit1_;

    @Column
    private Double Rate1_;

    @Column
    private Double Num_;

    @Column
    private Double Num1_;

    @Column
    private Double ReqNum_;

    @Column
    private Double SpareNum_;

    @Column
    private Double InNum_;

    @Column
    private Double SpareIn_;

    @Column
    private Double RetNum_;

    @Column
    private Double GoodUP_;

    @Column
    private Double OriUP_;

    @Column
    private Double Discount_;

    @Column
    private Double OriAmount_;

    @Column
    private Double BoxOriUP_;

    @Column
    private Double BoxOriAmount_;

    @Column
    private String CWCode_;

    @Column
    private FastDate ReceiveDate_;

    @Column
    private String ODNo_;

    @Column
    private Integer ODIt_;

    @Column
    private Integer UPControl_;

    @Column
    private Integer SupAccept_;

    @Column
    private Integer Finish_;

    @Column
    private Boolean Approval_;

    @Column
    private Boolean Final_;

    @Override
    public void onInsertPost(IHandle handle) {
        if (CorpNo_ == null)
            CorpNo_ = handle.getCorpNo();
        super.onInsertPost(handle);
    }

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

    public String getUnit1_() {
        return Unit1_;
    }

    public void setUnit1_(String Unit1_) {
        this.Unit1_ = Unit1_;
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

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double Num1_) {
        this.Num1_ = Num1_;
    }

    public Double getReqNum_() {
        return ReqNum_;
    }

    public void setReqNum_(Double ReqNum_) {
        this.ReqNum_ = ReqNum_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public Double getInNum_() {
        return InNum_;
    }

    public void setInNum_(Double InNum_) {
        this.InNum_ = InNum_;
    }

    public Double getSpareIn_() {
        return SpareIn_;
    }

    public void setSpareIn_(Double SpareIn_) {
        this.SpareIn_ = SpareIn_;
    }

    public Double getRetNum_() {
        return RetNum_;
    }

    public void setRetNum_(Double RetNum_) {
        this.RetNum_ = RetNum_;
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

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double Discount_) {
        this.Discount_ = Discount_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public Double getBoxOriUP_() {
        return BoxOriUP_;
    }

    public void setBoxOriUP_(Double BoxOriUP_) {
        this.BoxOriUP_ = BoxOriUP_;
    }

    public Double getBoxOriAmount_() {
        return BoxOriAmount_;
    }

    public void setBoxOriAmount_(Double BoxOriAmount_) {
        this.BoxOriAmount_ = BoxOriAmount_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public FastDate getReceiveDate_() {
        return ReceiveDate_;
    }

    public void setReceiveDate_(FastDate ReceiveDate_) {
        this.ReceiveDate_ = ReceiveDate_;
    }

    public String getODNo_() {
        return ODNo_;
    }

    public void setODNo_(String ODNo_) {
        this.ODNo_ = ODNo_;
    }

    public Integer getODIt_() {
        return ODIt_;
    }

    public void setODIt_(Integer ODIt_) {
        this.ODIt_ = ODIt_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer UPControl_) {
        this.UPControl_ = UPControl_;
    }

    public Integer getSupAccept_() {
        return SupAccept_;
    }

    public void setSupAccept_(Integer SupAccept_) {
        this.SupAccept_ = SupAccept_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer Finish_) {
        this.Finish_ = Finish_;
    }

    public Boolean getApproval_() {
        return Approval_;
    }

    public void setApproval_(Boolean Approval_) {
        this.Approval_ = Approval_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
