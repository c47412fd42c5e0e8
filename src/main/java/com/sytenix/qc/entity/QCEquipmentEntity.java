/*
 * Maps equipment registration rows to the MySQL table s_qc_equipment, one row per corp_no_, code_
 * and user_code_. Besides the identifying fields it holds com_, baud_rate_, automatic_,
 * step_code_, scan_code_ and other settings, all reached through getters and setters. The insert
 * hook stamps creator and updater from the IHandle with new Datetime values. The update hook
 * refreshes only the updater and update time. Unlike the check-total entity, neither hook writes
 * corp_no_, so whoever builds the entity supplies it.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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

@Entity
@EntityKey(fields = { "corp_no_", "code_", "user_code_" }, corpNo = true)
@Table(name = QCEquipmentEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = ("UID_"), unique = true),
		@Index(name = "uk_corp_code_user", columnList = ("corp_no_,code_,user_code_"), unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("检验设备登记")
@Component
public class QCEquipmentEntity extends CustomEntity {
	public static final String TABLE = "s_qc_equipment";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 11, nullable = false)
	private Integer UID_;

	// Nullable like the descriptive columns below. No hook in this class fills it, so its value
	// comes from whoever builds the entity.
	@Column(name = "帐套代码", length = 10)
	private String corp_no_;

	@Column(name = "设备编号", length = 30)
	private String code_;

	@Column(name = "设备名称", length = 30)
	private String name_;

	@Column(name = "使用部门", length = 30)
	private String dept_code_;

	@Column(name = "使用人员", length = 30)
	private String user_code_;

	@Column(name = "适用工序", length = 10)
	private String step_code_;

	@Column(name = "扫描设备码", length = 30)
	private String scan_code_;

	// Boxed Boolean, so besides true and false it can be null when it was never set.
	@Column(name = "自动化操作", length = 11)
	private Boolean automatic_;

	@Column(name = "COM口", length = 30)
	private String com_;

	// @Describe declares a default of "0" for this column. The getter returns the boxed Integer,
	// which can be null.
	@Column(name = "波特率", length = 11)
	@Describe(def = "0")
	private Integer baud_rate_;

	@Column(name = "设备类型", length = 30)
	private String type_;

	@Column(name = "设备备注", length = 100)
	private String remark_;

	// As a JPA @Version field this is the optimistic-locking counter. Unlike the check-total
	// entity, it has a public getter and setter below.
	@Version
	@Column(name = "当前版本", length = 11, nullable = false)
	private Integer version_;

	// The four audit columns are nullable = false, which is why the insert hook fills both the
	// create pair and the update pair.
	@Column(name = "创建人员", length = 11, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	@Column(name = "更新人员", length = 11, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime update_time_;

	// Sets creator and updater to the same user code. It builds two separate Datetime objects
	// instead of sharing one between the create and update times.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);

		this.setCreate_user_(handle.getUserCode());
		this.setCreate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		
		// Leaves the create pair untouched, so it keeps the values set at insert.
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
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

	public String getDept_code_() {
		return dept_code_;
	}

	public void setDept_code_(String dept_code_) {
		this.dept_code_ = dept_code_;
	}

	public String getUser_code_() {
		return user_code_;
	}

	public void setUser_code_(String user_code_) {
		this.user_code_ = user_code_;
	}

	public String getStep_code_() {
		return step_code_;
	}

	public void setStep_code_(String step_code_) {
		this.step_code_ = step_code_;
	}

	public String getScan_code_() {
		return scan_code_;
	}

	public void setScan_code_(String scan_code_) {
		this.scan_code_ = scan_code_;
	}

	public Boolean getAutomatic_() {
		return automatic_;
	}

	public void setAutomatic_(Boolean automatic_) {
		this.automatic_ = automatic_;
	}

	public String getType_() {
		return type_;
	}

	public void setType_(String type_) {
		this.type_ = type_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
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

	public String getCom_() {
		return com_;
	}

	public void setCom_(String com_) {
		this.com_ = com_;
	}

	public Integer getBaud_rate_() {
		return baud_rate_;
	}

	public void setBaud_rate_(Integer baud_rate_) {
		this.baud_rate_ = baud_rate_;
	}
	
	
}
