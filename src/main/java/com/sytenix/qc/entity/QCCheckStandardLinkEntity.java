/*
 * Maps one check item of an inspection standard to the MySQL table qc_check_standard_link. Each
 * row holds the standard value and the upper and lower float limits as text, plus a judgement type
 * and optional process and step codes. Rows are keyed per company by standard number and check
 * code. The no_ column has the same label and width as the standard number in qc_check_standard,
 * but neither hook fills it here, so the caller must supply it before insert. onInsertPost stamps
 * the company, user and time, and onUpdatePost refreshes only the update stamps.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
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

import org.springframework.stereotype.Component;

/**
 * The entity key is corp_no_, no_ and check_code_, so one standard number lists each check code
 * once per company; the index on part, category and check code is not marked unique, so that
 * combination may repeat.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "no_", "check_code_" }, corpNo = true)
@Table(name = QCCheckStandardLinkEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_part_category_check", columnList = "corp_no_,part_code_,category_code_,check_code_")
})
@SqlServer(type = SqlServerType.Mysql)
@LastModified(name = "张三", date = "2023-11-02")
public class QCCheckStandardLinkEntity extends CustomEntity {
    public static final String TABLE = "qc_check_standard_link";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "标准编号", length = 20, nullable = false)
    private String no_;

    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;

    // part_code_ and category_code_ are not in the entity key, but they lead the non-unique index
    // that ends in check_code_.
    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "品管类别", length = 10, nullable = false)
    private String category_code_;

    @Column(name = "检验代码", length = 10, nullable = false)
    private String check_code_;

    @Column(name = "设备代码", length = 10, nullable = false)
    private String device_type_;

    // The standard value and both float limits are stored as non-null strings of up to 100
    // characters, and no hook fills them, so each must be set before insert; device_type_ likewise
    // has no default.
    @Column(name = "标准值", length = 100, nullable = false)
    private String standard_value_;

    @Column(name = "浮动上限", length = 100, nullable = false)
    private String float_up_;

    @Column(name = "浮动下限", length = 100, nullable = false)
    private String float_down_;

    // Nullable, so a link may carry no judgement type.
    @Column(name = "判定方式", length = 11, nullable = true)
    private QCCheckCodeEntity.JudgeTypeEnum judge_type_;

    @Column(name = "制程代码", length = 10, nullable = true)
    private String proc_code_;

    @Column(name = "工序代码", length = 10, nullable = true)
    private String step_code_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marked with @Version as the optimistic-lock counter; it has no accessors, so only the
    // persistence layer changes it.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getNo_() {
        return no_;
    }

    public void setNo_(String no_) {
        this.no_ = no_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getCategory_code_() {
        return category_code_;
    }

    public void setCategory_code_(String category_code_) {
        this.category_code_ = category_code_;
    }

    public String getCheck_code_() {
        return check_code_;
    }

    public void setCheck_code_(String check_code_) {
        this.check_code_ = check_code_;
    }

    public String getDevice_type_() {
        return device_type_;
    }

    public void setDevice_type_(String device_type_) {
        this.device_type_ = device_type_;
    }

    public String getStandard_value_() {
        return standard_value_;
    }

    public void setStandard_value_(String standard_value_) {
        this.standard_value_ = standard_value_;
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

    public String getFloat_up_() {
        return float_up_;
    }

    public void setFloat_up_(String float_up_) {
        this.float_up_ = float_up_;
    }

    public String getFloat_down_() {
        return float_down_;
    }

    public void setFloat_down_(String float_down_) {
        this.float_down_ = float_down_;
    }

    public QCCheckCodeEntity.JudgeTypeEnum getJudge_type_() {
        return judge_type_;
    }

    public void setJudge_type_(QCCheckCodeEntity.JudgeTypeEnum judge_type_) {
        this.judge_type_ = judge_type_;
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

    @Override
    public void onInsertPost(IHandle handle) {
        // Runs the base hook first, then takes corp_no_ from the handle, overriding any caller
        // value; the create and update stamps use the same user code and two separate Datetime
        // instances.
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the update user and time change, so no_, corp_no_ and the creation stamps stay as
        // loaded.
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }
}
