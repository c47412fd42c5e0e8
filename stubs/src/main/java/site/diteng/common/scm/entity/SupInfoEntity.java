// Stand-in for the platform's supplier (table supinfo): the columns the module reads and writes.
package site.diteng.common.scm.entity;

import java.util.Optional;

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
@Table(name = SupInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class SupInfoEntity extends CustomEntity {
    public static final String TABLE = "supinfo";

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
    private String ShortName_;

    @Column
    private String CWCode_;

    @Column
    private String Currency_;

    @Column
    private Double TaxRate_;

    @Column
    private Integer TaxType_;

    @Column
    private Boolean Depute_;

    @Column
    private String VineCorp_;

    @Column
    private Boolean Disable_;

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

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    public Optional<String> getCWCode_() {
        return Optional.ofNullable(CWCode_).filter(item -> !item.isEmpty());
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
    }

    public Integer getTaxType_() {
        return TaxType_;
    }

    public void setTaxType_(Integer TaxType_) {
        this.TaxType_ = TaxType_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public void setDepute_(Boolean Depute_) {
        this.Depute_ = Depute_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String VineCorp_) {
        this.VineCorp_ = VineCorp_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
