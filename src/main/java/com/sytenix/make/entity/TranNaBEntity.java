/*
 * Maps one line of a batch request document in tran_na_b, linking a document number and line
 * sequence (tb_no_, it_) to a production order number and its sequence, with a confirm flag, a
 * calculation count and a version number. Only the account set is filled automatically on insert;
 * every other column, including the non-nullable final_, is left to the caller.
 */
package com.sytenix.make.entity;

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

/**
 * Unlike the MRP entities, this key is declared without a cache level; the unique index Index1_
 * repeats the same three fields.
 */
@Description("批次申请单单身")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Entity
@Table(name = TranNaBEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "Index1_", columnList = "corp_no_,tb_no_,it_", unique = true), })
public class TranNaBEntity extends CustomEntity {
	// Exposed as TABLE and referenced directly by @Table, so the annotation and any external
	// callers share one literal.
	public static final String TABLE = "tran_na_b";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", nullable = false, length = 11)
	private Integer UID_;

	@Column(name = "公司别", nullable = false, length = 10)
	private String corp_no_;

	@Column(name = "订单编号", nullable = false, length = 20)
	private String tb_no_;

	@Column(name = "单序", nullable = false, length = 11)
	@Describe(def = "0")
	private Integer it_;

	@Column(name = "制令单号", nullable = false, length = 20)
	@Describe(def = "0.0000")
	private String mk_no_;

	@Column(name = "制令单序", nullable = false, length = 11)
	@Describe(def = "0")
	private Integer mk_it_;

	// Marked not nullable yet never defaulted in this class, so the caller must set it before
	// saving.
	@Column(name = "确认否", nullable = false, length = 1)
	private Boolean final_;

	// @Describe gives 0 as the declared default for the calculation count.
	@Column(name = "计算次数", nullable = false, length = 11)
	@Describe(def = "0")
	private Integer cal_num_;

	// The JPA @Version annotation marks this as the version field, used for optimistic locking in
	// JPA; it is declared with a default of 0.
	@Version
	@Column(name = "版本号", nullable = false, length = 11)
	@Describe(def = "0")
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

	public Integer getIt_() {
		return it_;
	}

	public void setIt_(Integer it_) {
		this.it_ = it_;
	}

	public String getMk_no_() {
		return mk_no_;
	}

	public void setMk_no_(String mk_no_) {
		this.mk_no_ = mk_no_;
	}

	public Integer getMk_it_() {
		return mk_it_;
	}

	public void setMk_it_(Integer mk_it_) {
		this.mk_it_ = mk_it_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public Integer getCal_num_() {
		return cal_num_;
	}

	public void setCal_num_(Integer cal_num_) {
		this.cal_num_ = cal_num_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}

	// After the parent hook, only corp_no_ is overwritten from the handle; tb_no_, it_ and the
	// production order fields must come from the caller.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
	}

}
