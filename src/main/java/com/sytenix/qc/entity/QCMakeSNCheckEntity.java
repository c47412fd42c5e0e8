/*
 * Stores one check_value_ per make_sn_ and bid_ in the MySQL table qc_make_sn_check, tied to a
 * wk_no_ and an optional remark. The entity key and the unique index both cover corp_no_, make_sn_
 * and bid_, so the database rejects a second record of the same bid_ for a serial in a corp.
 * Values pass through getters and setters. The insert hook stamps the creator and creation time
 * before the superclass hook runs.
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

@Component
@Entity
@EntityKey(fields = { "corp_no_", "make_sn_", "bid_" }, corpNo = true)
@Table(name = QCMakeSNCheckEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = ("UID_"), unique = true),
		@Index(name = "uk_corp_bid", columnList = ("corp_no_,make_sn_,bid_"), unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("生产序列号检验")
public class QCMakeSNCheckEntity extends CustomEntity {
	public static final String TABLE = "qc_make_sn_check";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	// Required and part of the key, but the insert hook does not fill it, so the caller sets it.
	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "派工单号", length = 30, nullable = false)
	private String wk_no_;

	@Column(name = "生产序列号", length = 30, nullable = false)
	private String make_sn_;

	// Two serials can share the same bid_; uniqueness holds only for the make_sn_ and bid_ pair
	// within a corp.
	@Column(name = "检查id", length = 11, nullable = false)
	private Integer bid_;

	// Stored as text of at most 10 characters, so any numeric reading is kept as a string and has
	// to be parsed by code that compares it.
	@Column(name = "检验值", length = 10, nullable = false)
	private String check_value_;

	@Column(name = "备注", length = 100)
	private String remark_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	@Version
	@Column(name = "版本号", length = 11, nullable = false)
	private Integer version_;

	// Only creation is stamped. With no update-audit columns, later changes leave create_user_ and
	// create_time_ as they were, and only the @Version counter moves.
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

	public Integer getBid_() {
		return bid_;
	}

	public void setBid_(Integer bid_) {
		this.bid_ = bid_;
	}

	public String getCheck_value_() {
		return check_value_;
	}

	public void setCheck_value_(String check_value_) {
		this.check_value_ = check_value_;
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
