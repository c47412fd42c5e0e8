/*
 * Maps progress rows, one per step code of each work number, to a MySQL table: step code and name,
 * finished quantity, three integer flags, remark and audit fields. The insert hook stamps the
 * company and both creator and updater from the handle. The update hook refreshes only the updater
 * pair. Unlike the two unqualified-part entities, this class fills no field defaults on insert and
 * exposes accessors for version_.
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
 * The unique index covers corp_no_, tb_no_ and step_code_, so one number can hold several rows as
 * long as their step codes differ.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = WorkStepProgress.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "UK_corp_tbNo", columnList = "corp_no_,tb_no_,step_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("工序进度表")
public class WorkStepProgress extends CustomEntity {
	public static final String TABLE = "p_workstep_progress";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "帐套", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "派工单号", length = 20, nullable = false)
	private String tb_no_;

	// Nullable and part of the unique index. MySQL unique indexes treat NULLs as distinct, so rows
	// without a step code are not blocked by that index.
	@Column(name = "工序代码", length = 10)
	private String step_code_;

	@Column(name = "工序名称", length = 30)
	private String step_name_;

	// This field and the two other integer flags below get no defaults on insert, so they stay
	// null unless the caller sets them.
	@Column(name = "自动设备", length = 4)
	private Integer auto_equipment_;

	// Nullable with scale 4; unlike the quantity in the detail entity, no zero default is applied
	// on insert.
	@Column(name = "完成数", precision = 18, scale = 4)
	private Double finish_num_;

	@Column(name = "质量检测", length = 4)
	private Integer quality_inspection_;

	@Column(name = "数据更新", length = 4)
	private Integer data_update_;

	@Column(name = "备注", length = 50)
	private String remark_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
	private Datetime update_time_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
	private Datetime create_time_;

	// Marked @Version. The value held here is the one the mapping compares during version checks.
	@Column(name = "版本号", length = 11, nullable = false)
	@Version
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

	public String getStep_code_() {
		return step_code_;
	}

	public void setStep_code_(String step_code_) {
		this.step_code_ = step_code_;
	}

	public String getStep_name_() {
		return step_name_;
	}

	public void setStep_name_(String step_name_) {
		this.step_name_ = step_name_;
	}

	public Integer getAuto_equipment_() {
		return auto_equipment_;
	}

	public void setAuto_equipment_(Integer auto_equipment_) {
		this.auto_equipment_ = auto_equipment_;
	}

	public Double getFinish_num_() {
		return finish_num_;
	}

	public void setFinish_num_(Double finish_num_) {
		this.finish_num_ = finish_num_;
	}

	public Integer getQuality_inspection_() {
		return quality_inspection_;
	}

	public void setQuality_inspection_(Integer quality_inspection_) {
		this.quality_inspection_ = quality_inspection_;
	}

	public Integer getData_update_() {
		return data_update_;
	}

	public void setData_update_(Integer data_update_) {
		this.data_update_ = data_update_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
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

	public Integer getVersion_() {
		return version_;
	}

	// Overwriting this changes the version the next update is checked against.
	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}

	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// The company always comes from the handle, replacing any value the caller set.
		this.setCorp_no_(handle.getCorpNo());

		// Both audit pairs get the handle's user code and separately built Datetime values.
		this.setCreate_time_(new Datetime());
		this.setCreate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// The parent hook runs first; then only the updater and update time are refreshed, leaving
		// the creation fields as first written.
		super.onUpdatePost(handle);

		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}
}
