/*
 * Maps one line of a repair document's process list, with a sequence number, product, process,
 * operator, quantity, unit price, amount and responsible person, onto table t_process_details. The
 * insert and update hooks stamp company and audit columns from the session handle. They also
 * replace nulls in required fields with empty strings, zero or false. A version column gives the
 * row optimistic locking, so concurrent saves of one line conflict instead of silently overwriting
 * each other.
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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The business key is company, repair number and sequence, matching the unique UK_corp_reNo_it
 * index. corpNo = true marks corp_no_ as the company part of that key, which onInsertPost fills
 * from the handle.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "re_no_", "it_"}, corpNo = true)
@Table(name = ProcessDetailsEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_reNo_it", columnList = "corp_no_,re_no_,it_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("返修工序明细")
public class ProcessDetailsEntity extends CustomEntity {
    // Public so other code can name the table through this constant; the @Table annotation reads
    // it too.
    public static final String TABLE = "t_process_details";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "返修单号", length = 20, nullable = false)
    private String re_no_;

    // Line sequence within one repair number. Reusing a value for the same company and number
    // violates the unique index.
    @Column(name = "序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "产品名称", length = 30, nullable = false)
    private String part_name_;

    @Column(name = "工序代码", length = 10, nullable = false)
    private String work_code_;

    @Column(name = "工序名称", length = 30, nullable = false)
    private String work_name_;

    @Column(name = "操作员", length = 20, nullable = false)
    private String operator_;

    // The hooks never derive amount_ from num_ and ori_up_. With num_ 2 and ori_up_ 3.5, amount_
    // stays whatever the caller set, or 0.0 if it was null.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    private Double ori_up_;

    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    private Double amount_;

    @Column(name = "责任人", length = 20)
    private String assignee_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "是否生效", length = 1, nullable = false)
    private Boolean final_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Incremented by the persistence layer on each update. A save carrying a stale value is
    // rejected rather than applied.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getRe_no_() {
        return re_no_;
    }

    public void setRe_no_(String re_no_) {
        this.re_no_ = re_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getPart_name_() {
        return part_name_;
    }

    public void setPart_name_(String part_name_) {
        this.part_name_ = part_name_;
    }

    public String getWork_code_() {
        return work_code_;
    }

    public void setWork_code_(String work_code_) {
        this.work_code_ = work_code_;
    }

    public String getWork_name_() {
        return work_name_;
    }

    public void setWork_name_(String work_name_) {
        this.work_name_ = work_name_;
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

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

    public String getOperator_() {
        return operator_;
    }

    public void setOperator_(String operator_) {
        this.operator_ = operator_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getAssignee_() {
        return assignee_;
    }

    public void setAssignee_(String assignee_) {
        this.assignee_ = assignee_;
    }

    // Runs the inherited hook first, then overwrites company and both audit pairs. Any company or
    // creator a caller set beforehand is replaced by the handle's values.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        // Only the eight required business columns get defaults. assignee_ and remark_ are
        // nullable and left as they are.
        if (this.getPart_name_() == null){
            this.setPart_name_("");
        }
        if (this.getWork_code_() == null){
            this.setWork_code_("");
        }
        if (this.getWork_name_() == null){
            this.setWork_name_("");
        }
        if (this.getNum_() == null){
            this.setNum_(0.0);
        }
        if (this.getOri_up_() == null){
            this.setOri_up_(0.0);
        }
        if (this.getAmount_() == null){
            this.setAmount_(0.0);
        }
        if (this.getOperator_() == null){
            this.setOperator_("");
        }
        if (this.getFinal_() == null){
            this.setFinal_(false);
        }
    }

    // Refreshes only the update audit pair, leaving corp_no_, create_user_ and create_time_ as
    // loaded. It repeats the insert hook's null defaults, so a field cleared to null is stored as
    // "" or 0.0 or false.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        if (this.getPart_name_() == null){
            this.setPart_name_("");
        }
        if (this.getWork_code_() == null){
            this.setWork_code_("");
        }
        if (this.getWork_name_() == null){
            this.setWork_name_("");
        }
        if (this.getNum_() == null){
            this.setNum_(0.0);
        }
        if (this.getOri_up_() == null){
            this.setOri_up_(0.0);
        }
        if (this.getAmount_() == null){
            this.setAmount_(0.0);
        }
        if (this.getOperator_() == null){
            this.setOperator_("");
        }
        // A null final_ becomes false, so a line counts as not effective unless a caller sets it
        // true.
        if (this.getFinal_() == null){
            this.setFinal_(false);
        }
    }
}
