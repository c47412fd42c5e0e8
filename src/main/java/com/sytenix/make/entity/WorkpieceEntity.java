/*
 * Maps one row of the workpiece table: the staff code HCode_, the quantity Num_, the step
 * StepCode_, the order line (TBNo_, It_) and the work date, with the wage fields beside them. The
 * entity key is the company plus the generated UID_, so rows are told apart only by that id and
 * any number of records may exist for the same order line, employee and step. Insert and update
 * hooks fill the company and audit stamps from the session handle; every other field, Amount_
 * included, is written by the caller.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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
 * One piecework record: the quantity a staff member did on a step of an order line. Amount_ is
 * stored as written by the caller (Num_ x StepWage_ x FinishPartRate_ x StepTimes_).
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "UID_" }, corpNo = true)
@Table(name = "workpiece", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,It_"),
        @Index(name = "CorpNo__2", columnList = "CorpNo_,WKNo_,StepCode_,HCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("计件记录")
public class WorkpieceEntity extends CustomEntity {
    // Part of the entity key, so before the first save, while this is still null, the key is
    // incomplete.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    // The non-unique CorpNo_ index on CorpNo_, TBNo_ and It_ lets many records share one order
    // line and serves queries for all records of that line.
    @Column(name = "订单单号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "订单单序", length = 11, nullable = false)
    private Integer It_;

    // Optional, yet it leads the second non-unique index together with StepCode_ and HCode_, which
    // fits lookups of one employee's records for a step of a work plan.
    @Column(name = "派工单号", length = 20)
    private String WKNo_;

    @Column(name = "制程代码", length = 10)
    private String ProcCode_;

    @Column(name = "工序代码", length = 10, nullable = false)
    private String StepCode_;

    @Column(name = "员工代码", length = 10, nullable = false)
    private String HCode_;

    @Column(name = "计件日期", nullable = false, columnDefinition = "date")
    private FastDate WorkDate_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    // Non-nullable and given no @Describe default, unlike the fields below, so the caller supplies
    // it.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double Num_;

    @Column(name = "报废数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double SrcapNum_;

    @Column(name = "包装量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Rate1_;

    // With the @Describe defaults of 1 for StepTimes_ and 1.0000 for FinishPartRate_, the product
    // in the class comment reduces to Num_ x StepWage_, e.g. 100 x 0.05 = 5.0000.
    @Column(name = "工序次数", length = 11)
    @Describe(def = "1")
    private Integer StepTimes_;

    @Column(name = "成品系数", precision = 18, scale = 4)
    @Describe(def = "1.0000")
    private Double FinishPartRate_;

    // Six decimals, two more than Amount_: 3 pieces at 0.012345 give 0.037035, which has more
    // places than Amount_'s scale of 4 holds.
    @Column(name = "工序单价", precision = 18, scale = 6)
    @Describe(def = "0.000000")
    private Double StepWage_;

    @Column(name = "金额", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Amount_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // Status_ and Final_ are independent columns; neither setter changes the other.
    @Column(name = "状态", length = 11, nullable = false)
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
        super.onInsertPost(handle);
        // Replaces any company set by the caller with the handle's, and stamps creator and updater
        // with the same user code.
        this.setCorpNo_(handle.getCorpNo());
        this.setAppUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only UpdateUser_ and UpdateDate_ change; CorpNo_, AppUser_ and AppDate_ keep their
        // inserted values.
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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getWKNo_() {
        return WKNo_;
    }

    public void setWKNo_(String WKNo_) {
        this.WKNo_ = WKNo_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public String getStepCode_() {
        return StepCode_;
    }

    public void setStepCode_(String StepCode_) {
        this.StepCode_ = StepCode_;
    }

    public String getHCode_() {
        return HCode_;
    }

    public void setHCode_(String HCode_) {
        this.HCode_ = HCode_;
    }

    public FastDate getWorkDate_() {
        return WorkDate_;
    }

    public void setWorkDate_(FastDate WorkDate_) {
        this.WorkDate_ = WorkDate_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getSrcapNum_() {
        return SrcapNum_;
    }

    public void setSrcapNum_(Double SrcapNum_) {
        this.SrcapNum_ = SrcapNum_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Integer getStepTimes_() {
        return StepTimes_;
    }

    // Boxed Integer that starts as null on a new object; using it in int arithmetic before it is
    // set throws NullPointerException.
    public void setStepTimes_(Integer StepTimes_) {
        this.StepTimes_ = StepTimes_;
    }

    public Double getFinishPartRate_() {
        return FinishPartRate_;
    }

    public void setFinishPartRate_(Double FinishPartRate_) {
        this.FinishPartRate_ = FinishPartRate_;
    }

    public Double getStepWage_() {
        return StepWage_;
    }

    public void setStepWage_(Double StepWage_) {
        this.StepWage_ = StepWage_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    // Plain setter: it does not recompute from Num_, StepWage_ or the rates, and changing those
    // later leaves the stored amount as it was.
    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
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
