// Stand-in for the platform's purchase order head (table PurH): the columns the module reads and writes.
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
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = PurHeadEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PurHeadEntity extends CustomEntity {
    public static final String TABLE = "PurH";

    // Kind of an outsourcing order, stored as ordinal.
    public enum DBTypeEnum {
        委外采购, 委外制令, 委外制程
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String TB_;

    @Column
    private String TBNo_;

    @Column
    private FastDate TBDate_;

    @Column
    private String SupCode_;

    @Column
    private String RecCode_;

    @Column
    private String SalesCode_;

    @Column
    private String WHCode_;

    @Column
    private String ManageNo_;

    @Column
    private String MakeNo_;

    @Column
    private DBTypeEnum DBType_;

    @Column
    private String Currency_;

    @Column
    private Double ExRate_;

    @Column
    private Integer PayType_;

    @Column
    private Double Tax_;

    @Column
    private Double Amount_;

    @Column
    private Double TOriAmount_;

    @Column
    private FastDate ReceiveDate_;

    @Column
    private Integer ERPControl_;

    @Column
    private Boolean MakeToDA_;

    @Column
    private Boolean Return_;

    @Column
    private Integer Status_;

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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public String getRecCode_() {
        return RecCode_;
    }

    public void setRecCode_(String RecCode_) {
        this.RecCode_ = RecCode_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getMakeNo_() {
        return MakeNo_;
    }

    public void setMakeNo_(String MakeNo_) {
        this.MakeNo_ = MakeNo_;
    }

    public DBTypeEnum getDBType_() {
        return DBType_;
    }

    public void setDBType_(DBTypeEnum DBType_) {
        this.DBType_ = DBType_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }

    public FastDate getReceiveDate_() {
        return ReceiveDate_;
    }

    public void setReceiveDate_(FastDate ReceiveDate_) {
        this.ReceiveDate_ = ReceiveDate_;
    }

    public Integer getERPControl_() {
        return ERPControl_;
    }

    public void setERPControl_(Integer ERPControl_) {
        this.ERPControl_ = ERPControl_;
    }

    public Boolean getMakeToDA_() {
        return MakeToDA_;
    }

    public void setMakeToDA_(Boolean MakeToDA_) {
        this.MakeToDA_ = MakeToDA_;
    }

    public Boolean getReturn_() {
        return Return_;
    }

    public void setReturn_(Boolean Return_) {
        this.Return_ = Return_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
