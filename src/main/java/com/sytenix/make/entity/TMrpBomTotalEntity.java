/*
 * Maps one row of t_mrp_bom_total, which holds a quantity total (sum_num_) and a record count
 * (record_num_) for one MRP number and level within one account set, plus a confirm flag and an
 * audit flag. The class is only fields with getters and setters and has no insert or update hooks,
 * so every value, corp_no_ included, must be filled in by whoever builds the entity.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.EntityKey;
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
 * The entity key (corp_no_, mrp_no_, level_) is also declared as the unique index
 * ix_corp_mrpno_level, so each corp, MRP number and level has at most one total row.
 */
@EntityKey(fields = { "corp_no_", "mrp_no_", "level_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Entity
@Table(name = "t_mrp_bom_total", indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "ix_corp_mrpno_level", columnList = "corp_no_,mrp_no_,level_", unique = true)
		})
public class TMrpBomTotalEntity extends CustomEntity {
	// Holds the same literal as the @Table name, so code outside the class can refer to the table
	// without repeating the string.
	public static final String Table = "t_mrp_bom_total";

	// 主键
	@Id
	@GeneratedValue
	@Column(name = "主键", nullable = false, length = 11)
	private Integer UID_;

	// 帐套代码
	@Column(name = "帐套代码", nullable = false, length = 10)
	private String corp_no_;

	// MRP单号
	@Column(name = "MRP单号", nullable = false, length = 20)
	private String mrp_no_;

	// 阶次
	@Column(name = "阶次", nullable = false, length = 11)
	private Integer level_;

	// 数量合计
	@Column(name = "数量合计", nullable = false, precision = 18, scale = 4)
	private Double sum_num_;

	// 笔数合计
	@Column(name = "笔数合计", nullable = false, precision = 18, scale = 4)
	private Double record_num_;

	// 确认否
	@Column(name = "确认否", nullable = false, length = 1)
	private Boolean final_;

	// 是否审核
	@Column(name = "是否审核", length = 1)
	private Boolean process_;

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

	public Integer getLevel_() {
		return level_;
	}

	public void setLevel_(Integer level_) {
		this.level_ = level_;
	}

	public Double getSum_num_() {
		return sum_num_;
	}

	public void setSum_num_(Double sum_num_) {
		this.sum_num_ = sum_num_;
	}

	public Double getRecord_num_() {
		return record_num_;
	}

	public void setRecord_num_(Double record_num_) {
		this.record_num_ = record_num_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	// process_ is the only column here without nullable = false, so this getter can return null;
	// unboxing it straight into a boolean would throw.
	public Boolean getProcess_() {
		return process_;
	}

	public void setProcess_(Boolean process_) {
		this.process_ = process_;
	}
}
