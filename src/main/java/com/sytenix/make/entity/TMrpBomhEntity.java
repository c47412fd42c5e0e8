/*
 * Maps the header of an MRP plan in t_mrp_bom_h, one row per corp and document number, holding the
 * document date, status, management number, remark, confirm flag and who created and last updated
 * it. The insert hook stamps the account set, default status and flag, and both the creator and
 * updater; the update hook refreshes only the updater fields. The t_mrp_bom_b line entity's key
 * starts with the same (corp_no_, tbno_) pair.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.CacheLevelEnum;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Key (corp_no_, tbno_) is cached in Redis and repeated as the unique index ix_corp_tbno, so a
 * document number appears once per corp.
 */
@EntityKey(fields = { "corp_no_", "tbno_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Description("MRP计划表头")
@Entity
@Table(name = "t_mrp_bom_h", indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "ix_corp_tbno", columnList = "corp_no_,tbno_", unique = true)
})
public class TMrpBomhEntity extends CustomEntity {

	// Matches the @Table name; other code can use it to refer to the header table.
	public static final String Table = "t_mrp_bom_h";
	// 主键
	@Id
	@GeneratedValue
	@Column(name = "主键", nullable = false, length = 11)
	private Integer UID_;

	// 帐套代码
	@Column(name = "帐套代码", nullable = false, length = 10)
	private String corp_no_;

	// 单号
	@Column(name = "单号", nullable = false, length = 20)
	private String tbno_;

	// 单据日期
	@Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
	private Datetime tbdate_;

	// 单据状态
	@Column(name = "单据状态", nullable = false, length = 11)
	private Integer status_;

	// 管理编号
	@Column(name = "管理编号", nullable = false, length = 30)
	private String manage_no_;

	// 备注
	@Column(name = "备注", nullable = false, length = 100)
	private String remark_;

	// 确认否
	@Column(name = "确认否", length = 1)
	private Boolean final_;

	// 建档人员
	@Column(name = "建档人员", nullable = false, length = 10)
	private String create_user_;

	// 建档时间
	@Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_date_;

	// 更新人员
	@Column(name = "更新人员", nullable = false, length = 10)
	private String update_user_;

	// 更新时间
	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime update_date_;

	public Integer getUID_() {
		return UID_;
	}

	// Called with the session handle; after the parent hook it forces corp, confirm flag and
	// status, and sets both audit pairs from the same user code.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// Takes the account set from the handle, discarding any value the caller set, so headers
		// cannot be written under another corp.
		setCorp_no_(handle.getCorpNo());
		setFinal_(false);
		setStatus_(0);
		// Update fields are filled on insert as well, because update_user_ and update_date_ are
		// non-nullable columns and a new header must already carry them.
		setUpdate_user_(handle.getUserCode());
		setUpdate_date_(new Datetime());
		// The creation date is a second new Datetime, built after the update date, so the two
		// stamps on a new row can differ by the time between the calls.
		setCreate_user_(handle.getUserCode());
		setCreate_date_(new Datetime());
	}

	// Leaves create_user_ and create_date_ alone, so only the insert hook ever sets them; later
	// saves change just the updater and update time.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		setUpdate_user_(handle.getUserCode());
		setUpdate_date_(new Datetime());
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

	public String getTbno_() {
		return tbno_;
	}

	public void setTbno_(String tbno_) {
		this.tbno_ = tbno_;
	}

	public Datetime getTbdate_() {
		return tbdate_;
	}

	public void setTbdate_(Datetime tbdate_) {
		this.tbdate_ = tbdate_;
	}

	public Integer getStatus_() {
		return status_;
	}

	public void setStatus_(Integer status_) {
		this.status_ = status_;
	}

	public String getManage_no_() {
		return manage_no_;
	}

	public void setManage_no_(String manage_no_) {
		this.manage_no_ = manage_no_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
	}

	// final_ is declared without nullable = false, but the insert hook sets it to false, so a
	// freshly inserted header is unconfirmed rather than null.
	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public String getCreate_user_() {
		return create_user_;
	}

	public void setCreate_user_(String create_user_) {
		this.create_user_ = create_user_;
	}

	public Datetime getCreate_date_() {
		return create_date_;
	}

	public void setCreate_date_(Datetime create_date_) {
		this.create_date_ = create_date_;
	}

	public String getUpdate_user_() {
		return update_user_;
	}

	public void setUpdate_user_(String update_user_) {
		this.update_user_ = update_user_;
	}

	public Datetime getUpdate_date_() {
		return update_date_;
	}

	public void setUpdate_date_(Datetime update_date_) {
		this.update_date_ = update_date_;
	}
}
