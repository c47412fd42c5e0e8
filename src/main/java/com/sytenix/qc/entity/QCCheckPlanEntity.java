/*
 * Maps one row of qc_check_plan, which holds one check item of a QC category's plan: how the item
 * is inspected (method, mode, level, sample quantity, AQL, tool, result type), a size with upper
 * and lower allowances, the CRI/MAJ/MIN values, and required and enabled flags. onInsertPost fills
 * the account and both create and update stamps from the session handle, and onUpdatePost
 * refreshes only the update stamps. version_ is the JPA version column. All other fields are plain
 * values that the caller sets through the accessors.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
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
 * Which check items a QC category inspects, and how. The key is the category and the check code.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "category_code_", "check_code_" }, corpNo = true)
@Table(name = QCCheckPlanEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_category_check", columnList = "corp_no_,category_code_,check_code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("检验方案")
public class QCCheckPlanEntity extends CustomEntity {
	// The @Table annotation reads this constant, so the table name is kept in one place.
	public static final String TABLE = "qc_check_plan";

	// The enums below are stored by ordinal, so keep their order.
	public enum QCCheckPlanMethodEnum {
		/**
		 * By ordinal 全检 is 0 and 抽检 is 1, so appending a value at the end is harmless but
		 * reordering changes how stored rows read back.
		 */
		全检, 抽检
	}

	// 正常 is 0, 加严 1 and 放宽 2; a value added in the middle would shift every later ordinal already
	// stored.
	public enum QCCheckPlanModeEnum {
		正常, 加严, 放宽
	}

	// Inspection levels: general G1-G3 and special S1-S4.
	public enum QCCheckPlanStandardEnum {
		/**
		 * G1 to G3 are ordinals 0 to 2 and S1 to S4 are 3 to 6, so a stored 3 reads back as S1.
		 */
		G1, G2, G3, S1, S2, S3, S4
	}

	// 计数 is stored as 0 and 计量 as 1.
	public enum QCCheckPlanResultTypeEnum {
		计数, 计量
	}

	// Generated surrogate id with its own unique PRIMARY index; rows are looked up by the corp,
	// category and check key instead.
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	// onInsertPost overwrites this from handle.getCorpNo(), so a value a caller sets before insert
	// does not survive.
	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	// With corp_no_ and check_code_ this forms the unique index uk_corp_category_check, so a
	// category can list a check code only once per account and a duplicate insert fails on that
	// index.
	@Column(name = "类别代码", length = 10, nullable = false)
	private String category_code_;

	@Column(name = "检验代码", length = 10, nullable = false)
	private String check_code_;

	@Column(name = "检验方式", length = 11)
	private QCCheckPlanMethodEnum method_;

	@Column(name = "检验模式", length = 11)
	private QCCheckPlanModeEnum mode_;

	@Column(name = "检验水准", length = 11)
	private QCCheckPlanStandardEnum standard_;

	// Not declared nullable = false, so like the other plan values it may be null and the getter
	// then returns null.
	@Column(name = "抽检数量", precision = 18, scale = 4)
	private Double num_;

	@Column(name = "AQL", precision = 18, scale = 4)
	private Double aql_;

	@Column(name = "检验工具", length = 30)
	private String tool_;

	@Column(name = "结果类型", length = 11)
	private QCCheckPlanResultTypeEnum result_type_;

	@Column(name = "标准尺寸", precision = 18, scale = 4)
	private Double scale_;

	@Column(name = "允许上限（+）", precision = 18, scale = 4)
	private Double allow_up_;

	@Column(name = "允许下限（-）", precision = 18, scale = 4)
	private Double allow_down_;

	@Column(name = "CRI", precision = 18, scale = 4)
	private Double cri_;

	@Column(name = "MAJ", precision = 18, scale = 4)
	private Double maj_;

	@Column(name = "MIN", precision = 18, scale = 4)
	private Double min_;

	// Declares 0 (false) as its default; the getter can still return null when the row holds no
	// value.
	@Column(name = "必填否", length = 1)
	@Describe(def = "0")
	private Boolean required_;

	// nullable = false, and neither hook sets it, so the caller must set it before insert.
	@Column(name = "启用否", length = 1, nullable = false)
	private Boolean enable_;

	@Column(name = "备注", length = 100)
	private String remark_;

	// JPA version column, required to be non-null.
	@Version
	@Column(name = "当前版本", length = 11, nullable = false)
	private Integer version_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime update_time_;

	// The account and the stamps come from the session, so callers leave them unset.
	@Override
	public void onInsertPost(IHandle handle) {
		// The parent hook runs first, then the account and all four stamps are set; the two new
		// Datetime() calls are separate, so create and update times may differ slightly.
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_user_(handle.getUserCode());
		this.setCreate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Only the update stamps change here, so create_user_ and create_time_ keep the values
		// written at insert.
		super.onUpdatePost(handle);
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer UID_) {
		this.UID_ = UID_;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	public void setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
	}

	public String getCategory_code_() {
		return category_code_;
	}

	public void setCategory_code_(String category_code_) {
		this.category_code_ = category_code_;
	}

	public String getCheck_code_() {
		return check_code_;
	}

	public void setCheck_code_(String check_code_) {
		this.check_code_ = check_code_;
	}

	public QCCheckPlanMethodEnum getMethod_() {
		return method_;
	}

	public void setMethod_(QCCheckPlanMethodEnum method_) {
		this.method_ = method_;
	}

	public QCCheckPlanModeEnum getMode_() {
		return mode_;
	}

	public void setMode_(QCCheckPlanModeEnum mode_) {
		this.mode_ = mode_;
	}

	public QCCheckPlanStandardEnum getStandard_() {
		return standard_;
	}

	public void setStandard_(QCCheckPlanStandardEnum standard_) {
		this.standard_ = standard_;
	}

	public Double getNum_() {
		return num_;
	}

	public void setNum_(Double num_) {
		this.num_ = num_;
	}

	public Double getAql_() {
		return aql_;
	}

	public void setAql_(Double aql_) {
		this.aql_ = aql_;
	}

	public String getTool_() {
		return tool_;
	}

	public void setTool_(String tool_) {
		this.tool_ = tool_;
	}

	public QCCheckPlanResultTypeEnum getResult_type_() {
		return result_type_;
	}

	public void setResult_type_(QCCheckPlanResultTypeEnum result_type_) {
		this.result_type_ = result_type_;
	}

	public Double getScale_() {
		return scale_;
	}

	public void setScale_(Double scale_) {
		this.scale_ = scale_;
	}

	public Double getAllow_up_() {
		return allow_up_;
	}

	public void setAllow_up_(Double allow_up_) {
		this.allow_up_ = allow_up_;
	}

	public Double getAllow_down_() {
		return allow_down_;
	}

	public void setAllow_down_(Double allow_down_) {
		this.allow_down_ = allow_down_;
	}

	public Double getCri_() {
		return cri_;
	}

	public void setCri_(Double cri_) {
		this.cri_ = cri_;
	}

	public Double getMaj_() {
		return maj_;
	}

	public void setMaj_(Double maj_) {
		this.maj_ = maj_;
	}

	public Double getMin_() {
		return min_;
	}

	public void setMin_(Double min_) {
		this.min_ = min_;
	}

	// Returns the boxed Boolean, so unboxing it to boolean when the column is empty throws
	// NullPointerException.
	public Boolean getRequired_() {
		return required_;
	}

	public void setRequired_(Boolean required_) {
		this.required_ = required_;
	}

	// Returns the boxed Boolean; unboxing a null value throws NullPointerException.
	public Boolean getEnable_() {
		return enable_;
	}

	public void setEnable_(Boolean enable_) {
		this.enable_ = enable_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		this.remark_ = remark_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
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

	public String getUpdate_user_() {
		return update_user_;
	}

	public void setUpdate_user_(String update_user_) {
		this.update_user_ = update_user_;
	}

	public Datetime getUpdate_time_() {
		return update_time_;
	}

	// Any value set here is replaced by onUpdatePost on the next update.
	public void setUpdate_time_(Datetime update_time_) {
		this.update_time_ = update_time_;
	}
}
