/*
 * Maps a per-account list of repair solution codes with their names, plus creator, creation time
 * and a version counter. The entity key and a unique index both use account plus solution code.
 * Aside from getters and setters, onInsertPost is the only logic: it stamps the creator and
 * creation time from the IHandle, then calls the base implementation.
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
 * The corp_no_/slove_code_ pair appears both as the entity key and as the uk_corp_slove unique
 * index, so a solution code repeats only across accounts. A duplicate within one account is
 * refused by the index.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "slove_code_" }, corpNo = true)
@Table(name = MakeRepairSloveEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_slove", columnList = "corp_no_,slove_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "生产维修解决方案表")
public class MakeRepairSloveEntity extends CustomEntity {
    public static final String TABLE = "t_make_repair_slove";
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // slove_code_ is spelled this way in the field, the index list and the accessors. Since the
    // annotations reference field names, all of them must change together.
    @Column(name = "方案代码", length = 30, nullable = false)
    private String slove_code_;

    @Column(name = "方案名称", length = 30, nullable = false)
    private String slove_name_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // version_ bears JPA @Version, marking it as the optimistic-lock counter managed on save
    // rather than by callers.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // The creator and creation time are filled before super.onInsertPost runs, so the base hook
    // observes them. Values set by the caller for those two fields are overwritten, and corp_no_
    // is not touched here.
    @Override
    public void onInsertPost(IHandle handle) {
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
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

    public String getSlove_code_() {
        return slove_code_;
    }

    public void setSlove_code_(String slove_code_) {
        this.slove_code_ = slove_code_;
    }

    public String getSlove_name_() {
        return slove_name_;
    }

    public void setSlove_name_(String slove_name_) {
        this.slove_name_ = slove_name_;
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
