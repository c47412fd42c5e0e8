/*
 * Maps one header row of the stepdeputeh MySQL table to private fields, with getters and setters
 * that pass values through unchanged. Within a corporation a document is identified by TB_
 * together with TBNo_, as the unique IX_CorpNo_ index shows. IX_StepCode_ indexes rows by
 * corporation and step code. No column carries a @Describe default and no hook fills the audit
 * fields, so callers supply every non-nullable value themselves.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = "stepdeputeh", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "IX_CorpNo_", columnList = "CorpNo_,TB_,TBNo_", unique = true),
		@Index(name = "IX_StepCode_", columnList = "CorpNo_,StepCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("工序报价单-单头")
public class Stepdeputeh extends CustomEntity {
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 19, nullable = false)
	private Long UID_;
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	// TB_ is limited to 4 characters and TBNo_ to 20. The same TBNo_ may repeat under different
	// TB_ values, because uniqueness covers the pair.
	@Column(name = "单别", length = 4, nullable = false)
	private String TB_;
	@Column(name = "单号", length = 20, nullable = false)
	private String TBNo_;
	// TBDate_ and the two audit dates use the framework Datetime type mapped to a MySQL datetime
	// column. All three are non-nullable.
	@Column(name = "报价日期", columnDefinition = "datetime", nullable = false)
	private Datetime TBDate_;
	// DeptCode_ allows 28 characters, wider than the 10-character StepCode_ that follows it.
	@Column(name = "部门代码", length = 28, nullable = false)
	private String DeptCode_;
	@Column(name = "工序代码", length = 10, nullable = false)
	private String StepCode_;
	@Column(name = "管理编号", length = 20, nullable = true)
	private String ManageNo_;
	@Column(name = "备注", length = 100, nullable = true)
	private String Remark_;
	// Status_ and Final_ are both required and have no default, so a new header has to set them
	// explicitly. The class accepts any integer for Status_ without a range check.
	@Column(name = "单据状态", length = 11, nullable = false)
	private Integer Status_;
	@Column(name = "生效否", length = 1, nullable = false)
	private Boolean Final_;
	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;
	@Column(name = "更新日期", columnDefinition = "datetime", nullable = false)
	private Datetime UpdateDate_;
	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;
	@Column(name = "建档日期", columnDefinition = "datetime", nullable = false)
	private Datetime AppDate_;

	public Long getUID_() {
		return UID_;
	}

	public void setUID_(Long UID_) {
		this.UID_ = UID_;
	}

	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String corpNo_) {
		CorpNo_ = corpNo_;
	}

	public String getTB_() {
		return TB_;
	}

	public void setTB_(String tB_) {
		TB_ = tB_;
	}

	public String getTBNo_() {
		return TBNo_;
	}

	public void setTBNo_(String tBNo_) {
		TBNo_ = tBNo_;
	}

	public Datetime getTBDate_() {
		return TBDate_;
	}

	public void setTBDate_(Datetime tBDate_) {
		TBDate_ = tBDate_;
	}

	public String getDeptCode_() {
		return DeptCode_;
	}

	public void setDeptCode_(String deptCode_) {
		DeptCode_ = deptCode_;
	}

	public String getStepCode_() {
		return StepCode_;
	}

	public void setStepCode_(String stepCode_) {
		StepCode_ = stepCode_;
	}

	public String getManageNo_() {
		return ManageNo_;
	}

	public void setManageNo_(String manageNo_) {
		ManageNo_ = manageNo_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}

	public Integer getStatus_() {
		return Status_;
	}

	public void setStatus_(Integer status_) {
		Status_ = status_;
	}

	public Boolean getFinal_() {
		return Final_;
	}

	public void setFinal_(Boolean final_) {
		Final_ = final_;
	}

	public String getUpdateUser_() {
		return UpdateUser_;
	}

	public void setUpdateUser_(String updateUser_) {
		UpdateUser_ = updateUser_;
	}

	public Datetime getUpdateDate_() {
		return UpdateDate_;
	}

	public void setUpdateDate_(Datetime updateDate_) {
		UpdateDate_ = updateDate_;
	}

	public String getAppUser_() {
		return AppUser_;
	}

	public void setAppUser_(String appUser_) {
		AppUser_ = appUser_;
	}

	public Datetime getAppDate_() {
		return AppDate_;
	}

	public void setAppDate_(Datetime appDate_) {
		AppDate_ = appDate_;
	}
}
