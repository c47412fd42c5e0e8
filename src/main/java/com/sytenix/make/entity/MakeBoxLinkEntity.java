/*
 * Maps each serial number packed into an outer box to a t_make_box_link row, keyed per company by
 * box code and serial. The EntityKey fields match the unique uk_cop_box_sn index, so one serial
 * under two box codes makes two separate rows. The insert hook stamps company, creator and
 * creation time from the handle. There is no update hook and no update-user or update-time fields.
 * box_num_ is the only field marked with the framework's @History annotation.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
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
 * corpNo = true marks the company column as part of the key, in line with corp_no_ leading the
 * unique index.
 */
@Component
@Entity
@EntityKey(fields = { //
        "corp_no_" //
        , "box_code_" //
        , "make_sn_" //
}, corpNo = true)
@Table(name = "t_make_box_link", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "uk_cop_box_sn", columnList = "corp_no_,box_code_,make_sn_", unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("外箱码关联表")
public class MakeBoxLinkEntity extends CustomEntity {

    // Same name as the @Table annotation, for code that refers to the table by name.
    public static final String TABLE = "t_make_box_link";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    // Overwritten from the handle on insert, so a value set beforehand does not survive posting.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // 外箱码
    @Column(name = "外箱码", length = 30, nullable = false)
    private String box_code_;

    // 序列号
    @Column(name = "序列号", length = 30, nullable = false)
    private String make_sn_;

    // 包装量
    @History
    @Column(name = "包装量", precision = 18, scale = 6, nullable = false)
    private Double box_num_;

    // 创建人员
    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    // 创建时间
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    //版本号
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // super runs first, then company, creation time and creator are set; later updates leave them
    // unchanged because no update hook exists here.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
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

    public String getBox_code_() {
        return box_code_;
    }

    public void setBox_code_(String box_code_) {
        this.box_code_ = box_code_;
    }

    public String getMake_sn_() {
        return make_sn_;
    }

    public void setMake_sn_(String make_sn_) {
        this.make_sn_ = make_sn_;
    }

    public Double getBox_num_() {
        return box_num_;
    }

    public void setBox_num_(Double box_num_) {
        this.box_num_ = box_num_;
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
