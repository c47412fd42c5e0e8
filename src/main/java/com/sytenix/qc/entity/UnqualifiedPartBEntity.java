/*
 * Maps one detail line of a document to a MySQL table, holding part, lot, quantity, a two-value
 * handling choice, a source number and a handling number. Each line is identified by company,
 * document number and line sequence, and a unique index backs that key next to the generated UID_
 * primary key. Callers fill fields through the setters. The insert hook then stamps the company
 * from the handle and supplies defaults for the not-null flag and quantity.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.EntityKey;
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
 * The entity key corp_no_, tb_no_, it_ matches the UK_corp_tbNo_it unique index, so two lines with
 * the same document number and line sequence in one company collide.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = UnqualifiedPartBEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_tbNo_it", columnList = "corp_no_,tb_no_,it_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("不合格品处理单身")
@LastModified(name = "张三", date = "2023-11-22")
public class UnqualifiedPartBEntity extends CustomEntity {
	// Referenced by the @Table annotation, so changing this value renames the mapped table.
	public static final String TABLE = "t_unqualified_part_b";

	// 处理意见：退货/让步接收
	public enum BhHSuggestion {
		/**
		 * suggestion_ can hold only these two constants; its column is not declared non-null, so a
		 * line may carry no choice.
		 */
		退货, 让步接收;
	}

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "帐套", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "单据编号", length = 20, nullable = false)
	private String tb_no_;

	// Part of the unique key, so each line sequence must be distinct within one document of one
	// company.
	@Column(name = "单序", length = 11, nullable = false)
	private Integer it_;

	@Column(name = "料号", length = 18, nullable = false)
	private String part_code_;

	@Column(name = "品名", length = 100)
	private String desc_;

	@Column(name = "规格", length = 250)
	private String spec_;

	@Column(name = "批号", length = 30)
	private String lot_no_;

	// Not null with scale 4; onInsertPost stores 0 when it is left null, so a line inserted
	// without a quantity saves 0.0.
	@Column(name = "数量", precision = 18, scale = 4, nullable = false)
	private Double num_;

	@Column(name = "处理意见", length = 11)
	private BhHSuggestion suggestion_;

	@Column(name = "摘要", length = 100)
	private String subject_;

	@Column(name = "来源单号", length = 20)
	private String src_no_;

	@Column(name = "处理单号", length = 20)
	private String do_no_;

	// Not null; defaulted to false on insert when unset.
	@Column(name = "是否生效", length = 1, nullable = false)
	private Boolean final_;

	@Column(name = "备注", length = 100)
	private String remark_;

	// Marked @Version for optimistic version checks; no accessor is declared here, so it is
	// reached only through the mapping.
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

	public String getLot_no_() {
		return lot_no_;
	}

	public void setLot_no_(String lot_no_) {
		this.lot_no_ = lot_no_;
	}

	public Double getNum_() {
		return num_;
	}

	public void setNum_(Double num_) {
		this.num_ = num_;
	}

	public BhHSuggestion getSuggestion_() {
		return suggestion_;
	}

	public void setSuggestion_(BhHSuggestion suggestion_) {
		this.suggestion_ = suggestion_;
	}

	public String getSubject_() {
		return subject_;
	}

	public void setSubject_(String subject_) {
		this.subject_ = subject_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
	}

	public String getSrc_no_() {
		return src_no_;
	}

	public void setSrc_no_(String src_no_) {
		this.src_no_ = src_no_;
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}

	public String getDo_no_() {
		return do_no_;
	}

	public void setDo_no_(String do_no_) {
		this.do_no_ = do_no_;
	}

	@Override
	public void onInsertPost(IHandle handle) {
		// The parent hook runs first; then corp_no_ is always replaced by the handle's company, so
		// a company set by the caller does not survive the insert.
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());

		// Defaults apply only to nulls; an explicit true flag or a quantity such as 5.0 is kept.
		if (this.getFinal_() == null) {
			this.setFinal_(false);
		}
		if (this.getNum_() == null) {
			this.setNum_(0D);
		}
	}
}
