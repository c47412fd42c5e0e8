// Stand-in for the platform's customer (table cusinfo): the columns the module reads and writes.
package site.diteng.common.crm.entity;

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
@Table(name = CusInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class CusInfoEntity extends CustomEntity {
    public static final String TABLE = "cusinfo";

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
    private String ObjType_;

    @Column
    private String CusType_;

    @Column
    private String SalesCode_;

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

    public String getObjType_() {
        return ObjType_;
    }

    public void setObjType_(String ObjType_) {
        this.ObjType_ = ObjType_;
    }

    public String getCusType_() {
        return CusType_;
    }

    public void setCusType_(String CusType_) {
        this.CusType_ = CusType_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
