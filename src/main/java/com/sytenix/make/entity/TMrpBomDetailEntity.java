/*
 * Maps one row of t_mrp_bom_detail to fields with plain getters and setters. It also overrides two
 * framework hooks so the audit columns are filled from the calling session rather than by the
 * caller. On insert the hook stamps the corporation, creator and updater; on update it restamps
 * only the updater and update time, leaving the creation data intact. The entity key pairs
 * corp_no_ with UID_. The non-unique ix_corp_mrpno_level index covers corporation, MRP number, MRP
 * line, part and level for lookups.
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

import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(corpNo = true, fields = { "corp_no_", "UID_" })
@Table(name = "t_mrp_bom_detail", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "ix_corp_mrpno_level", columnList = "corp_no_,mrp_no_,mrp_it_,part_code_,level_") })
@SqlServer(type = SqlServerType.Mysql)
public class TMrpBomDetailEntity extends CustomEntity {
	// The table name is exposed as a constant for code that refers to the table by name, and it
	// has to stay identical to the @Table name above.
	public static final String Table = "t_mrp_bom_detail";

	// Calls the superclass hook first, then overwrites corp_no_ with the handle's corporation, so
	// any corporation the caller set earlier is discarded. For user U in corporation C, the row
	// ends with corp_no_ set to C and both create_user_ and update_user_ set to U. The two
	// Datetime values are built separately, so they can differ slightly.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_date_(new Datetime());

		this.setCreate_user_(handle.getUserCode());
		this.setCreate_date_(new Datetime());
	}

	// Only the update columns change here. If user V later updates the row from the insert
	// example, update_user_ becomes V while create_user_ stays U and create_date_ keeps its
	// original value.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_date_(new Datetime());
	}

	@Id
	@GeneratedValue
	@Column(name = "主键", nullable = false, length = 11)
	private Integer UID_;
	@Column(name = "帐套代码", nullable = false, length = 10)
	private String corp_no_;
	@Column(name = "MRP单号", nullable = false, length = 20)
	private String mrp_no_;
	@Column(name = "MRP单序", length = 11, nullable = true)
	private Integer mrp_it_;
	@Column(name = "制令单号", length = 20, nullable = true)
	private String make_no_;
	@Column(name = "制令单序", length = 11, nullable = true)
	private Integer make_it_;
	@Column(name = "料号", nullable = false, length = 18)
	private String part_code_;
	// parent_code_ is nullable while part_code_ is required, so a row can exist without a parent
	// part.
	@Column(name = "上阶料号", nullable = true, length = 18)
	private String parent_code_;
	@Column(name = "生成的订单单号", nullable = true, length = 20)
	private String create_no_;
	@Column(name = "状态", nullable = false, length = 11)
	private Integer status_;
	@Column(name = "阶次", nullable = false, length = 11)
	private Integer level_;
	// num_ and reqNum_ are both required Doubles with precision 18 and scale 4. reqNum_ breaks the
	// snake_case naming of the other fields, so its accessors are getReqNum_ and setReqNum_.
	@Column(name = "数量", nullable = false, scale = 4, precision = 18)
	private Double num_;
	@Column(name = "建议采购数量", nullable = false, scale = 4, precision = 18)
	private Double reqNum_;
	@Column(name = "采购状态", nullable = false, length = 11)
	private Integer pur_status_;
	@Column(name = "建档人员", nullable = false, length = 10)
	private String create_user_;
	@Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
	private Datetime create_date_;
	@Column(name = "更新人员", nullable = false, length = 10)
	private String update_user_;
	@Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
	private Datetime update_date_;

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

	public String getMrp_no_() {
		return mrp_no_;
	}

	public void setMrp_no_(String mrp_no_) {
		this.mrp_no_ = mrp_no_;
	}

	public Integer getMrp_it_() {
		return mrp_it_;
	}

	public void setMrp_it_(Integer mrp_it_) {
		this.mrp_it_ = mrp_it_;
	}

	public String getMake_no_() {
		return make_no_;
	}

	public void setMake_no_(String make_no_) {
		this.make_no_ = make_no_;
	}

	public Integer getMake_it_() {
		return make_it_;
	}

	public void setMake_it_(Integer make_it_) {
		this.make_it_ = make_it_;
	}

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public String getParent_code_() {
		return parent_code_;
	}

	public void setParent_code_(String parent_code_) {
		this.parent_code_ = parent_code_;
	}

	public String getCreate_no_() {
		return create_no_;
	}

	public void setCreate_no_(String create_no_) {
		this.create_no_ = create_no_;
	}

	public Integer getStatus_() {
		return status_;
	}

	public void setStatus_(Integer status_) {
		this.status_ = status_;
	}

	public Integer getLevel_() {
		return level_;
	}

	public void setLevel_(Integer level_) {
		this.level_ = level_;
	}

	public Double getNum_() {
		return num_;
	}

	public void setNum_(Double num_) {
		this.num_ = num_;
	}

	public Double getReqNum_() {
		return reqNum_;
	}

	public void setReqNum_(Double reqNum_) {
		this.reqNum_ = reqNum_;
	}

	public Integer getPur_status_() {
		return pur_status_;
	}

	public void setPur_status_(Integer pur_status_) {
		this.pur_status_ = pur_status_;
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
