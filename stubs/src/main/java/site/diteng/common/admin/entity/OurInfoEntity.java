// Stand-in for the platform's OurInfoEntity: 帐套资料 (table ourinfo).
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
@EntityKey(fields = { "CorpNo_" }, corpNo = true)
@Table(name = OurInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("帐套资料")
public class OurInfoEntity extends CustomEntity {
    public static final String TABLE = "ourinfo";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Long UID_;
    @Column(length = 10)
    private String CorpNo_;
    @Column(length = 80)
    private String Name_;
    @Column(length = 50)
    private String ShortName_;
    @Column(length = 20)
    private String Industry_;
    @Column(length = 120)
    private String Address_;
    @Column(length = 30)
    private String Tel_;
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

    public String getIndustry_() {
        return Industry_;
    }

    public void setIndustry_(String Industry_) {
        this.Industry_ = Industry_;
    }

    public String getAddress_() {
        return Address_;
    }

    public void setAddress_(String Address_) {
        this.Address_ = Address_;
    }

    public String getTel_() {
        return Tel_;
    }

    public void setTel_(String Tel_) {
        this.Tel_ = Tel_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
