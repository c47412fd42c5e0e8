// Stand-in for the platform's lot lines of a work report (table t_proday_detail): the columns the module reads and writes.
package site.diteng.common.make.entity;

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
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = ProdayDetailEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class ProdayDetailEntity extends CustomEntity {
    public static final String TABLE = "t_proday_detail";

    // Stored as ordinal; 全部 is the filter that takes every result.
    public enum RejectEnum {
        合格, 让步接受, 不合格, 全部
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
    private String OrdNo_;

    @Column
    private Integer OrdIt_;

    @Column
    private String PartCode_;

    @Column
    private String RealityPartCode_;

    @Column
    private String LotNo_;

    @Column
    private String BoxNo_;

    @Column
    private Double Num_;

    @Column
    private Double Balance_;

    @Column
    private Double CompensateNum_;

    @Column
    private Double GrossWeight_;

    @Column
    private Double NetWeight_;

    @Column
    private String Cause_;

    @Column
    private String EnDesc_;

    @Column
    private String FAW_;

    @Column
    private String FK_;

    @Column
    private String JTS_;

    @Column
    private String RC_;

    @Column
    private String QCNo_;

    @Column
    private String Worker_;

    @Column
    private RejectEnum Reject_;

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

    public String getRealityPartCode_() {
        return RealityPartCode_;
    }

    public void setRealityPartCode_(String RealityPartCode_) {
        this.RealityPartCode_ = RealityPartCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public String getBoxNo_() {
        return BoxNo_;
    }

    public void setBoxNo_(String BoxNo_) {
        this.BoxNo_ = BoxNo_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getBalance_() {
        return Balance_;
    }

    public void setBalance_(Double Balance_) {
        this.Balance_ = Balance_;
    }

    public Double getCompensateNum_() {
        return CompensateNum_;
    }

    public void setCompensateNum_(Double CompensateNum_) {
        this.CompensateNum_ = CompensateNum_;
    }

    public Double getGrossWeight_() {
        return GrossWeight_;
    }

    public void setGrossWeight_(Double GrossWeight_) {
        this.GrossWeight_ = GrossWeight_;
    }

    public Double getNetWeight_() {
        return NetWeight_;
    }

    public void setNetWeight_(Double NetWeight_) {
        this.NetWeight_ = NetWeight_;
    }

    public String getCause_() {
        return Cause_;
    }

    public void setCause_(String Cause_) {
        this.Cause_ = Cause_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String EnDesc_) {
        this.EnDesc_ = EnDesc_;
    }

    public String getFAW_() {
        return FAW_;
    }

    public void setFAW_(String FAW_) {
        this.FAW_ = FAW_;
    }

    public String getFK_() {
        return FK_;
    }

    public void setFK_(String FK_) {
        this.FK_ = FK_;
    }

    public String getJTS_() {
        return JTS_;
    }

    public void setJTS_(String JTS_) {
        this.JTS_ = JTS_;
    }

    public String getRC_() {
        return RC_;
    }

    public void setRC_(String RC_) {
        this.RC_ = RC_;
    }

    public String getQCNo_() {
        return QCNo_;
    }

    public void setQCNo_(String QCNo_) {
        this.QCNo_ = QCNo_;
    }

    public String getWorker_() {
        return Worker_;
    }

    public void setWorker_(String Worker_) {
        this.Worker_ = Worker_;
    }

    public RejectEnum getReject_() {
        return Reject_;
    }

    public void setReject_(RejectEnum Reject_) {
        this.Reject_ = Reject_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
