/*
 * Maps one row of t_make_material, a material requirement line for a step of a production order.
 * Each row records the part with its name, spec and unit, the per-unit usage, the required and
 * short quantities, purchase and inspection cycles, a delivery date and a linked purchase request
 * line. The entity key spans seven fields: company, department, line, process, order number, order
 * sequence and online date. The Table annotation, however, declares only the UID_ primary index,
 * so no unique index declared here backs that key. Unlike the other entities in this package, it
 * has no insert or update hooks and no audit columns. Every field, corp_no_ included, therefore
 * holds only what callers set through the setters.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(corpNo = true, fields = { "corp_no_", "dept_code_", "line_code_", "process_code_", "make_no_", "make_it_",
		"online_date_" })
@Table(name = MakeMaterialEntity.TABLE, indexes = @Index(name = "PRIMARY", columnList = "UID_", unique = true))
@SqlServer(type = SqlServerType.Mysql)
@Description("生产计划材料表")
public class MakeMaterialEntity extends CustomEntity {
	// The Table annotation reads this constant to name the table.
	public static final String TABLE = "t_make_material";

	// UID_ is the generated surrogate key and the only column with an index declared on this
	// class.
	@Id
	@GeneratedValue
	@Column(name = "", length = 11, nullable = false)
	private Integer UID_;

	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "生产中心", length = 10, nullable = false)
	private String dept_code_;

	@Column(name = "线别代码", length = 28, nullable = false)
	private String line_code_;

	@Column(name = "制程代码", length = 10, nullable = false)
	private String process_code_;

	@Column(name = "制令单号", length = 20, nullable = false)
	private String make_no_;

	// make_no_ and make_it_ together name an order line. Because online_date_ is also in the key,
	// rows for the same order line with different online dates are separate keys.
	@Column(name = "制序", length = 11, nullable = false)
	private Integer make_it_;

	@Column(name = "上线日期", nullable = false, columnDefinition = "datetime")
	private Datetime online_date_;

	// The column keeps 4 decimal places, but the field is a Java Double. In memory it is binary
	// floating point, so a value such as 0.1 is not held exactly before it is stored.
	@Column(name = "生产派工数量", precision = 18, scale = 4, nullable = false)
	private Double make_num_;

	@Column(name = "料品编号", length = 18, nullable = false)
	private String part_code_;

	@Column(name = "品名", length = 100, nullable = false)
	private String desc_;

	@Column(name = "规格", length = 250, nullable = false)
	private String spec_;

	@Column(name = "单位", length = 4, nullable = false)
	private String unit_;

	// This column keeps 6 decimal places, while the other quantity columns keep 4. The class does
	// not derive use_num_ or owe_num_ from make_num_ and base_num_; all three are stored as set.
	@Column(name = "单位用量", precision = 18, scale = 6, nullable = false)
	private Double base_num_;

	@Column(name = "需求用量", precision = 18, scale = 4, nullable = false)
	private Double use_num_;

	// This column has no nullable=false, so a null short quantity is possible and stays distinct
	// from zero.
	@Column(name = "欠料用量", precision = 18, scale = 4)
	private Double owe_num_;

	// The two cycles are plain integers. req_date_ is stored on its own and is not computed from
	// them or from online_date_ in this class.
	@Column(name = "采购周期", length = 11, nullable = false)
	private Integer pur_cycle_;

	@Column(name = "品检周期", length = 11, nullable = false)
	private Integer qc_cycle_;

	@Column(name = "交货日期", nullable = false, columnDefinition = "datetime")
	private Datetime req_date_;

	// Together with owe_num_, req_no_ and req_it_ are the only nullable columns, so a row can be
	// stored with no linked request line.
	@Column(name = "请购单号", length = 20)
	private String req_no_;

	@Column(name = "请购单序", length = 11)
	private Integer req_it_;

	// This is the row version column under the Jakarta Version annotation, and it is also settable
	// through setVersion_.
	@Version
	@Column(name = "行版本号", length = 11, nullable = false)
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

	public String getDept_code_() {
		return dept_code_;
	}

	public void setDept_code_(String dept_code_) {
		this.dept_code_ = dept_code_;
	}

	public String getLine_code_() {
		return line_code_;
	}

	public void setLine_code_(String line_code_) {
		this.line_code_ = line_code_;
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

	public Double getMake_num_() {
		return make_num_;
	}

	public void setMake_num_(Double make_num_) {
		this.make_num_ = make_num_;
	}

	public Datetime getOnline_date_() {
		return online_date_;
	}

	public void setOnline_date_(Datetime online_date_) {
		this.online_date_ = online_date_;
	}

	public String getProcess_code_() {
		return process_code_;
	}

	public void setProcess_code_(String process_code_) {
		this.process_code_ = process_code_;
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

	public Double getBase_num_() {
		return base_num_;
	}

	public void setBase_num_(Double base_num_) {
		this.base_num_ = base_num_;
	}

	public Double getUse_num_() {
		return use_num_;
	}

	public void setUse_num_(Double use_num_) {
		this.use_num_ = use_num_;
	}

	public Double getOwe_num_() {
		return owe_num_;
	}

	public void setOwe_num_(Double owe_num_) {
		this.owe_num_ = owe_num_;
	}

	public Integer getPur_cycle_() {
		return pur_cycle_;
	}

	public void setPur_cycle_(Integer pur_cycle_) {
		this.pur_cycle_ = pur_cycle_;
	}

	public Integer getQc_cycle_() {
		return qc_cycle_;
	}

	public void setQc_cycle_(Integer qc_cycle_) {
		this.qc_cycle_ = qc_cycle_;
	}

	public Datetime getReq_date_() {
		return req_date_;
	}

	public void setReq_date_(Datetime req_date_) {
		this.req_date_ = req_date_;
	}

	public String getReq_no_() {
		return req_no_;
	}

	public void setReq_no_(String req_no_) {
		this.req_no_ = req_no_;
	}

	public Integer getReq_it_() {
		return req_it_;
	}

	public void setReq_it_(Integer req_it_) {
		this.req_it_ = req_it_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}
}
