/*
 * Maps one line row of the stepdeputeb MySQL table through private fields and plain getters and
 * setters that store and return values unchanged. The unique IX_CorpNo_ index over CorpNo_, TBNo_
 * and It_ makes the line number the discriminator within one document number. IX_PartCode_
 * supports finding lines by part within a corporation. The table has no TB_ column, so its
 * uniqueness rests on TBNo_ alone, not on a type and number pair.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Describe;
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

@Component
@Entity
@Table(name = "stepdeputeb", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "IX_CorpNo_", columnList = "CorpNo_,TBNo_,It_", unique = true),
		@Index(name = "IX_PartCode_", columnList = "CorpNo_,PartCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("工序报价单-单身")
public class Stepdeputeb extends CustomEntity {
	// UID_ here is a Long sized for 19 digits, unlike the Integer key of the brand entity.
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 19, nullable = false)
	private Long UID_;
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "单据编号", length = 20, nullable = false)
	private String TBNo_;
	@Column(name = "单序", length = 11, nullable = false)
	private Integer It_;
	@Column(name = "商品编号", length = 18, nullable = false)
	private String PartCode_;
	// Precision 18 with scale 4 allows up to 14 integer digits and 4 decimals. The field is a
	// Double, so a value such as 0.1 is held as a binary approximation before the column rounds
	// it.
	@Column(name = "报价", scale = 4, precision = 18, nullable = false)
	private Double OriUP_;
	// MinNum_ defaults to 0 and MaxNum_ to 99999, so a line saved without either holds the range 0
	// to 99999. Both columns are nullable, so their getters can still return null.
	@Column(name = "最小批量", scale = 4, precision = 18, nullable = true)
	@Describe(def = "0.0000")
	private Double MinNum_;
	@Column(name = "最大批量", scale = 4, precision = 18, nullable = true)
	@Describe(def = "99999.0000")
	private Double MaxNum_;
	@Column(name = "确认否", length = 1, nullable = false)
	private Boolean Final_;
	@Column(name = "备注", length = 100, nullable = true)
	private String Remark_;

	public Long getUID_() {
		return UID_;
	}

	public void setUID_(Long UID_) {
		this.UID_ = UID_;
	}

	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String corpNo_) {
		CorpNo_ = corpNo_;
	}

	public String getTBNo_() {
		return TBNo_;
	}

	public void setTBNo_(String tBNo_) {
		TBNo_ = tBNo_;
	}

	public Integer getIt_() {
		return It_;
	}

	public void setIt_(Integer it_) {
		It_ = it_;
	}

	public String getPartCode_() {
		return PartCode_;
	}

	public void setPartCode_(String partCode_) {
		PartCode_ = partCode_;
	}

	public Double getOriUP_() {
		return OriUP_;
	}

	public void setOriUP_(Double oriUP_) {
		OriUP_ = oriUP_;
	}

	public Double getMinNum_() {
		return MinNum_;
	}

	public void setMinNum_(Double minNum_) {
		MinNum_ = minNum_;
	}

	public Double getMaxNum_() {
		return MaxNum_;
	}

	public void setMaxNum_(Double maxNum_) {
		MaxNum_ = maxNum_;
	}

	public Boolean getFinal_() {
		return Final_;
	}

	public void setFinal_(Boolean final_) {
		Final_ = final_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}
}
