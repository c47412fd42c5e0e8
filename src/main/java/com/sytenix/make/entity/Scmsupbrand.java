/*
 * Maps one row of the scmsupbrand MySQL table to a plain Java object. Private fields carry the
 * columns, and each getter and setter pair reads or writes one field with no checks or conversion.
 * The table indexes and the entity key annotation declare how rows are identified, while @Describe
 * supplies the column defaults. The class fills no audit columns and validates nothing, so whoever
 * builds an instance sets every non-nullable field before it is saved.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The entity key is the pair CorpNo_ and Brand_, which matches the unique CorpNo_ index, so a
 * given Brand_ value can exist only once per corporation. UID_ is a separate generated surrogate
 * with its own unique index. The non-unique ShareMode_ index serves lookups of one corporation's
 * rows by share mode.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Brand_" }, corpNo = true)
@Table(name = "scmsupbrand", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "CorpNo_", columnList = "CorpNo_,Brand_", unique = true),
		@Index(name = "ShareMode_", columnList = "CorpNo_,ShareMode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("品牌商子品牌维护")
public class Scmsupbrand extends CustomEntity {
	// @GeneratedValue means the value comes from generation, not from callers, and it is distinct
	// from the business key of CorpNo_ plus Brand_.
	@Id
	@GeneratedValue
	@Column(name = "主键", length = 10, nullable = false)
	private Integer UID_;
	@Column(name = "企业编号", length = 10, nullable = false)
	private String CorpNo_;
	@Column(name = "品牌", length = 30, nullable = false)
	private String Brand_;
	// This is stored apart from CorpNo_, so the corporation owning the row and the corporation
	// recorded here can differ. It is not part of any index.
	@Column(name = "品牌商企业编号", length = 10, nullable = false)
	private String BrandCorpNo_;
	// The column is nullable but has a declared default of 0, so getIt_ can return either null or
	// 0.
	@Column(name = "显示次序", length = 11, nullable = true)
	@Describe(def = "0")
	private Integer It_;
	@Column(name = "管理性质", length = 11, nullable = false)
	@Describe(def = "0")
	private Integer Public_;
	@Column(name = "共享模式", length = 11, nullable = false)
	@Describe(def = "0")
	private Integer ShareMode_;
	// Unlike Disable_, this flag is nullable, so getStockShare_ can return null even though the
	// declared default is 0, that is, false.
	@Column(name = "库存分享", length = 1, nullable = true)
	@Describe(def = "0")
	private Boolean StockShare_;
	@Column(name = "停用", length = 1, nullable = false)
	@Describe(def = "0")
	private Boolean Disable_;
	@Column(name = "备注", length = 100, nullable = true)
	private String Remark_;
	@Column(name = "品牌Logo", length = 255, nullable = true)
	private String BrandLogo_;
	@Column(name = "拼音速查码", length = 30, nullable = true)
	private String PYCode_;
	// The audit columns from UpdateUser_ through UpdateKey_ are all non-nullable with no declared
	// default. This class has no insert or update hook to fill them.
	@Column(name = "更新人员", length = 10, nullable = false)
	private String UpdateUser_;
	@Column(name = "更新日期", columnDefinition = "datetime", nullable = false)
	private Datetime UpdateDate_;
	@Column(name = "建档人员", length = 10, nullable = false)
	private String AppUser_;
	@Column(name = "建档日期", columnDefinition = "datetime", nullable = false)
	private Datetime AppDate_;
	@Column(name = "更新ID", length = 38, nullable = false)
	private String UpdateKey_;

	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer UID_) {
		this.UID_ = UID_;
	}

	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String corpNo_) {
		CorpNo_ = corpNo_;
	}

	public String getBrand_() {
		return Brand_;
	}

	public void setBrand_(String brand_) {
		Brand_ = brand_;
	}

	public String getBrandCorpNo_() {
		return BrandCorpNo_;
	}

	public void setBrandCorpNo_(String brandCorpNo_) {
		BrandCorpNo_ = brandCorpNo_;
	}

	public Integer getIt_() {
		return It_;
	}

	public void setIt_(Integer it_) {
		It_ = it_;
	}

	public Integer getPublic_() {
		return Public_;
	}

	public void setPublic_(Integer public_) {
		Public_ = public_;
	}

	public Integer getShareMode_() {
		return ShareMode_;
	}

	public void setShareMode_(Integer shareMode_) {
		ShareMode_ = shareMode_;
	}

	public Boolean getStockShare_() {
		return StockShare_;
	}

	public void setStockShare_(Boolean stockShare_) {
		StockShare_ = stockShare_;
	}

	public Boolean getDisable_() {
		return Disable_;
	}

	public void setDisable_(Boolean disable_) {
		Disable_ = disable_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}

	public String getBrandLogo_() {
		return BrandLogo_;
	}

	public void setBrandLogo_(String brandLogo_) {
		BrandLogo_ = brandLogo_;
	}

	public String getPYCode_() {
		return PYCode_;
	}

	public void setPYCode_(String pYCode_) {
		PYCode_ = pYCode_;
	}

	public String getUpdateUser_() {
		return UpdateUser_;
	}

	public void setUpdateUser_(String updateUser_) {
		UpdateUser_ = updateUser_;
	}

	public Datetime getUpdateDate_() {
		return UpdateDate_;
	}

	public void setUpdateDate_(Datetime updateDate_) {
		UpdateDate_ = updateDate_;
	}

	public String getAppUser_() {
		return AppUser_;
	}

	public void setAppUser_(String appUser_) {
		AppUser_ = appUser_;
	}

	public Datetime getAppDate_() {
		return AppDate_;
	}

	public void setAppDate_(Datetime appDate_) {
		AppDate_ = appDate_;
	}

	public String getUpdateKey_() {
		return UpdateKey_;
	}

	public void setUpdateKey_(String updateKey_) {
		UpdateKey_ = updateKey_;
	}
}
