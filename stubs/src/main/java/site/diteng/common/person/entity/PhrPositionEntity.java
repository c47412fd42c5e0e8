// Stand-in for the platform's staff position (table p_hr_position): the columns the module reads and writes.
package site.diteng.common.person.entity;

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
@Table(name = PhrPositionEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PhrPositionEntity extends CustomEntity {
    public static final String TABLE = "p_hr_position";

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
    private Double PostCoefficient_;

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

    public Double getPostCoefficient_() {
        return PostCoefficient_;
    }

    public void setPostCoefficient_(Double PostCoefficient_) {
        this.PostCoefficient_ = PostCoefficient_;
    }
}
