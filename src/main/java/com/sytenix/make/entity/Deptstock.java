/*
 * Maps one MySQL row of the deptstock table to one company, period, department and part, which the
 * unique CorpNo__2 index enforces. The row holds that period's opening, increase, decrease,
 * closing and scrap quantities. A second, non-unique index on CorpNo_, YM_ and PartCode_ serves
 * lookups of one part across all departments in a period. The class is a plain field-and-accessor
 * entity with no logic of its own.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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

/**
 * 部门在制库存表
 **/
@Component
@Entity
@Table(name = "deptstock", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "CorpNo__2", columnList = "CorpNo_,YM_,DeptCode_,PartCode_", unique = true) //
        , @Index(name = "CorpNo_", columnList = "CorpNo_,YM_,PartCode_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("部门在制库存表")
public class Deptstock extends CustomEntity {

  // Generated surrogate key; the index column lists name fields such as UID_ directly, so the
  // @Column name here holds a label rather than the physical column name.
  @Id
  @GeneratedValue
  @Column(name = "主键UID", length = 10, nullable = false)
  private Integer UID_;

  @Column(name = "公司别", length = 10, nullable = false)
  private String CorpNo_;

  // Period key held as an Integer; it sits second in both indexes, after the company.
  @Column(name = "统计年月", length = 10, nullable = false)
  private Integer YM_;

  @Column(name = "商品编号", length = 18, nullable = false)
  private String PartCode_;

  // Department is the only column in the unique key that the second index leaves out, so one part
  // in one period can have a row per department.
  @Column(name = "部门代码", length = 28, nullable = false)
  private String DeptCode_;

  // Each quantity is an 18,4 decimal declared non-null, with a framework default of 0.0000 so a
  // new row starts at zero.
  @Column(name = "期初库存", precision = 18, scale = 4, nullable = false)
  @Describe(def = "0.0000")
  private Double Init_;

  @Column(name = "本期增加", precision = 18, scale = 4, nullable = false)
  @Describe(def = "0.0000")
  private Double InNum_;

  @Column(name = "本期减少", precision = 18, scale = 4, nullable = false)
  @Describe(def = "0.0000")
  private Double OutNum_;

  @Column(name = "期末库存", precision = 18, scale = 4, nullable = false)
  @Describe(def = "0.0000")
  private Double Stock_;

  // Name kept as declared; accessors use the same spelling, so renaming it means changing the
  // getter, setter and column together.
  @Column(name = "本期报废", precision = 18, scale = 4, nullable = false)
  @Describe(def = "0.0000")
  private Double SrcapNum_;

  // This class defines no insert or update hook that fills this date, unlike the box entities
  // beside it, yet the column is non-null.
  @Column(name = "变更日期", nullable = false, columnDefinition = "datetime")
  private Datetime UpdateDate_;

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

  public Integer getYM_() {
    return YM_;
  }

  public void setYM_(Integer YM_) {
    this.YM_ = YM_;
  }

  public String getPartCode_() {
    return PartCode_;
  }

  public void setPartCode_(String partCode_) {
    PartCode_ = partCode_;
  }

  public String getDeptCode_() {
    return DeptCode_;
  }

  public void setDeptCode_(String deptCode_) {
    DeptCode_ = deptCode_;
  }

  public Double getInit_() {
    return Init_;
  }

  public void setInit_(Double init_) {
    Init_ = init_;
  }

  public Double getInNum_() {
    return InNum_;
  }

  public void setInNum_(Double inNum_) {
    InNum_ = inNum_;
  }

  public Double getOutNum_() {
    return OutNum_;
  }

  public void setOutNum_(Double outNum_) {
    OutNum_ = outNum_;
  }

  public Double getStock_() {
    return Stock_;
  }

  public void setStock_(Double stock_) {
    Stock_ = stock_;
  }

  public Double getSrcapNum_() {
    return SrcapNum_;
  }

  public void setSrcapNum_(Double srcapNum_) {
    SrcapNum_ = srcapNum_;
  }

  public Datetime getUpdateDate_() {
    return UpdateDate_;
  }

  public void setUpdateDate_(Datetime updateDate_) {
    UpdateDate_ = updateDate_;
  }
}
