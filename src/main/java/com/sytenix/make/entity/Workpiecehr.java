/*
 * Maps one row of the MySQL table workpiecehr: an employee code, work hours, a coefficient, a
 * coefficient-times-hours figure, a wage and a confirmation flag. Each row is keyed by a generated
 * UID_ and by the unique triple CorpNo_, TBNo_, It_. The fields are private and are read and
 * written only through their getter and setter pairs, and no method checks or derives any value.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Describe;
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
@Table(name = "workpiecehr", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_TBNo_It", columnList = "CorpNo_,TBNo_,It_", unique = true),
        @Index(name = "CorpNo_HCode", columnList = "CorpNo_,HCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("计件员工表")
public class Workpiecehr extends CustomEntity {

    // UID_ is generated on insert, and the unique index named PRIMARY also covers it, so it is the
    // single-column key.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;
    // CorpNo_ leads both composite indexes, so lookups by document and sequence, or by employee
    // code, are scoped within one CorpNo_.
    @Column(name = "企业帐套", length = 10, nullable = false)
    private String CorpNo_;
    // TBNo_ and It_ together must be unique within a CorpNo_. For example, (C1, T1, 1) may appear
    // once, and a second row with the same triple breaks the CorpNo_TBNo_It index.
    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;
    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;
    // HCode_ is indexed with CorpNo_ but is not unique, so one employee code can appear on many
    // documents and sequence numbers.
    @Column(name = "员工代码", length = 10, nullable = false)
    private String HCode_;
    @Column(name = "工时", precision = 18, scale = 4, nullable = false)
    private Double WorkHour_;
    // @Describe declares 1.0000 as the default, but a freshly constructed instance still holds
    // null here until it is set.
    @Column(name = "系数", precision = 18, scale = 4, nullable = false)
    @Describe(def = "1.0000")
    private Double Coefficient_;
    // The setter stores whatever it is given and does not compute this from Coefficient_ and
    // WorkHour_. A caller changing either input must also set this value, for example 1.5 times 8
    // hours gives 12.
    @Column(name = "系数*工时", precision = 18, scale = 4, nullable = false)
    private Double CoeffHour_;
    // @Describe declares 0.0000 as the default.
    @Column(name = "工资", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Wage_;
    // The column is declared non-null, but the field is a boxed Boolean, so it holds null until it
    // is set.
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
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

    public String getHCode_() {
        return HCode_;
    }

    public void setHCode_(String HCode_) {
        this.HCode_ = HCode_;
    }

    public Double getWorkHour_() {
        return WorkHour_;
    }

    public void setWorkHour_(Double WorkHour_) {
        this.WorkHour_ = WorkHour_;
    }

    public Double getCoefficient_() {
        return Coefficient_;
    }

    public void setCoefficient_(Double Coefficient_) {
        this.Coefficient_ = Coefficient_;
    }

    public Double getCoeffHour_() {
        return CoeffHour_;
    }

    public void setCoeffHour_(Double CoeffHour_) {
        this.CoeffHour_ = CoeffHour_;
    }

    public Double getWage_() {
        return Wage_;
    }

    public void setWage_(Double Wage_) {
        this.Wage_ = Wage_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

}
