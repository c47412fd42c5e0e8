/*
 * Maps one row of the qc_check_detail table: one line of a check register, identified per account
 * by register number tb_no_ and line number it_. Each row carries its date, the category, check
 * and part codes, the standard and measured values, an average, and the register's type and
 * verdict enums. The insert hook takes the account and audit stamps from the session handle, and
 * the update hook refreshes only the update stamps. Unlike the other QC entities here it has no
 * version column, so concurrent updates are not checked against each other.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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

import site.diteng.common.qc.entity.QCCheckRegisterHEntity.QCCheckRegisterReject;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity.QCCheckRegisterType;

/**
 * One checked item of a confirmed QC register, by day, as QueueQCCheckDetail writes it. The day
 * cards (SvrCardQCDaily, SvrCardQCWeek) count these rows by date_ and reject_.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = QCCheckDetailEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_tb_it", columnList = "corp_no_,tb_no_,it_", unique = true),
		@Index(name = "idx_corp_date", columnList = "corp_no_,date_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("每日验收明细")
public class QCCheckDetailEntity extends CustomEntity {
	// The @Table annotation reads this constant, so the mapping and any code that names the table
	// agree.
	public static final String TABLE = "qc_check_detail";

	// UID_ is the generated surrogate key behind the PRIMARY index; a line is found by corp_no_,
	// tb_no_ and it_.
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	// tb_no_ and it_ form the business key with corp_no_, and the unique uk_corp_tb_it index
	// rejects a second row for the same register line.
	@Column(name = "检验单号", length = 20, nullable = false)
	private String tb_no_;

	@Column(name = "单序", length = 11, nullable = false)
	private Integer it_;

	// date_ is a date-only column and, with corp_no_, feeds the non-unique idx_corp_date index
	// used for range queries by account and day.
	@Column(name = "日期", nullable = false, columnDefinition = "date")
	private FastDate date_;

	// The category, check and part codes are all nullable, so a detail line can be stored without
	// any of them.
	@Column(name = "类别代码", length = 10)
	private String category_code_;

	@Column(name = "检验代码", length = 10)
	private String check_code_;

	@Column(name = "商品编号", length = 18)
	private String part_code_;

	@Column(name = "标准值", length = 100)
	private String standard_value_;

	// value_ allows 1000 characters against 100 for standard_value_, so the measured value can be
	// much longer than the standard.
	@Column(name = "检验值", length = 1000)
	private String value_;

	// avg_value_ is declared with 18 digits of which 4 follow the point, so a value such as
	// 12.34567 is kept to four decimals, about 12.3457.
	@Column(name = "平均值", precision = 18, scale = 4)
	private Double avg_value_;

	// type_ and reject_ reuse enums of the register header entity, so a change to those enums also
	// changes how stored detail rows read.
	@Column(name = "检验类型", length = 11)
	private QCCheckRegisterType type_;

	@Column(name = "判定结果", length = 11)
	private QCCheckRegisterReject reject_;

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
		// The base hook runs first, so the account and stamps set below replace any values the
		// caller or the base class left there.
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_user_(handle.getUserCode());
		// Two separate new Datetime calls, so create_time_ and update_time_ on a new row can
		// differ by a few milliseconds.
		this.setCreate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// create_user_ and create_time_ are not touched here, so they keep the values written at
		// insert.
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

	public String getTb_no_() {
		return tb_no_;
	}

	public void setTb_no_(String tb_no_) {
		this.tb_no_ = tb_no_;
	}

	public Integer getIt_() {
		return it_;
	}

	public void setIt_(Integer it_) {
		this.it_ = it_;
	}

	public FastDate getDate_() {
		return date_;
	}

	public void setDate_(FastDate date_) {
		this.date_ = date_;
	}

	public String getCategory_code_() {
		return category_code_;
	}

	public void setCategory_code_(String category_code_) {
		this.category_code_ = category_code_;
	}

	public String getCheck_code_() {
		return check_code_;
	}

	public void setCheck_code_(String check_code_) {
		this.check_code_ = check_code_;
	}

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public String getStandard_value_() {
		return standard_value_;
	}

	public void setStandard_value_(String standard_value_) {
		this.standard_value_ = standard_value_;
	}

	public String getValue_() {
		return value_;
	}

	public void setValue_(String value_) {
		this.value_ = value_;
	}

	public Double getAvg_value_() {
		return avg_value_;
	}

	public void setAvg_value_(Double avg_value_) {
		this.avg_value_ = avg_value_;
	}

	public QCCheckRegisterType getType_() {
		return type_;
	}

	public void setType_(QCCheckRegisterType type_) {
		this.type_ = type_;
	}

	public QCCheckRegisterReject getReject_() {
		return reject_;
	}

	public void setReject_(QCCheckRegisterReject reject_) {
		this.reject_ = reject_;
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
