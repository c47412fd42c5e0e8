// Stand-in for the platform's material list of a make order (table MakeListB): the columns the module reads and writes.
package site.diteng.common.make.entity;

import cn.cerc.db.core.Datetime;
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
@EntityKey(fields = { "CorpNo_", "OrdNo_", "OrdIt_", "PartCode_" }, corpNo = true)
@Table(name = Makelistb.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class Makelistb extends CustomEntity {
    public static final String TABLE = "MakeListB";

    // Stored as ordinal: 待转采购 0, 已转采购 1, 无需采购 2.
    public enum PurStatusEnum {
        待转采购, 已转采购, 无需采购
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String OrdNo_;

    @Column
    private Integer OrdIt_;

    @Column
    private String PartCode_;

    @Column
    private FastDate TBDate_;

    @Column
    private Double OrdNum_;

    @Column
    private Double NeedNum_;

    @Column
    private Double TNeedNum_;

    @Column
    private Double TakeNum_;

    @Column
    private Double ReqNum_;

    @Column
    private Double TransNum_;

    @Column
    private Double AvaiNum_;

    @Column
    private Double CurStock_;

    @Column
    private Double DullAdd_;

    @Column
    private Double DullDel_;

    @Column
    private PurStatusEnum PurStatus_;

    @Column
    private Integer Finish_;

    @Column
    private Boolean Final_;

    @Column
    private String Remark_;

    @Column
    private String AppUser_;

    @Column
    private Datetime AppDate_;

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

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Double getOrdNum_() {
        return OrdNum_;
    }

    public void setOrdNum_(Double OrdNum_) {
        this.OrdNum_ = OrdNum_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double NeedNum_) {
        this.NeedNum_ = NeedNum_;
    }

    public Double getTNeedNum_() {
        return TNeedNum_;
    }

    public void setTNeedNum_(Double TNeedNum_) {
        this.TNeedNum_ = TNeedNum_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double TakeNum_) {
        this.TakeNum_ = TakeNum_;
    }

    public Double getReqNum_() {
        return ReqNum_;
    }

    public void setReqNum_(Double ReqNum_) {
        this.ReqNum_ = ReqNum_;
    }

    public Double getTransNum_() {
        return TransNum_;
    }

    public void setTransNum_(Double TransNum_) {
        this.TransNum_ = TransNum_;
    }

    public Double getAvaiNum_() {
        return AvaiNum_;
    }

    public void setAvaiNum_(Double AvaiNum_) {
        this.AvaiNum_ = AvaiNum_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public Double getDullAdd_() {
        return DullAdd_;
    }

    public void setDullAdd_(Double DullAdd_) {
        this.DullAdd_ = DullAdd_;
    }

    public Double getDullDel_() {
        return DullDel_;
    }

    public void setDullDel_(Double DullDel_) {
        this.DullDel_ = DullDel_;
    }

    public PurStatusEnum getPurStatus_() {
        return PurStatus_;
    }

    public void setPurStatus_(PurStatusEnum PurStatus_) {
        this.PurStatus_ = PurStatus_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer Finish_) {
        this.Finish_ = Finish_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }
}
