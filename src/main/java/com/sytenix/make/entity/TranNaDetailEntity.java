/*
 * Maps one material detail row of a batch request in tran_na_detail: a part with its required
 * quantity, stock at the time, type and the order's delivery date, under a document number. Rows
 * carry their own detail number no_ and a parent_no_, and Index2_ lets rows be found by document
 * and parent. On insert the account set comes from the handle, a 10-character numeric detail
 * number is generated when none was given, and the type defaults to material.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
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

import site.diteng.common.ord.entity.TranNaTotalEntity;

/**
 * The key (corp_no_, tb_no_, no_) is the unique index Index1_, so detail numbers only need to be
 * distinct within one document of one corp; no cache level is set on this key.
 */
@Description("批次申请单-材料明细")
@EntityKey(fields = { "corp_no_", "tb_no_", "no_" }, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Entity
@Table(name = TranNaDetailEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "Index1_", columnList = "corp_no_,tb_no_,no_", unique = true),
		@Index(name = "Index2_", columnList = "corp_no_,tb_no_,parent_no_") })
public class TranNaDetailEntity extends CustomEntity {
	public static final String TABLE = "tran_na_detail";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", nullable = false, length = 11)
	private Integer UID_;

	@Column(name = "公司别", nullable = false, length = 10)
	private String corp_no_;

	@Column(name = "明细编号", nullable = false, length = 10)
	private String no_;

	// Covered by the non-unique Index2_ together with corp_no_ and tb_no_, so many rows in one
	// document can share the same parent_no_.
	@Column(name = "父级编号", nullable = false, length = 10)
	private String parent_no_;

	@Column(name = "订单编号", nullable = false, length = 20)
	private String tb_no_;

	@Column(name = "单序", nullable = false, length = 11)
	@Describe(def = "0")
	private Integer it_;

	@Column(name = "料品编号", nullable = false, length = 20)
	@Describe(def = "0.0000")
	private String part_code_;

	@Column(name = "需求用量", nullable = false, precision = 18, scale = 4)
	@Describe(def = "0.0000")
	private Double need_num_;

	// The only nullable numeric column here, so getCur_stock_ can return null and callers must
	// check before unboxing.
	@Column(name = "当时库存", nullable = true, precision = 18, scale = 4)
	private Double cur_stock_;

	// Typed as the NaTotalType enum from TranNaTotalEntity; when left null the insert hook sets it
	// to 材料.
	@Column(name = "类型", nullable = false, length = 11)
	private TranNaTotalEntity.NaTotalType type_;

	@Column(name = "订单交期", nullable = false, columnDefinition = "datetime")
	private Datetime OutDate_;

	@Column(name = "确认否", nullable = false, length = 1)
	private Boolean final_;

	// Declared as the JPA @Version field with a default of 0, the usual JPA marker for optimistic
	// locking.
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

	public String getNo_() {
		return no_;
	}

	public void setNo_(String no_) {
		this.no_ = no_;
	}

	public String getParent_no_() {
		return parent_no_;
	}

	public void setParent_no_(String parent_no_) {
		this.parent_no_ = parent_no_;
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

	public String getPart_code_() {
		return part_code_;
	}

	public void setPart_code_(String part_code_) {
		this.part_code_ = part_code_;
	}

	public Double getNeed_num_() {
		return need_num_;
	}

	public void setNeed_num_(Double need_num_) {
		this.need_num_ = need_num_;
	}

	public Double getCur_stock_() {
		return cur_stock_;
	}

	public void setCur_stock_(Double cur_stock_) {
		this.cur_stock_ = cur_stock_;
	}

	public TranNaTotalEntity.NaTotalType getType_() {
		return type_;
	}

	public void setType_(TranNaTotalEntity.NaTotalType type_) {
		this.type_ = type_;
	}

	public Datetime getOutDate_() {
		return OutDate_;
	}

	public void setOutDate_(Datetime outDate_) {
		OutDate_ = outDate_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}

	// Runs the parent hook first, then sets corp_no_ unconditionally and fills no_ and type_ only
	// when the caller left them empty.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		// Utils.isEmpty covers a missing detail number, so a caller-supplied no_ is kept; for
		// example no_ null gets a generated value, no_ set to a ten-digit string stays as is.
		if (Utils.isEmpty(this.no_)) {
			this.setNo_(getNaDetailNo());
		}
		// A null type becomes 材料 before insert, because type_ is a non-nullable column; any type
		// the caller set is kept.
		if (type_ == null) {
			this.setType_(TranNaTotalEntity.NaTotalType.材料);
		}
	}

	// Asks Utils.getNumRandom for 10 characters, matching the length of 10 declared on the no_
	// column; public, so callers can also pre-assign a number before insert.
	public String getNaDetailNo() {
		return Utils.getNumRandom(10);
	}

}
