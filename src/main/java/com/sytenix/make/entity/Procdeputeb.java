/*
 * Maps one line of the procdeputeb table, described as 加工报价-单身: for one part it holds quantity
 * bounds, a tax-inclusive and a piece price, and capacity and quality coefficients. Lines are
 * unique on company, document number and line number, with a second, non-unique index on company
 * and part for finding a part's lines. It declares no persistence hooks, so nothing in this class
 * fills CorpNo_; callers set every required field themselves.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.EntityKey;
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
 * The table name is a literal here rather than a TABLE constant as in the other entities.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "procdeputeb", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,It_", unique = true),
        @Index(name = "CorpNo__2", columnList = "CorpNo_,PartCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("加工报价-单身")
public class Procdeputeb extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业代码", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;

    // Indexed with CorpNo_ as CorpNo__2, which is not unique, so one part can have several quote
    // lines.
    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    // MinNum_ and MaxNum_ bound one quantity range and FlowStart_ and FlowEnd_ another; all four
    // may be null, and nothing in this class checks that a start lies below its end.
    @Column(name = "最小数量", precision = 18, scale = 4)
    private Double MinNum_;

    @Column(name = "最大数量", precision = 18, scale = 4)
    private Double MaxNum_;

    // TaxUP_ is optional while OriUP_ is required; both keep six decimals.
    @Column(name = "含税单价", precision = 18, scale = 6)
    private Double TaxUP_;

    @Column(name = "计件单价", precision = 18, scale = 6, nullable = false)
    private Double OriUP_;

    @Column(name = "产能系数", precision = 18, scale = 4)
    private Double FlowCapacity_;

    @Column(name = "区间起始数量", precision = 18, scale = 4)
    private Double FlowStart_;

    @Column(name = "区间截止数量", precision = 18, scale = 4)
    private Double FlowEnd_;

    // The three quality coefficients, by their labels, apply to passed, concession-accepted and
    // rejected work; PieceSalaryDetail stores the same three as qualitya_, qualityb_ and
    // qualityc_.
    @Column(name = "合格系数", precision = 18, scale = 4)
    private Double QualityA_;

    @Column(name = "让步接受系数", precision = 18, scale = 4)
    private Double QualityB_;

    @Column(name = "不合格系数", precision = 18, scale = 4)
    private Double QualityC_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // A required one-character flag with no declared default, so a new line needs an explicit
    // value.
    @Column(name = "生效否", length = 1, nullable = false)
    private Boolean Final_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Double getMinNum_() {
        return MinNum_;
    }

    public void setMinNum_(Double MinNum_) {
        this.MinNum_ = MinNum_;
    }

    public Double getMaxNum_() {
        return MaxNum_;
    }

    public void setMaxNum_(Double MaxNum_) {
        this.MaxNum_ = MaxNum_;
    }

    public Double getTaxUP_() {
        return TaxUP_;
    }

    public void setTaxUP_(Double TaxUP_) {
        this.TaxUP_ = TaxUP_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getFlowCapacity_() {
        return FlowCapacity_;
    }

    public void setFlowCapacity_(Double FlowCapacity_) {
        this.FlowCapacity_ = FlowCapacity_;
    }

    public Double getFlowStart_() {
        return FlowStart_;
    }

    public void setFlowStart_(Double FlowStart_) {
        this.FlowStart_ = FlowStart_;
    }

    public Double getFlowEnd_() {
        return FlowEnd_;
    }

    public void setFlowEnd_(Double FlowEnd_) {
        this.FlowEnd_ = FlowEnd_;
    }

    public Double getQualityA_() {
        return QualityA_;
    }

    public void setQualityA_(Double QualityA_) {
        this.QualityA_ = QualityA_;
    }

    public Double getQualityB_() {
        return QualityB_;
    }

    public void setQualityB_(Double QualityB_) {
        this.QualityB_ = QualityB_;
    }

    public Double getQualityC_() {
        return QualityC_;
    }

    public void setQualityC_(Double QualityC_) {
        this.QualityC_ = QualityC_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
