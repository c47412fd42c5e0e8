/*
 * Maps one detail line of an inspection registration to the MySQL table qc_check_registerb, keyed
 * within a company by document number and line sequence. Callers move values in and out through
 * the getters and setters, and the persistence layer calls onInsertPost and onUpdatePost before a
 * row is written. Those hooks stamp the company, the acting user and the current time from the
 * IHandle. They also replace nulls in several non-null columns with empty strings, zero or false,
 * so a row can be written when a caller leaves those columns unset. UID_ is generated by the
 * database, and version_ is the JPA version column.
 */
package com.sytenix.qc.entity;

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
 * EntityKey and the unique index UK_corp_tbNo_it name the same three columns, so a document number
 * may repeat a line sequence it_ only across different companies; corpNo = true ties the key to
 * the current company.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = QCCheckRegisterBEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_tbNo_it", columnList = "corp_no_,tb_no_,it_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("检验登记表-单身")
public class QCCheckRegisterBEntity extends CustomEntity {
    public static final String TABLE = "qc_check_registerb";

    // Surrogate key filled through @GeneratedValue; rows are otherwise identified by the company,
    // document and line triple.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    /**
     * 检验登记表「帐套」
     */
    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;

    // Document number shared by all detail lines of one registration; together with it_ it must be
    // unique per company.
    @Column(name = "单号", length = 20, nullable = false)
    private String tb_no_;

    // Line sequence within the document; it is part of the unique key, so two lines of the same
    // document cannot share it.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "检验项目代码", length = 10, nullable = false)
    private String check_code_;

    @Column(name = "单位", length = 10, nullable = false)
    private String unit_;

    @Column(name = "检验标准", length = 20, nullable = true)
    private String standard_;

    @Column(name = "标准值", length = 100, nullable = false)
    private String standard_value_; // 标准值

    // Declared with no length, unlike the other text columns; both hooks store an empty string
    // here when it is null.
    @Column(name = "检验值", nullable = true)
    private String value_;

    // Declared with precision 18 and scale 4; both hooks put 0.0 here when it is null, because the
    // column is not nullable.
    @Column(name = "平均值", nullable = false, precision = 18, scale = 4)
    private Double avg_value_;

    @Column(name = "实验设备", length = 50, nullable = true)
    private String device_;

    // Declared one character wide and not null; both hooks default this flag and final_ to false
    // when unset.
    @Column(name = "必填否", length = 1, nullable = false)
    private Boolean required_;

    @Column(name = "是否生效", length = 1, nullable = false)
    private Boolean final_;

    @Column(name = "制程代码", length = 10, nullable = true)
    private String proc_code_;

    @Column(name = "工序代码", length = 10, nullable = true)
    private String step_code_;

    // Nullable and filled by neither hook, so an unset pass count is written as null.
    @Column(name = "合格数量", length = 18, nullable = true)
    private Double pass_num_;

    // Nullable, yet the insert hook still puts 0 here when it is null.
    @Column(name = "不合格数量", nullable = true, precision = 18, scale = 4)
    private Double fail_num_;

    @Column(name = "备注", length = 100, nullable = true)
    private String remark_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marked with @Version as the optimistic-lock counter; it has no getter or setter, so only the
    // persistence layer reads or changes it.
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getCheck_code_() {
        return check_code_;
    }

    public void setCheck_code_(String check_code_) {
        this.check_code_ = check_code_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public String getStandard_value_() {
        return standard_value_;
    }

    public void setStandard_value_(String standard_value_) {
        this.standard_value_ = standard_value_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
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

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getValue_() {
        return value_;
    }

    public void setValue_(String value_) {
        this.value_ = value_;
    }

    public Double getAvg_value_() {
        return avg_value_;
    }

    public void setAvg_value_(Double avg_value_) {
        this.avg_value_ = avg_value_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Boolean getRequired_() {
        return required_;
    }

    public void setRequired_(Boolean required_) {
        this.required_ = required_;
    }

    public String getDevice_() {
        return device_;
    }

    public void setDevice_(String device_) {
        this.device_ = device_;
    }

    public String getStandard_() {
        return standard_;
    }

    public void setStandard_(String standard_) {
        this.standard_ = standard_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public Double getPass_num_() {
        return pass_num_;
    }

    public void setPass_num_(Double pass_num_) {
        this.pass_num_ = pass_num_;
    }

    public Double getFail_num_() {
        return fail_num_;
    }

    public void setFail_num_(Double fail_num_) {
        this.fail_num_ = fail_num_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // Runs the base hook first, then overwrites corp_no_ with the handle's company whatever
        // the caller set, so a new line always belongs to the session's company; the create and
        // update stamps get the same user code but two separate Datetime instances.
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());

        // 未填值时设为默认值
        if (this.getCheck_code_() == null) {
            // The columns defaulted in this block are declared nullable = false, so each null is
            // replaced before the row is written; for example, a line inserted with no check code
            // is stored with an empty check_code_.
            this.setCheck_code_("");
        }

        if (this.getUnit_() == null) {
            this.setUnit_("");
        }

        if (this.getStandard_value_() == null) {
            this.setStandard_value_("");
        }

        if (this.getValue_() == null) {
            this.setValue_("");
        }

        if (this.getAvg_value_() == null) {
            this.setAvg_value_(0.0d);
        }

        if (this.getRequired_() == null) {
            this.setRequired_(false);
        }

        if (this.getFinal_() == null) {
            this.setFinal_(false);
        }

        if (this.getFail_num_() == null) {
            // Zero is written as 0d, a Double literal, to match the boxed Double field.
            this.setFail_num_(0d);
        }
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Refreshes only the update stamps, leaving corp_no_ and the creation user and time as
        // loaded. It then repeats the null-to-default pass for the text, average and flag columns,
        // so an edited line still satisfies those non-null columns.
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());

        if (this.getCheck_code_() == null) {
            this.setCheck_code_("");
        }

        if (this.getUnit_() == null) {
            this.setUnit_("");
        }

        if (this.getStandard_value_() == null) {
            this.setStandard_value_("");
        }

        if (this.getValue_() == null) {
            this.setValue_("");
        }

        if (this.getAvg_value_() == null) {
            this.setAvg_value_(0.0d);
        }

        if (this.getRequired_() == null) {
            this.setRequired_(false);
        }

        if (this.getFinal_() == null) {
            this.setFinal_(false);
        }
    }

}
