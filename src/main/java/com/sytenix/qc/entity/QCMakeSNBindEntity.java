/*
 * Records the binding of a qrcode_ to a make_sn_, wk_no_ and step_code_ in the MySQL table
 * qc_make_sn_bind, along with repeat_, inspect_ and a remark. The key is corp_no_ plus qrcode_
 * only, so each qrcode_ can be bound once per corp while one make_sn_ may carry several codes. The
 * single hook runs on insert and stamps the creator and creation time. There are no update-audit
 * columns and no update hook.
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
@EntityKey(fields = { "corp_no_", "qrcode_" }, corpNo = true)
@Table(name = QCMakeSNBindEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = ("UID_"), unique = true),
		@Index(name = "uk_corp_qrcode", columnList = ("corp_no_,qrcode_"), unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("生产序列号绑码")
public class QCMakeSNBindEntity extends CustomEntity {
	public static final String TABLE = "qc_make_sn_bind";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	// Required and part of the key, yet no hook here sets it, so it must be filled before insert
	// for the key to be complete.
	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	// wk_no_, make_sn_ and step_code_ are required but not part of the key. An insert whose
	// qrcode_ already exists in the corp is rejected by the unique index whatever these values
	// are.
	@Column(name = "派工单号", length = 30, nullable = false)
	private String wk_no_;

	@Column(name = "生产序列号", length = 30, nullable = false)
	private String make_sn_;

	@Column(name = "来源工序", length = 10, nullable = false)
	private String step_code_;

	@Column(name = "客户码", length = 100, nullable = false)
	private String qrcode_;

	// Nullable Integer with no default declared here, so it reads null until it is set.
	@Column(name = "复扫次数", length = 11)
	private Integer repeat_;

	@Column(name = "出厂校验", length = 11)
	private Integer inspect_;

	@Column(name = "备注", length = 100)
	private String remark_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	// Although rows have no update-audit columns, this @Version counter still tracks changes made
	// through updates.
	@Version
	@Column(name = "版本号", length = 11, nullable = false)
	private Integer version_;

	// Fills the audit pair before calling super, the reverse of the check-total entity's order, so
	// the superclass hook already sees create_user_ and create_time_ set.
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

	public String getStep_code_() {
		return step_code_;
	}

	public void setStep_code_(String step_code_) {
		this.step_code_ = step_code_;
	}

	public String getQrcode_() {
		return qrcode_;
	}

	public void setQrcode_(String qrcode_) {
		this.qrcode_ = qrcode_;
	}

	public Integer getRepeat_() {
		return repeat_;
	}

	public void setRepeat_(Integer repeat_) {
		this.repeat_ = repeat_;
	}

	public Integer getInspect_() {
		return inspect_;
	}

	public void setInspect_(Integer inspect_) {
		this.inspect_ = inspect_;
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
