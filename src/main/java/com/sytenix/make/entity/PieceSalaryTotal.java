/*
 * Maps one row of t_piece_salary_total: one staff member's salary for one month within an account.
 * It is keyed by a generated UID_ and unique on account, ym_ and staff_code_. As in the detail
 * entity, the hooks fill the account and the audit stamps from the session handle on insert and
 * refresh only the update stamps on update.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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
 * Piece salary of one staff member in one month (ym_ as yyyyMM).
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "staff_code_" }, corpNo = true)
@Table(name = PieceSalaryTotal.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_ym_staff", columnList = "corp_no_,ym_,staff_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("计件薪资汇总")
public class PieceSalaryTotal extends CustomEntity {
    // Referenced by @Table above; other code can name the table through it.
    public static final String TABLE = "t_piece_salary_total";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // yyyyMM kept as an integer (year * 100 + month), so numeric order is month order across years
    // as well.
    @Column(name = "年月", length = 11, nullable = false)
    private Integer ym_;

    // Together with corp_no_ and ym_ it makes up uk_corp_ym_staff, so a month holds at most one
    // row per staff member, and adding to a month means updating that row rather than inserting
    // another.
    @Column(name = "员工代码", length = 10, nullable = false)
    private String staff_code_;

    // Required, with four decimals like salary_ in the detail rows.
    @Column(name = "薪资", precision = 18, scale = 4, nullable = false)
    private Double salary_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // The account and the stamps come from the session, so callers leave them unset.
    @Override
    public void onInsertPost(IHandle handle) {
        // Overwrites any caller-set corp_no_ with the handle's account; the create and update
        // stamps get the same user.
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Create stamps keep their insert values.
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Plain accessors with no checks follow.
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

    public Integer getYm_() {
        return ym_;
    }

    public void setYm_(Integer ym_) {
        this.ym_ = ym_;
    }

    public String getStaff_code_() {
        return staff_code_;
    }

    public void setStaff_code_(String staff_code_) {
        this.staff_code_ = staff_code_;
    }

    public Double getSalary_() {
        return salary_;
    }

    public void setSalary_(Double salary_) {
        this.salary_ = salary_;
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
}
