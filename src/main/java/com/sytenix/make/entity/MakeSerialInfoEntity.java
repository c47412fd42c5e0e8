/*
 * Maps one production serial record to the make_sn_info MySQL table so the entity framework can
 * read and write it through CustomEntity. Apart from plain getters and setters, the only behaviour
 * is the insert hook. That hook fills the creator and creation time from the session handle before
 * the base class finishes the insert, so callers need not set those two required columns
 * themselves.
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
 * One row per production serial number in a corp. (corp_no_, make_sn_) is unique, so each serial
 * belongs to one work order; uk_corp_wk indexes the serials of a work order.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "make_sn_" }, corpNo = true)
@Table(name = MakeSerialInfoEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_sn", columnList = "corp_no_,make_sn_", unique = true),
        @Index(name = "uk_corp_wk", columnList = "corp_no_,wk_no_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("生产序列号信息表")
public class MakeSerialInfoEntity extends CustomEntity {
    // Table name used by the @Table annotation; code that builds queries against this entity
    // should reference the constant so it stays in step with the mapping.
    public static final String TABLE = "make_sn_info";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "派工单号", length = 30, nullable = false)
    private String wk_no_;

    // Unique within a corp through uk_corp_sn, so a second insert of the same serial for one corp
    // fails even when it names a different work order.
    @Column(name = "生产序列号", length = 30, nullable = false)
    private String make_sn_;

    // Order of this serial within production; nothing shown assigns it, so whoever creates the row
    // must supply it because the column is declared not null.
    @Column(name = "生产次序", length = 10, nullable = false)
    private Integer it_;

    // Code of the process step the serial comes from, at most 10 characters, and also required on
    // insert.
    @Column(name = "来源工序", length = 10, nullable = false)
    private String step_code_;

    // The column allows 18 digits with 4 after the point, so decimals beyond the fourth that the
    // Double can hold are not guaranteed to survive a save and reload.
    @Column(name = "预估数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(name = "序列备注", length = 100)
    private String remark_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // JPA treats a @Version field as the optimistic-lock counter; setting it by hand can make an
    // update compare against the wrong value.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Runs when this entity is inserted with the caller's handle; it overwrites any create user or
    // time the caller set, so those columns reflect the inserting session.
    @Override
    public void onInsertPost(IHandle handle) {
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        // Called last so the base insert logic sees both audit fields already filled in.
        super.onInsertPost(handle);
    }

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

    public String getWk_no_() {
        return wk_no_;
    }

    public void setWk_no_(String wk_no_) {
        this.wk_no_ = wk_no_;
    }

    public String getMake_sn_() {
        return make_sn_;
    }

    public void setMake_sn_(String make_sn_) {
        this.make_sn_ = make_sn_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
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

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
