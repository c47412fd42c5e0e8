/*
 * Maps the head row of the transferh table, keyed within a company by TBNo_, with a department and
 * process code next to TransferDept_ and TransferProc_. Getters and setters are plain;
 * onInsertPost fills the company and both pairs of audit stamps from the session handle, and
 * onUpdatePost refreshes only the updater pair. TranTFBEntity uses the same CorpNo_ and TBNo_ as
 * the first two parts of its key, but nothing here loads or checks those lines.
 */
package com.sytenix.make.entity;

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
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Head of a transfer (TF) or rework (RW) document. ProcCode_ holds one process, or for a rework a
 * comma-separated list of processes.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = TranTFHEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("转移返工单-单头")
public class TranTFHEntity extends CustomEntity {
    public static final String TABLE = "transferh";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    // At most 4 characters; no code in this class checks the value against a list.
    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    @Column(name = "单据编号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "单据日期", nullable = false, columnDefinition = "date")
    private FastDate TBDate_;

    @Column(name = "部门代码", length = 28, nullable = false)
    private String DeptCode_;

    // The whole list must fit in 200 characters: with 10-character codes, 18 codes and 17 commas
    // take 197 characters, while a 19th code would need 208.
    @Column(name = "制程代码(xxx,xxx,...)", length = 200, nullable = false)
    private String ProcCode_;

    @Column(name = "转至部门", length = 28)
    private String TransferDept_;

    // Holds a single code of up to 10 characters, unlike ProcCode_, so it has no room for a
    // comma-separated list.
    @Column(name = "转至制程", length = 10)
    private String TransferProc_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    // Status_ and Final_ are separate columns and neither setter keeps them in step, so a caller
    // that changes one decides alone whether the other must change too.
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer Status_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;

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
        // super runs first, then the session values replace whatever the caller put in the company
        // and the four audit fields.
        super.onInsertPost(handle);
        // Any company the caller set is replaced, so the head is stored under the handle's
        // company; its lines in transferb have no such hook and need the same value set by hand.
        this.setCorpNo_(handle.getCorpNo());
        this.setAppUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Leaves CorpNo_, AppUser_ and AppDate_ untouched, so the creator and creation time stay
        // as first written.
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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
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

    public String getTransferDept_() {
        return TransferDept_;
    }

    public void setTransferDept_(String TransferDept_) {
        this.TransferDept_ = TransferDept_;
    }

    public String getTransferProc_() {
        return TransferProc_;
    }

    public void setTransferProc_(String TransferProc_) {
        this.TransferProc_ = TransferProc_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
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
