/*
 * Maps company calendar entries in t_make_calendar: one department on one date, with its parent
 * department, working hours, cost and production coefficients, and a remark. The ix_corp_dept_date
 * index is not unique, so the schema allows several rows for the same company, department and
 * date. The class has no EntityKey and no insert or update hooks. The company, user and time
 * fields are therefore filled by whatever code creates or updates the row.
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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = "t_make_calendar", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "ix_corp_dept_date", columnList = "corp_no_,dept_code_,date_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("企业行事历表")
public class MakeCalendarEntity extends CustomEntity {

  // Same name as the @Table annotation, for code that refers to the table by name.
  public final static String TABLE = "t_make_calendar";

  // Generated surrogate key, the only unique column.
  @Id
  @GeneratedValue
  @Column(name = "", length = 11, nullable = false)
  private Integer UID_;

  // First column of the lookup index, so queries filtered by company can use it.
  @Column(name = "帐套代码", length = 10, nullable = false)
  private String corp_no_;

  // Stored alongside the department code rather than derived here, so it must be kept in step with
  // the department data by the code that writes rows.
  @Column(name = "上级部门", length = 30, nullable = false)
  private String parent_dept_;

  @Column(name = "当前部门", length = 30, nullable = false)
  private String dept_code_;

  // A datetime column used as the calendar day; it is the last index column, after company and
  // department.
  @Column(name = "日期", nullable = false, columnDefinition = "datetime")
  private Datetime date_;

  @Column(name = "上班时数", length = 11, nullable = false)
  private Double work_times_;

  // Both coefficients are 18,4 decimals declared non-null, with no default in this class, so each
  // must be set before posting.
  @Column(name = "成本系数", precision = 18, scale = 4, nullable = false)
  private Double cost_rate_;

  @Column(name = "备注", length = 30, nullable = false)
  private String remark_;

  @Column(name = "生产系数", precision = 18, scale = 4, nullable = false)
  private Double coefficient_;

  // These four audit fields are non-null but not filled by this class, unlike the box entities
  // that stamp them in their post hooks.
  @Column(name = "更新人员", length = 10, nullable = false)
  private String update_user_;

  @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
  private Datetime update_time_;

  @Column(name = "创建人员", length = 10, nullable = false)
  private String create_user_;

  @Column(name = "创建日期", nullable = false, columnDefinition = "datetime")
  private Datetime create_time_;

  // JPA version field, checked on update to catch writes based on a stale copy.
  @Version
  @Column(name = "行版本号", length = 11, nullable = false)
  private Integer version_;

  public Integer getUID_() {
    return UID_;
  }

  public void setUID_(Integer UID_) {
    this.UID_ = UID_;
  }

  public String getCorp_no_() {
    return corp_no_;
  }

  public void setCorp_no_(String corp_no_) {
    this.corp_no_ = corp_no_;
  }

  public String getParent_dept_() {
    return parent_dept_;
  }

  public void setParent_dept_(String parent_dept_) {
    this.parent_dept_ = parent_dept_;
  }

  public String getDept_code_() {
    return dept_code_;
  }

  public void setDept_code_(String dept_code_) {
    this.dept_code_ = dept_code_;
  }

  public Datetime getDate_() {
    return date_;
  }

  public void setDate_(Datetime date_) {
    this.date_ = date_;
  }

  public Double getWork_times_() {
    return work_times_;
  }

  public void setWork_times_(Double work_times_) {
    this.work_times_ = work_times_;
  }

  public Double getCost_rate_() {
    return cost_rate_;
  }

  public void setCost_rate_(Double cost_rate_) {
    this.cost_rate_ = cost_rate_;
  }

  public String getRemark_() {
    return remark_;
  }

  public void setRemark_(String remark_) {
    this.remark_ = remark_;
  }

  public Double getCoefficient_() {
    return coefficient_;
  }

  public void setCoefficient_(Double coefficient_) {
    this.coefficient_ = coefficient_;
  }

  public String getUpdate_user_() {
    return update_user_;
  }

  public void setUpdate_user_(String update_user_) {
    this.update_user_ = update_user_;
  }

  public Datetime getUpdate_time_() {
    return update_time_;
  }

  public void setUpdate_time_(Datetime update_time_) {
    this.update_time_ = update_time_;
  }

  public String getCreate_user_() {
    return create_user_;
  }

  public void setCreate_user_(String create_user_) {
    this.create_user_ = create_user_;
  }

  public Datetime getCreate_time_() {
    return create_time_;
  }

  public void setCreate_time_(Datetime create_time_) {
    this.create_time_ = create_time_;
  }

  public Integer getVersion_() {
    return version_;
  }

  public void setVersion_(Integer version_) {
    this.version_ = version_;
  }
}
