/*
 * Maps a document header, keyed by company and document number, to a MySQL table holding date,
 * integer status, effective flag, remark, a management number and audit fields for who created and
 * last changed the row. The insert hook stamps company, creator and updater from the handle and
 * fills not-null defaults for date, status and flag. The update hook refreshes only the updater
 * pair, so creation fields keep their insert values.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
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
 * The entity key matches the UK_corp_tbNo unique index. IX_corp_tbDate is a non-unique index on
 * company plus document date.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = UnqualifiedPartHEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "UK_corp_tbNo", columnList = "corp_no_,tb_no_", unique = true),
		@Index(name = "IX_corp_tbDate", columnList = "corp_no_,tb_date_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("不合格品处理单头")
@LastModified(name = "张三", date = "2023-11-22")
public class UnqualifiedPartHEntity extends CustomEntity {
	public static final String TABLE = "t_unqualified_part_h";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "帐套", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "单据编号", length = 20, nullable = false)
	private String tb_no_;

	// Not null; when the caller leaves it null, the insert hook stores a new FastDate.
	@Column(name = "单据日期", columnDefinition = "datetime", nullable = false)
	private Datetime tb_date_;

	// Not null; the insert hook sets 0 when it is null. No other status values are defined in this
	// class.
	@Column(name = "单据状态", length = 11, nullable = false)
	private Integer status_;

	@Column(name = "是否生效", length = 1, nullable = false)
	private Boolean final_;

	@Column(name = "备注", length = 100)
	private String remark_;

	@Column(name = "管理编号", length = 30)
	private String manage_no_;

	// The user code from the handle is written here, so codes longer than the declared length of
	// 10 do not fit the column.
	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
	private Datetime update_time_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
	private Datetime create_time_;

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

	public Datetime getTb_date_() {
		return tb_date_;
	}

	public void setTb_date_(Datetime tb_date_) {
		this.tb_date_ = tb_date_;
	}

	public Integer getStatus_() {
		return status_;
	}

	public void setStatus_(Integer status_) {
		this.status_ = status_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
	}

	public String getManage_no_() {
		return manage_no_;
	}

	public void setManage_no_(String manage_no_) {
		this.manage_no_ = manage_no_;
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

	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// The company always comes from the handle, overriding any value set before the insert.
		this.setCorp_no_(handle.getCorpNo());

		// Both audit pairs take the handle's user code, so a new row shows the same user as
		// creator and updater. The two Datetime objects are built separately and may differ
		// slightly.
		this.setCreate_time_(new Datetime());
		this.setCreate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());

		// A caller-supplied date is kept. Otherwise a FastDate is stored, which the field accepts
		// as a Datetime.
		if (this.getTb_date_() == null) {
			this.setTb_date_(new FastDate());
		}
		if (this.getStatus_() == null) {
			this.setStatus_(0);
		}
		if (this.getFinal_() == null) {
			this.setFinal_(false);
		}
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Only the update stamps change here. Company and the insert defaults are not reapplied,
		// so a status or date set to null after the insert is not refilled by this hook.
		super.onUpdatePost(handle);

		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}
}
