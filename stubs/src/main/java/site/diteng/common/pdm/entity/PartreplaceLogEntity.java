// Stand-in for the platform's part replacement log (table t_part_replace_log): the columns the module reads and writes.
package site.diteng.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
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
@EntityKey(fields = { "CorpNo_", "ReplaceType_", "OrdNo_" }, corpNo = true)
@Table(name = PartreplaceLogEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PartreplaceLogEntity extends CustomEntity {
    public static final String TABLE = "t_part_replace_log";

    // Stored as ordinal.
    public enum ReplaceType {
        采购, 生产
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private ReplaceType ReplaceType_;

    @Column
    private String OrdNo_;

    @Column
    private Integer OrdIt_;

    @Column
    private String PartCode_;

    @Column
    private String RePartCode_;

    @Column
    private Double Num_;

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

    public ReplaceType getReplaceType_() {
        return ReplaceType_;
    }

    public void setReplaceType_(ReplaceType ReplaceType_) {
        this.ReplaceType_ = ReplaceType_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getRePartCode_() {
        return RePartCode_;
    }

    public void setRePartCode_(String RePartCode_) {
        this.RePartCode_ = RePartCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }
}
