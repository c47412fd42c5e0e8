/*
 * Maps one operation log entry for a production serial to the make_sn_logs MySQL table. Each entry
 * records an event, a scanned code and free text against a corp, work order and serial. The
 * ix_corp_sn index is not unique, so many entries can share one serial, unlike the unique pairing
 * in the serial info table. The insert hook stamps the creating user and time from the handle and
 * then defers to the base class.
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
 * The entity key names corp_no_ and make_sn_, the same pair as the serial info table, but the
 * index on them is declared without unique, so those two fields alone may not single out one log
 * row.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "make_sn_" }, corpNo = true)
@Table(name = MakeSerialLogsEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "ix_corp_sn", columnList = "corp_no_,make_sn_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("生产序列操作日志")
public class MakeSerialLogsEntity extends CustomEntity {
    public static final String TABLE = "make_sn_logs";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "派工单号", length = 20, nullable = false)
    private String wk_no_;

    // Serial number the entry belongs to, up to 30 characters, matching the width of make_sn_ in
    // the serial info table.
    @Column(name = "帐套代码", length = 30, nullable = false)
    private String make_sn_;

    @Column(name = "日志事件", length = 100, nullable = false)
    private String event_;

    // Required, up to 100 characters, so a caller logging an event without a scanned code must
    // still supply a non-null value.
    @Column(name = "客户码", length = 100, nullable = false)
    private String qrcode_;

    // Required text of up to 500 characters; longer content does not fit the declared column
    // width.
    @Column(name = "日志内容", length = 500, nullable = false)
    private String content_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Follows the same audit pattern as the serial info table: user and time are written
    // unconditionally from the handle, then the base insert logic runs.
    @Override
    public void onInsertPost(IHandle handle) {
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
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

    public String getEvent_() {
        return event_;
    }

    public void setEvent_(String event_) {
        this.event_ = event_;
    }

    public String getQrcode_() {
        return qrcode_;
    }

    public void setQrcode_(String qrcode_) {
        this.qrcode_ = qrcode_;
    }

    public String getContent_() {
        return content_;
    }

    public void setContent_(String content_) {
        this.content_ = content_;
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

}
