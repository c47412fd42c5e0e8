/*
 * Maps one line of t_mrp_bom_b, which ties a document number and line sequence to a production
 * order number and sequence, with the part, its name, spec, unit and ordered quantity. Its key
 * (corp_no_, tbno_, it_) extends the key of the t_mrp_bom_h entity by the line sequence. The only
 * behaviour is the insert hook, which fills the account set, confirm flag and status from the
 * handle and fixed defaults.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.CacheLevelEnum;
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

/**
 * The key is cached in Redis and also declared as the unique index ix_corp_tbno_it, so a document
 * number cannot hold two lines with the same it_ in one corp.
 */
@EntityKey(fields = { "corp_no_", "tbno_", "it_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Entity
@Table(name = "t_mrp_bom_b", indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "ix_corp_tbno_it", columnList = "corp_no_,tbno_,it_", unique = true)
})
public class TMrpBombEntity extends CustomEntity {
	// Same literal as the @Table name above, exposed so other code can name the table without
	// repeating it.
	public static final String Table = "t_mrp_bom_b";

	// 主键
	@Id
	@GeneratedValue
	@Column(name = "主键", nullable = false, length = 10)
	private Integer UID_;

	// 帐套代码
	@Column(name = "帐套代码", nullable = false, length = 10)
	private String corp_no_;

	// 单号
	@Column(name = "单号", nullable = false, length = 20)
	private String tbno_;

	// 单序
	@Column(name = "单序", nullable = false, length = 11)
	private Integer it_;

	// 制令单号
	@Column(name = "制令单号", nullable = false, length = 20)
	private String make_no_;

	// 制令序
	@Column(name = "制令序", nullable = false, length = 10)
	private Integer make_it_;

	// 制令料号
	@Column(name = "制令料号", nullable = false, length = 18)
	private String part_code_;

	// 品名
	@Column(name = "品名", nullable = false, length = 100)
	private String desc_;

	// 规格
	@Column(name = "规格", nullable = false, length = 250)
	private String spec_;

	// 单位
	@Column(name = "单位", nullable = false, length = 4)
	private String unit_;

	// 制令数量
	@Column(name = "制令数量", nullable = false, precision = 18, scale = 4)
	private Double num_;

	// 确认否
	@Column(name = "确认否", length = 1)
	private Boolean final_;

	// 单据状态
	@Column(name = "单据状态", nullable = false, length = 11)
	private Integer status_;

	// 备注
	@Column(name = "备注", nullable = false, length = 100)
	private String remark_;

	// Runs the parent hook first, then overwrites three fields, so any corp_no_, final_ or status_
	// the caller set before insert is replaced.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// The account set always comes from the handle, which keeps every line inside the
		// session's corp; corp_no_ is part of both the key and the unique index.
		this.setCorp_no_(handle.getCorpNo());
		// final_ is the only nullable column in this entity besides none other, so setting false
		// here makes new lines start unconfirmed instead of null.
		this.setFinal_(false);
		// New lines always start with status 0, whatever the caller passed in.
		this.setStatus_(0);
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

	public String getTbno_() {
		return tbno_;
	}

	public void setTbno_(String tbno_) {
		this.tbno_ = tbno_;
	}

	public Integer getIt_() {
		return it_;
	}

	public void setIt_(Integer it_) {
		this.it_ = it_;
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

	public String getDesc_() {
		return desc_;
	}

	public void setDesc_(String desc_) {
		this.desc_ = desc_;
	}

	public String getSpec_() {
		return spec_;
	}

	public void setSpec_(String spec_) {
		this.spec_ = spec_;
	}

	public String getUnit_() {
		return unit_;
	}

	public void setUnit_(String unit_) {
		this.unit_ = unit_;
	}

	// num_ is stored with precision 18 and scale 4, so digits past the fourth decimal place do not
	// survive a save.
	public Double getNum_() {
		return num_;
	}

	public void setNum_(Double num_) {
		this.num_ = num_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public Integer getStatus_() {
		return status_;
	}

	public void setStatus_(Integer status_) {
		this.status_ = status_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
	}
}
