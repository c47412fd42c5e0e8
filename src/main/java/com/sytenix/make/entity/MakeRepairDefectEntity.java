/*
 * Maps a per-account list of repair defect codes with their names, plus creator, creation time and
 * a version counter. Rows are keyed by account and defect code, and the uk_corp_defect unique
 * index enforces that same pair in the table. Apart from getters and setters, the code only
 * overrides onInsertPost, which fills the creator and creation time from the IHandle and then
 * calls the base hook.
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
 * The key fields and the uk_corp_defect index match, so the same defect_code_ can exist in many
 * accounts but only once per account. A duplicate pair fails at the index. Both lists name Java
 * fields, so a rename must be applied here as well.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "defect_code_" }, corpNo = true)
@Table(name = MakeRepairDefectEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_defect", columnList = "corp_no_,defect_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "生产维修不良现象表")
public class MakeRepairDefectEntity extends CustomEntity {
    public static final String TABLE = "t_make_repair_defect";
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // defect_code_ is limited to 30 characters and, with corp_no_, identifies the row.
    @Column(name = "现象代码", length = 30, nullable = false)
    private String defect_code_;

    @Column(name = "现象名称", length = 30, nullable = false)
    private String defect_name_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // version_ is annotated with JPA @Version, which marks it as the optimistic-lock counter
    // rather than a business value.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // The two stamp fields are written before super.onInsertPost, so the base hook receives them
    // already set. Any creator or time supplied by the caller is replaced. corp_no_ is left as the
    // caller or base class sets it.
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

    public String getDefect_code_() {
        return defect_code_;
    }

    public void setDefect_code_(String defect_code_) {
        this.defect_code_ = defect_code_;
    }

    public String getDefect_name_() {
        return defect_name_;
    }

    public void setDefect_name_(String defect_name_) {
        this.defect_name_ = defect_name_;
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
