/*
 * Maps one processing-quotation header row (per its description) of the MySQL table procdeputeh
 * onto a plain bean with a getter and setter per column. It holds no logic of its own, so
 * everything stored here is exactly what callers put in the fields. It is keyed by company,
 * document type, document number, date, department and process code.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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

@Component
@Entity
@Table(name = "procdeputeh", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "CorpNo__2", columnList = "CorpNo_,TBDate_,TB_"),
        @Index(name = "IX_CorpNo_ProcCode_", columnList = "CorpNo_,DeptCode_,ProcCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("加工报价-单头")
public class Procdeputeh extends CustomEntity {

    // Generated surrogate key, backed by the unique PRIMARY index and separate from the business
    // key CorpNo_ plus TBNo_.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业代码", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    // Unique only together with CorpNo_, so two companies may reuse the same number but one
    // company may not.
    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;

    // Stored as a datetime column, and it leads the non-unique date index after CorpNo_.
    @Column(name = "报价日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "部门代码", length = 28, nullable = false)
    private String DeptCode_;

    @Column(name = "制程代码", length = 10, nullable = false)
    private String ProcCode_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // Status_ is a free integer and Final_ a separate flag; the class itself links neither value
    // to the other.
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer Status_;

    @Column(name = "生效否", length = 1, nullable = false)
    private Boolean Final_;

    // Unlike an entity that overrides onInsertPost, this class stamps none of these four required
    // audit columns itself, so whoever saves it must fill them.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
