/*
 * Maps one row of t_make_pallet_info, which describes one pallet code in a company account. Each
 * row records the work order it belongs to, its sequence, part code, load quantity and print
 * count, plus audit columns. The entity key and the uk_corp_pallet index both cover corp_no_ and
 * pallet_code_, so a pallet code can appear only once per company. Both hooks call the base entity
 * hook first and then stamp fields from the IHandle session. On insert that covers the company and
 * all audit fields, so any company code the caller set is replaced. On update only the update
 * audit pair is stamped.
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
@Entity
@EntityKey(fields = { "corp_no_", "pallet_code_" }, corpNo = true)
@Table(name = MakePalletInfoEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_pallet", columnList = "corp_no_,pallet_code_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("栈板码信息表")
public class MakePalletInfoEntity extends CustomEntity {
	// The Table annotation reads this constant to name the table.
	public static final String TABLE = "t_make_pallet_info";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String corp_no_;

	// wk_no_ is not part of the key, so the schema lets several pallets share one work order, told
	// apart by pallet_code_ and it_.
	@Column(name = "派工单号", length = 20, nullable = false)
	private String wk_no_;

	@Column(name = "栈板码", length = 30, nullable = false)
	private String pallet_code_;

	@Column(name = "栈板次序", length = 11, nullable = false)
	private Integer it_;

	@Column(name = "商品编号", length = 18, nullable = false)
	private String part_code_;

	@Column(name = "板载数量", length = 11, nullable = false)
	private Integer quantity_;

	// Nothing in this class increments print_times_; it changes only through its setter.
	@Column(name = "打印次数", length = 11, nullable = false)
	private Integer print_times_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime update_time_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	// This is the row version column under the Jakarta Version annotation.
	@Version
	@Column(name = "版本号", length = 11, nullable = false)
	private Integer version_;

	@Override
	public void onInsertPost(IHandle handle) {
		// The base hook runs before any field is set, which is the reverse of the order in
		// MakeCapacityEntity. The base hook therefore sees the company and audit fields exactly as
		// the caller left them.
		super.onInsertPost(handle);
		// corp_no_ is replaced with the session's company code on every insert, whatever value the
		// caller assigned.
		setCorp_no_(handle.getCorpNo());
		// Create and update times come from two separate Datetime constructions, so they can
		// differ slightly.
		setCreate_time_(new Datetime());
		setCreate_user_(handle.getUserCode());
		setUpdate_time_(new Datetime());
		setUpdate_user_(handle.getUserCode());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Only update_user_ and update_time_ are restamped after the base hook. corp_no_ and the
		// create fields keep their inserted values.
		super.onUpdatePost(handle);
		setUpdate_user_(handle.getUserCode());
		setUpdate_time_(new Datetime());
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

	public String getPallet_code_() {
		return pallet_code_;
	}

	public void setPallet_code_(String pallet_code_) {
		this.pallet_code_ = pallet_code_;
	}

	public Integer getIt_() {
		return it_;
	}

	public void setIt_(Integer it_) {
		this.it_ = it_;
	}

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public Integer getQuantity_() {
		return quantity_;
	}

	public void setQuantity_(Integer quantity_) {
		this.quantity_ = quantity_;
	}

	public Integer getPrint_times_() {
		return print_times_;
	}

	public void setPrint_times_(Integer print_times_) {
		this.print_times_ = print_times_;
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
