/*
 * Maps the head row of a production work report in prodayh: document type and number, date,
 * reporting department, warehouse and receiving department, planned and worked figures, piece
 * amount and the report's state. A generated UID_ sits beside the unique business key CorpNo_ plus
 * TBNo_. A second index on company, date and department serves listings by day and department.
 * Several numeric and flag columns declare defaults through @Describe, while the insert and update
 * hooks take the company and the audit stamps from the session handle.
 */
package com.sytenix.make.entity;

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
 * Head of a production work report (OP). Its lines are in Prodayb, joined by CorpNo_ and TBNo_.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = Prodayh.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "CorpNo__2", columnList = "CorpNo_,TBDate_,DeptCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("生产报工单-单头")
public class Prodayh extends CustomEntity {
    // Referenced by @Table above; other code can name the table through it.
    public static final String TABLE = "prodayh";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    // TB_ holds the document type in at most four characters; TBNo_ below is the number that must
    // be unique within the company.
    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;

    // A datetime, so the time of day is part of the indexed value; a listing for one day needs a
    // range rather than equality on this column.
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    // Required and indexed after CorpNo_ and TBDate_; WHCode_ and TakeDept_ below may stay null.
    @Column(name = "报工部门", length = 28, nullable = false)
    private String DeptCode_;

    @Column(name = "仓别", length = 10)
    private String WHCode_;

    @Column(name = "转至部门", length = 28)
    private String TakeDept_;

    // @Describe here and on the fields below declares a default of 0 or 0.0000 for work type, the
    // auto stock-in flag, plan quantity, worker count, hours, piece amount and print count.
    @Column(name = "报工类型", length = 11)
    @Describe(def = "0")
    private Integer WorkType_;

    @Column(name = "自动完工入库", length = 1)
    @Describe(def = "0")
    private Boolean AutoInStock_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "计划数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double PlanNum_;

    @Column(name = "作业人数", length = 11)
    @Describe(def = "0")
    private Integer WorkNum_;

    @Column(name = "工时", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double WorkTime_;

    // The report's piece amount, four decimals like salary_ in the salary entities; nothing in
    // this class sums it from the lines.
    @Column(name = "计件金额", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double TAmount_;

    @Column(name = "打印次数", length = 11)
    @Describe(def = "0")
    private Integer PrintTimes_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    // Status_ and Final_ are required and declare no default, so a new head must set both before
    // insert.
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer Status_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;

    // AppUser_ and AppDate_ serve as the create stamps that onInsertPost fills.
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
        // Base hook first, then CorpNo_ is overwritten with the handle's company even when a
        // caller set another; each new Datetime() is read separately, so the two times can differ
        // slightly.
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
        this.setAppUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the update pair moves; AppUser_ and AppDate_ keep their insert values.
        super.onUpdatePost(handle);
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    // Plain accessors with no checks follow.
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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public String getTakeDept_() {
        return TakeDept_;
    }

    public void setTakeDept_(String TakeDept_) {
        this.TakeDept_ = TakeDept_;
    }

    public Integer getWorkType_() {
        return WorkType_;
    }

    public void setWorkType_(Integer WorkType_) {
        this.WorkType_ = WorkType_;
    }

    public Boolean getAutoInStock_() {
        return AutoInStock_;
    }

    public void setAutoInStock_(Boolean AutoInStock_) {
        this.AutoInStock_ = AutoInStock_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public Double getPlanNum_() {
        return PlanNum_;
    }

    public void setPlanNum_(Double PlanNum_) {
        this.PlanNum_ = PlanNum_;
    }

    public Integer getWorkNum_() {
        return WorkNum_;
    }

    public void setWorkNum_(Integer WorkNum_) {
        this.WorkNum_ = WorkNum_;
    }

    public Double getWorkTime_() {
        return WorkTime_;
    }

    public void setWorkTime_(Double WorkTime_) {
        this.WorkTime_ = WorkTime_;
    }

    public Double getTAmount_() {
        return TAmount_;
    }

    public void setTAmount_(Double TAmount_) {
        this.TAmount_ = TAmount_;
    }

    public Integer getPrintTimes_() {
        return PrintTimes_;
    }

    public void setPrintTimes_(Integer PrintTimes_) {
        this.PrintTimes_ = PrintTimes_;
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
