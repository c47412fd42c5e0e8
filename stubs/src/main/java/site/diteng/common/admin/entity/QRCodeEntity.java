// Stand-in for the platform's QRCodeEntity: 二维码资料 (table qrcode).
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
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
@EntityKey(fields = { "Code_" })
@Table(name = QRCodeEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("二维码资料")
public class QRCodeEntity extends CustomEntity {
    public static final String TABLE = "qrcode";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Long UID_;
    @Column(length = 40)
    private String Code_;
    @Column(length = 10)
    private String CorpNo_;
    @Column(length = 80)
    private String Name_;
    @Column(length = 2000)
    private String Data_;
    @Column(length = 80)
    private String Class_;
    @Column(length = 60)
    private String Order_;
    @Column
    private Boolean IsLong_;
    @Column(columnDefinition = "datetime")
    private Datetime ExpirationTime_;
    @Column(length = 30)
    private String CreateUser_;
    @Column(columnDefinition = "datetime")
    private Datetime CreateTime_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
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

    public String getData_() {
        return Data_;
    }

    public void setData_(String Data_) {
        this.Data_ = Data_;
    }

    public String getClass_() {
        return Class_;
    }

    public void setClass_(String Class_) {
        this.Class_ = Class_;
    }

    public String getOrder_() {
        return Order_;
    }

    public void setOrder_(String Order_) {
        this.Order_ = Order_;
    }

    public Boolean getIsLong_() {
        return IsLong_;
    }

    public void setIsLong_(Boolean IsLong_) {
        this.IsLong_ = IsLong_;
    }

    public Datetime getExpirationTime_() {
        return ExpirationTime_;
    }

    public void setExpirationTime_(Datetime ExpirationTime_) {
        this.ExpirationTime_ = ExpirationTime_;
    }

    public String getCreateUser_() {
        return CreateUser_;
    }

    public void setCreateUser_(String CreateUser_) {
        this.CreateUser_ = CreateUser_;
    }

    public Datetime getCreateTime_() {
        return CreateTime_;
    }

    public void setCreateTime_(Datetime CreateTime_) {
        this.CreateTime_ = CreateTime_;
    }
}
