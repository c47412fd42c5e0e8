// Stand-in for the platform's work order (dispatch) of an order line and process (table WorkPlan): the columns the module reads and writes.
package site.diteng.common.make.entity;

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
@Table(name = WorkplanEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class WorkplanEntity extends CustomEntity {
    public static final String TABLE = "WorkPlan";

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
    private FastDate TBDate_;

    @Column
    private String OrdNo_;

    @Column
    private Integer OrdIt_;

    @Column
    private String DeptCode_;

    @Column
    private String ProcCode_;

    @Column
    private Double Num_;

    @Column
    private Double BackNum_;

    @Column
    private Integer LotNo_;

    @Column
    private String QRCode_;

    @Column
    private Integer ToBA_;

    @Column
    private Double OriUP_;

    @Column
    private Integer Status_;

    @Column
    private String Remark_;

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

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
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

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getBackNum_() {
        return BackNum_;
    }

    public void setBackNum_(Double BackNum_) {
        this.BackNum_ = BackNum_;
    }

    public Integer getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(Integer LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public String getQRCode_() {
        return QRCode_;
    }

    public void setQRCode_(String QRCode_) {
        this.QRCode_ = QRCode_;
    }

    public Integer getToBA_() {
        return ToBA_;
    }

    public void setToBA_(Integer ToBA_) {
        this.ToBA_ = ToBA_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    /** The same table found by order line (OrdNo_, OrdIt_). */
    @Component
    @Entity
    @EntityKey(fields = { "CorpNo_", "OrdNo_", "OrdIt_" }, corpNo = true)
    @Table(name = WorkplanEntity.TABLE)
    @SqlServer(type = SqlServerType.Mysql)
    public static class Ix_Workplan extends WorkplanEntity {
    }
}
