/*
 * Maps one row of t_piece_salary_detail: a staff member's share of pay for one work report line,
 * with the quantity, the piece price and the coefficients stored beside the resulting salary_. A
 * generated UID_ is the row identity, and a unique key on account, report number, line and staff
 * code lets one person appear only once per report line. The two persistence hooks fill the
 * account and the audit stamps from the session handle, so a row can be saved with only its
 * business fields set.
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
 * One salary share of one staff member for one line of a production work report. The key is the
 * report number, its line and the staff code, within the account.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_", "staff_code_" }, corpNo = true)
@Table(name = PieceSalaryDetail.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb_it_staff", columnList = "corp_no_,tb_no_,it_,staff_code_", unique = true),
        @Index(name = "idx_corp_date", columnList = "corp_no_,date_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("计件薪资明细")
public class PieceSalaryDetail extends CustomEntity {
    // Referenced by @Table above; other code can name the table through it.
    public static final String TABLE = "t_piece_salary_detail";

    // Filled by the generator on insert; leave it null on a new entity.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // Stored as a date without time, unlike the datetime stamps below; idx_corp_date indexes it
    // after corp_no_ for lookups by day or date range within an account.
    @Column(name = "计算日期", nullable = false, columnDefinition = "date")
    private FastDate date_;

    // tb_no_ and it_ point at one line of a work report; with staff_code_ and corp_no_ they make
    // up uk_corp_tb_it_staff, so saving a second row with the same four values fails on that
    // index.
    @Column(name = "报工单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "报工单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "员工代码", length = 10, nullable = false)
    private String staff_code_;

    @Column(name = "部门代码", length = 28)
    private String dept_code_;

    // Required, while dept_code_ above may be null.
    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    // Quantity keeps four decimals and unit price six, the same scale as the piece price OriUP_ in
    // Procdeputeb.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double num_;

    @Column(name = "单价", precision = 18, scale = 6)
    private Double ori_up_;

    // This coefficient, the three quality ones and flow_capacity_ are all nullable and carry the
    // same labels as QualityA_, QualityB_, QualityC_ and FlowCapacity_ in Procdeputeb.
    @Column(name = "职位系数", precision = 18, scale = 4)
    private Double post_coefficient_;

    @Column(name = "合格系数", precision = 18, scale = 4)
    private Double qualitya_;

    @Column(name = "让步系数", precision = 18, scale = 4)
    private Double qualityb_;

    @Column(name = "不合格系数", precision = 18, scale = 4)
    private Double qualityc_;

    @Column(name = "产能系数", precision = 18, scale = 4)
    private Double flow_capacity_;

    // The only required number in the row; nothing in this class computes it from the fields
    // above, so the caller supplies it.
    @Column(name = "薪资", precision = 18, scale = 4, nullable = false)
    private Double salary_;

    @Column(name = "备注", length = 100)
    private String remark_;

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
        // Runs the base hook first, then overwrites corp_no_ with the handle's account even if a
        // caller set another one. Create and update stamps start with the same user, but each new
        // Datetime() is read separately, so the two times can differ slightly.
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Leaves the create stamps untouched; only the update user and time move.
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // The accessors below read and write fields with no checks; nullability is enforced only by
    // the table columns.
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

    public FastDate getDate_() {
        return date_;
    }

    public void setDate_(FastDate date_) {
        this.date_ = date_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getStaff_code_() {
        return staff_code_;
    }

    public void setStaff_code_(String staff_code_) {
        this.staff_code_ = staff_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public void setOri_up_(Double ori_up_) {
        this.ori_up_ = ori_up_;
    }

    public Double getPost_coefficient_() {
        return post_coefficient_;
    }

    public void setPost_coefficient_(Double post_coefficient_) {
        this.post_coefficient_ = post_coefficient_;
    }

    public Double getQualitya_() {
        return qualitya_;
    }

    public void setQualitya_(Double qualitya_) {
        this.qualitya_ = qualitya_;
    }

    public Double getQualityb_() {
        return qualityb_;
    }

    public void setQualityb_(Double qualityb_) {
        this.qualityb_ = qualityb_;
    }

    public Double getQualityc_() {
        return qualityc_;
    }

    public void setQualityc_(Double qualityc_) {
        this.qualityc_ = qualityc_;
    }

    public Double getFlow_capacity_() {
        return flow_capacity_;
    }

    public void setFlow_capacity_(Double flow_capacity_) {
        this.flow_capacity_ = flow_capacity_;
    }

    public Double getSalary_() {
        return salary_;
    }

    public void setSalary_(Double salary_) {
        this.salary_ = salary_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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
