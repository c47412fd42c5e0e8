/*
 * Maps one row of the qc_bad_reason table: a bad-reason code of an account with its name, an
 * optional check-category link, an optional reason-type link and an enabled flag. Rows are
 * identified per account by corp_no_ plus code_, and a unique index backs that pair. The insert
 * and update hooks fill corp_no_ and the audit stamps from the session handle, so a caller
 * supplies only the business fields. version_ carries the optimistic-lock counter.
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
 * Bad-reason codes of an account. code_ is a six-digit number handed out by SvrQCBadReasonAppend.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = QCBadReasonEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_code", columnList = "corp_no_,code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("不良原因")
public class QCBadReasonEntity extends CustomEntity {
	// The @Table annotation reads this constant, so the mapped name and the name other code uses
	// stay the same.
	public static final String TABLE = "qc_bad_reason";

	// UID_ is the generated surrogate key behind the PRIMARY index; business lookups use corp_no_
	// plus code_ instead.
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "原因代码", length = 10, nullable = false)
	private String code_;

	@Column(name = "不良原因", length = 40, nullable = false)
	private String name_;

	// category_code_ and type_code_ are the only nullable business fields, so a reason can exist
	// without a category or a type.
	@Column(name = "检测方案代码", length = 10)
	private String category_code_;

	@Column(name = "不良原因类别代码", length = 10)
	private String type_code_;

	// enable_ is declared not null and neither hook fills it, so it must be set before the row is
	// inserted.
	@Column(name = "启用否", length = 1, nullable = false)
	private Boolean enable_;

	// @Version marks this as the optimistic-lock counter, so an update that carries a stale value
	// is rejected rather than overwriting a newer change.
	@Version
	@Column(name = "当前版本", length = 11, nullable = false)
	private Integer version_;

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
		// The base hook runs first, so the values set below overwrite anything the caller or the
		// base class left in these fields.
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_user_(handle.getUserCode());
		// Each stamp takes its own new Datetime, so on insert create_time_ and update_time_ can
		// differ by a few milliseconds.
		this.setCreate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Only the update stamps are refreshed; create_user_ and create_time_ keep the values
		// written at insert.
		super.onUpdatePost(handle);
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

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

	public String getCode_() {
		return code_;
	}

	public void setCode_(String code_) {
		this.code_ = code_;
	}

	public String getName_() {
		return name_;
	}

	public void setName_(String name_) {
		this.name_ = name_;
	}

	public String getCategory_code_() {
		return category_code_;
	}

	public void setCategory_code_(String category_code_) {
		this.category_code_ = category_code_;
	}

	public String getType_code_() {
		return type_code_;
	}

	public void setType_code_(String type_code_) {
		this.type_code_ = type_code_;
	}

	public Boolean getEnable_() {
		return enable_;
	}

	public void setEnable_(Boolean enable_) {
		this.enable_ = enable_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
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
