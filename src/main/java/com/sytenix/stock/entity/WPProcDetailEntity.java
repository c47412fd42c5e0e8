package com.sytenix.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * One process of a work plan (派工单) and how far it got. The key is the work plan number and
 * the process code; OPNum_ sums the received report quantities, TFNum_ what was transferred on.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "ProcCode_" }, corpNo = true)
@Table(name = WPProcDetailEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,ProcCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("派工单制程明细")
public class WPProcDetailEntity extends CustomEntity {
    public static final String TABLE = "wpprocdetail";

    // Progress of one process of a work plan, stored by ordinal, so keep the order.
    public enum ProcStatusEnum {
        已派工, 已领料, 已报工, 已移转, 已完成
    }

    // Production state of a work plan as the forms show it (WKStatus).
    public enum WorkPlanStatusEnum {
        未生产, 生产中, 已完工;

        // Dispatched or picked processes have not started, reported or transferred ones are in
        // production, and a finished process is complete. A missing status counts as not started.
        public static WorkPlanStatusEnum getStatus(ProcStatusEnum status) {
            if (status == null)
                return 未生产;
            return switch (status) {
                case 已派工, 已领料 -> 未生产;
                case 已报工, 已移转 -> 生产中;
                case 已完成 -> 已完工;
            };
        }
    }

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "派工单号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "制程代码", length = 28, nullable = false)
    private String ProcCode_;

    @Column(name = "制程状态", length = 11, nullable = false)
    private ProcStatusEnum Status_;

    @Column(name = "报工签收数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OPNum_;

    @Column(name = "移转数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double TFNum_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    // The company and the stamps come from the session, so callers leave them unset.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
        this.setAppUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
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

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public ProcStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(ProcStatusEnum Status_) {
        this.Status_ = Status_;
    }

    public Double getOPNum_() {
        return OPNum_;
    }

    public void setOPNum_(Double OPNum_) {
        this.OPNum_ = OPNum_;
    }

    public Double getTFNum_() {
        return TFNum_;
    }

    public void setTFNum_(Double TFNum_) {
        this.TFNum_ = TFNum_;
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

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
