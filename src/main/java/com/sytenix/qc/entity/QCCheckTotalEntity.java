/*
 * Keeps one row per corp_no_, ym_ and part_code_ in the MySQL table qc_check_total, holding good,
 * defect and reject quantities. Values move in and out through plain getters and setters. The two
 * hook overrides fill the audit fields from the caller's IHandle. The insert hook also sets
 * corp_no_ from the handle and writes both the creation and update stamps. The update hook
 * refreshes only the update stamps.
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

import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "part_code_" }, corpNo = true)
@Table(name = QCCheckTotalEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = ("UID_"), unique = true),
		@Index(name = "UK_corpNo_ym_partCode", columnList = ("corp_no_,ym_,part_code_"), unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
public class QCCheckTotalEntity extends CustomEntity {
	public static final String TABLE = "qc_check_total";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "帐套", length = 10, nullable = false)
	private String corp_no_;

	// Declared as an Integer of length 6, so the value is stored as a number, not text, and any
	// leading zeros are not kept.
	@Column(name = "年月", length = 6, nullable = false)
	private Integer ym_;

	@Column(name = "料号", length = 18, nullable = false)
	private String part_code_;

	// The three quantity columns declare precision 18 and scale 4, but the Java type is Double, so
	// the four-decimal limit is applied by the column, not here.
	@Column(name = "良品数量", precision = 18, scale = 4, nullable = false)
	private Double good_num_;

	@Column(name = "不良品数量", precision = 18, scale = 4, nullable = false)
	private Double defect_num_;

	@Column(name = "废品数量", precision = 18, scale = 4, nullable = false)
	private Double reject_num_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime update_time_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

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

	public Integer getYm_() {
		return ym_;
	}

	public void setYm_(Integer ym_) {
		this.ym_ = ym_;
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

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public Double getGood_num_() {
		return good_num_;
	}

	public void setGood_num_(Double good_num_) {
		this.good_num_ = good_num_;
	}

	public Double getDefect_num_() {
		return defect_num_;
	}

	public void setDefect_num_(Double defect_num_) {
		this.defect_num_ = defect_num_;
	}

	public Double getReject_num_() {
		return reject_num_;
	}

	public void setReject_num_(Double reject_num_) {
		this.reject_num_ = reject_num_;
	}

	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);

		// Overwrites any corp_no_ the caller set with the handle's corp, so an inserted row takes
		// the acting corp no matter what was set before.
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_time_(new Datetime());
		this.setCreate_user_(handle.getUserCode());
		// The update stamps are filled on insert as well, because update_user_ and update_time_
		// are declared nullable = false.
		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		
		// Only the update pair changes here; create_user_, create_time_ and corp_no_ keep the
		// values written at insert.
		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}

}
