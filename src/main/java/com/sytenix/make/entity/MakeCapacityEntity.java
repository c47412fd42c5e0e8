/*
 * Maps one row of the MySQL table t_make_capacity, which holds a company account's working, used
 * and remaining time for one department on one date. The entity key and the uk_corp_dept_date
 * index name the same three columns, so the database rejects a second row with the same company,
 * department and date. The insert and update hooks stamp the session's user code and the current
 * time into the audit columns, then hand control to the base entity hooks. The rest of the class
 * is plain field access.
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

@Component
@EntityKey(fields = { "corp_no_", "dept_code_", "date_" }, corpNo = true)
@Entity
@Table(name = MakeCapacityEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_dept_date", columnList = "corp_no_,dept_code_,date_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("产能负荷表")
public class MakeCapacityEntity extends CustomEntity {
	// The Table annotation reads this constant, so renaming the table needs only this one change.
	public static final String TABLE = "t_make_capacity";

	@Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "部门代码", length = 30, nullable = false)
	private String dept_code_;

	// This column is stored as a full datetime and is part of the unique key, so two values on the
	// same day that differ in time of day count as separate keys.
	@Column(name = "日期", nullable = false, columnDefinition = "datetime")
	private Datetime date_;

	@Column(name = "上班时数（秒）", length = 11, nullable = false)
	private Integer work_times_;

	@Column(name = "已用时间（秒）", length = 11, nullable = false)
	private Integer used_times_;

	// Per their labels, the three time columns hold whole seconds. The class stores each value as
	// given and never recomputes left_times_ from work_times_ and used_times_.
	@Column(name = "剩余时间（秒）", length = 11, nullable = false)
	private Integer left_times_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
	private Datetime update_time_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	// This is the row version column under the Jakarta Version annotation, and callers can also
	// set it directly through its setter.
	@Version
	@Column(name = "行版本号", length = 11, nullable = false)
	private Integer version_;

	@Override
	public void onInsertPost(IHandle handle) {
		// The audit fields are filled before super.onInsertPost runs, so the base hook already
		// sees them set. corp_no_ is not touched here and keeps whatever the caller assigned.
		setCreate_user_(handle.getUserCode());
		// Each new Datetime() is taken in a separate call, so create_time_ and update_time_ can
		// differ by the milliseconds between the two calls.
		setCreate_time_(new Datetime());
		setUpdate_user_(handle.getUserCode());
		setUpdate_time_(new Datetime());
		super.onInsertPost(handle);
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Only the update pair is refreshed on update, so create_user_ and create_time_ keep the
		// values stamped at insert.
		setUpdate_user_(handle.getUserCode());
		setUpdate_time_(new Datetime());
		super.onUpdatePost(handle);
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

	public String getDept_code_() {
		return dept_code_;
	}

	public void setDept_code_(String dept_code_) {
		this.dept_code_ = dept_code_;
	}

	public Datetime getDate_() {
		return date_;
	}

	public void setDate_(Datetime date_) {
		this.date_ = date_;
	}

	public Integer getWork_times_() {
		return work_times_;
	}

	public void setWork_times_(Integer work_times_) {
		this.work_times_ = work_times_;
	}

	public Integer getUsed_times_() {
		return used_times_;
	}

	public void setUsed_times_(Integer used_times_) {
		this.used_times_ = used_times_;
	}

	public Integer getLeft_times_() {
		return left_times_;
	}

	public void setLeft_times_(Integer left_times_) {
		this.left_times_ = left_times_;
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

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}
}
