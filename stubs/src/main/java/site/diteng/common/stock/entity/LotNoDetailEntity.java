// Stand-in for the platform's lot quantities of document lines (table t_lotno_detail): the columns the module reads and writes.
package site.diteng.common.stock.entity;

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
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = LotNoDetailEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class LotNoDetailEntity extends CustomEntity {
    public static final String TABLE = "t_lotno_detail";

    // Stored as ordinal.
    public enum LotNoTypeEnum {
        入库, 出库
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
    private LotNoTypeEnum Type_;

    @Column
    private String PartCode_;

    @Column
    private String LotNo_;

    @Column
    private Double Num_;

    @Column
    private Double UsedNum_;

    @Column
    private Boolean Final_;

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

    public LotNoTypeEnum getType_() {
        return Type_;
    }

    public void setType_(LotNoTypeEnum Type_) {
        this.Type_ = Type_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getUsedNum_() {
        return UsedNum_;
    }

    public void setUsedNum_(Double UsedNum_) {
        this.UsedNum_ = UsedNum_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
