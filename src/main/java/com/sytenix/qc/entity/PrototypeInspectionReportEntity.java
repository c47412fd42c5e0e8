/*
 * Maps one row of t_prototype_inspection_report: a header with document number, date, status and
 * order references, then checklist groups made of boolean ticks and short free-text fields, closed
 * by audit stamps and a version counter. Rows are unique per corp and document number through
 * uk_corp_tbno, idx_corp_date covers corp plus date lookups, and UID_ is the generated key. The
 * two hooks fill the account and the user and time stamps from the session, so callers only supply
 * business values. Everything else is plain getters and setters that store values with no checks,
 * leaving lengths and non-null rules to the database.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
 * Prototype inspection report (样机检测单, PIR): what a sample of a work order was checked for. status_ is
 * 0 draft, 1 effective, 2 in signing, -1 void.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = PrototypeInspectionReportEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_tbno", columnList = "corp_no_,tb_no_", unique = true),
		@Index(name = "idx_corp_date", columnList = "corp_no_,tb_date_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("样机检测单")
public class PrototypeInspectionReportEntity extends CustomEntity {
	// Referenced by the @Table annotation, so renaming the table here renames it for the mapping
	// as well; being public, other code can name the table through it.
	public static final String TABLE = "t_prototype_inspection_report";

	// Generated surrogate key, unique through the PRIMARY index; @EntityKey instead names corp_no_
	// plus tb_no_ as the key this entity is looked up by.
	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	// Overwritten from the session in onInsertPost, so a value set before insert never reaches the
	// row; onUpdatePost leaves it untouched, so a row keeps the account it was created in.
	@Column(name = "帐套代码", length = 10, nullable = false)
	private String corp_no_;

	// Unique inside a corp through uk_corp_tbno, so a second insert with the same corp and number
	// is rejected by the database; at most 20 characters.
	@Column(name = "单据编号", length = 20, nullable = false)
	private String tb_no_;

	// Stored as a plain SQL date with no time part; together with corp_no_ it forms idx_corp_date,
	// so queries on one corp's dates can use that index.
	@Column(name = "下单日期", nullable = false, columnDefinition = "date")
	private FastDate tb_date_;

	// Not nullable and given no default here, and neither hook sets it, so the caller has to
	// choose a status code before the first insert.
	@Column(name = "单据状态", length = 11, nullable = false)
	private Integer status_;

	// Work order number as free text up to 100 characters; nothing in this class checks that the
	// order exists, and the same holds for ord_no_ below.
	@Column(name = "工单号", length = 100)
	private String manage_no_;

	@Column(name = "销售订单号", length = 100)
	private String ord_no_;

	@Column(name = "套件型号", length = 100)
	private String kit_model_;

	// Inspecting department as free text, not a key to another table.
	@Column(name = "检验部门", length = 100)
	private String inspection_dept_;

	// The three FastDate fields engineering_time_, confirm_time_ and product_time_ are date-only
	// despite their names, so any time of day is not kept.
	@Column(name = "工程送检时间", columnDefinition = "date")
	private FastDate engineering_time_;

	@Column(name = "产品型号", length = 100)
	private String product_model_;

	@Column(name = "出货地", length = 100)
	private String shipment_place_;

	// First of the one-character boolean ticks; like every tick below it is declared with def "0"
	// through @Describe and has no nullable=false, so the Java value can still be null.
	@Column(name = "是否生产有送样", length = 1)
	@Describe(def = "0")
	private Boolean is_submission_;

	@Column(name = "首件确认时间", columnDefinition = "date")
	private FastDate confirm_time_;

	@Column(name = "生产首样送检时间", columnDefinition = "date")
	private FastDate product_time_;

	// ic_checkbox1_ to ic_checkbox4_ are the inspection categories in their labels: development
	// prototype, production prototype, software test and software confirmation; nothing here stops
	// several being ticked together.
	@Column(name = "检验类别：开发样机", length = 1)
	@Describe(def = "0")
	private Boolean ic_checkbox1_;

	@Column(name = "检验类别：生产样机", length = 1)
	@Describe(def = "0")
	private Boolean ic_checkbox2_;

	@Column(name = "检验类别：软件检测", length = 1)
	@Describe(def = "0")
	private Boolean ic_checkbox3_;

	@Column(name = "检验类别：软件确认", length = 1)
	@Describe(def = "0")
	private Boolean ic_checkbox4_;

	// Tick for whether a change notice exists; the notice itself is not held in this entity.
	@Column(name = "有无更改通知", length = 1)
	@Describe(def = "0")
	private Boolean is_change_notice_;

	// The ds_ fields hold the screen block from their labels: model and spec, resolution capped at
	// 30 characters, logic board, and the screen grade the order requires, all as text.
	@Column(name = "型号规格", length = 100)
	private String ds_spec_;

	@Column(name = "分辨率", length = 30)
	private String ds_resolving_power_;

	@Column(name = "逻辑板", length = 100)
	private String ds_logic_board_;

	@Column(name = "订单屏等级要求", length = 100)
	private String ds_level_require_;

	// The m_ fields hold the board block: Android version, DDR+EMMC, software version, board model
	// and default language, each free text up to 100 characters.
	@Column(name = "安卓版本", length = 100)
	private String m_android_version_;

	@Column(name = "DDR+EMMC", length = 100)
	private String m_ddr_;

	@Column(name = "软件版本", length = 100)
	private String m_software_version_;

	@Column(name = "主板型号", length = 100)
	private String m_model_;

	@Column(name = "默认语言", length = 100)
	private String m_default_language_;

	// DC back-test result as text, while the four readings after it are numbers.
	@Column(name = "DC反测", length = 100)
	private String pt_dc_backtesting_;

	// The pt_ readings are Double fields mapped with precision 18 and scale 4, so four decimal
	// places survive storage; under MySQL's rounding a value of 12.34567 comes back as 12.3457.
	@Column(name = "灯条电压V", precision = 18, scale = 4)
	private Double pt_lamp_voltage_;

	@Column(name = "功率W", precision = 18, scale = 4)
	private Double pt_power_;

	@Column(name = "亮度cd/m²", precision = 18, scale = 4)
	private Double pt_brightness_;

	@Column(name = "电流MA", precision = 18, scale = 4)
	private Double pt_current_;

	// AC 90-240 voltage test kept as text, so a range or a pass remark fits but no numeric
	// comparison is possible.
	@Column(name = "AC90-240电压测试", length = 100)
	private String pt_voltage_test_;

	// The rc_ block: two confirmation ticks for key function and the 6-12 m distance, the remote's
	// model and code value as text, and a tick for silk-screen printing.
	@Column(name = "遥控器按键功能确认", length = 1)
	@Describe(def = "0")
	private Boolean rc_button_confirm_;

	@Column(name = "遥控6-12M距离确认", length = 1)
	@Describe(def = "0")
	private Boolean rc_distance_confirm_;

	@Column(name = "型号", length = 100)
	private String rc_model_;

	@Column(name = "码值", length = 100)
	private String rc_code_value_;

	@Column(name = "是否丝印", length = 1)
	@Describe(def = "0")
	private Boolean rc_is_screen_printing_;

	// The pc_ block stores plug style, cross-section area and cord length as text, so units travel
	// inside the value rather than in the column.
	@Column(name = "AC电源线插头样式", length = 100)
	private String pc_style_;

	@Column(name = "电源线：横截面积", length = 100)
	private String pc_s_area_;

	@Column(name = "电源线长度", length = 100)
	private String pc_length_;

	// Tick for the fish-clip cable, the only boolean in the pc_ block.
	@Column(name = "鱼夹线", length = 1)
	@Describe(def = "0")
	private Boolean pc_fish_clip_;

	// s_checkbox1_ to s_checkbox7_ tick the broadcast standards in their labels (PAL, SECAM, NTSC,
	// DVB-T2, DVB-S2, ATSC, ISDB-T); any combination may be stored, and s_default_ names the
	// default one as text.
	@Column(name = "制式：PAL", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox1_;

	@Column(name = "制式：SECAM", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox2_;

	@Column(name = "制式：NTSC", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox3_;

	@Column(name = "制式：DVB-T2", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox4_;

	@Column(name = "制式：DVB-S2", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox5_;

	@Column(name = "制式：ATSC", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox6_;

	@Column(name = "制式：ISDB-T", length = 1)
	@Describe(def = "0")
	private Boolean s_checkbox7_;

	@Column(name = "制式：默认", length = 100)
	private String s_default_;

	// The c_ block: power-on standby and power-on start, then a customer-specified boot logo with
	// its content text in c_content_, and no customer logo; nothing here keeps the paired options
	// exclusive.
	@Column(name = "特性：上电待机", length = 1)
	@Describe(def = "0")
	private Boolean c_checkbox1_;

	@Column(name = "特性：上电开机", length = 1)
	@Describe(def = "0")
	private Boolean c_checkbox2_;

	@Column(name = "特性：有客户指定开机LOGO", length = 1)
	@Describe(def = "0")
	private Boolean c_checkbox3_;

	// Boot logo content text, up to 100 characters; stored whether or not c_checkbox3_ is ticked.
	@Column(name = "特性：开机LOGO内容", length = 100)
	private String c_content_;

	@Column(name = "特性：无客户指定开机LOGO", length = 1)
	@Describe(def = "0")
	private Boolean c_checkbox4_;

	// Start of the fi_ confirmation ticks, one per function the labels name (image and sound per
	// input, HDMI, ARC, USB, voice, Bluetooth, apps, screen mirroring and more); each is an
	// independent yes/no.
	@Column(name = "ATV/DTV-T2-S2-C图像声音确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_atv_dtv_confirm_;

	@Column(name = "HDMI确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_hdmi_confirm_;

	@Column(name = "ARC确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_arc_confirm_;

	@Column(name = "YPBPR图像声音确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_ypbpr_confirm_;

	@Column(name = "PCAUDIOIN VGA图像声音确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_vga_confirm_;

	@Column(name = "USB确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_usb_confirm_;

	@Column(name = "语音确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_voice_confirm_;

	@Column(name = "COAXIAL确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_coaxial_confirm_;

	@Column(name = "CI确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_ci_confirm_;

	@Column(name = "杜比确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_dolby_confirm_;

	@Column(name = "AV图像声音确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_av_confirm_;

	@Column(name = "EARPHONE确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_earphone_confirm_;

	@Column(name = "蓝牙确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_bluetooth_confirm_;

	@Column(name = "按键功能确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_key_confirm_;

	@Column(name = "内置LOGO确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_in_logo_confirm_;

	@Column(name = "APP确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_app_confirm_;

	@Column(name = "网络有线 无线WIFI确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_network_confirm_;

	@Column(name = "安卓投屏确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_android_confirm_;

	@Column(name = "苹果投屏确认", length = 1)
	@Describe(def = "0")
	private Boolean fi_iphone_confirm_;

	// Tick for the reproducibility check over AV, HDMI, TV and VGA as named in its label.
	@Column(name = "重现率：AV HDMA TV VGA", length = 1)
	@Describe(def = "0")
	private Boolean fi_reproducibility_confirm_;

	// Network remote mouse key tick; fi_mouse_button_ just below holds the text whose label reads
	// 其它 (other).
	@Column(name = "网络遥控鼠标键", length = 1)
	@Describe(def = "0")
	private Boolean fi_m_checkbox1_;

	@Column(name = "其它：", length = 100)
	private String fi_mouse_button_;

	// The pm_cm_ ticks are the whole-unit packing options base, wall bracket and CKD, with
	// pm_cm_other_ as free text for anything else.
	@Column(name = "整机：底座", length = 1)
	@Describe(def = "0")
	private Boolean pm_cm_checkbox1_;

	@Column(name = "整机：挂架", length = 1)
	@Describe(def = "0")
	private Boolean pm_cm_checkbox2_;

	@Column(name = "整机：CKD", length = 1)
	@Describe(def = "0")
	private Boolean pm_cm_checkbox3_;

	@Column(name = "整机：其它", length = 100)
	private String pm_cm_other_;

	// Battery kept as text of at most 30 characters, with pm_b_other_ for extra remarks.
	@Column(name = "电池", length = 30)
	private String pm_battery_;

	@Column(name = "电池：其它", length = 100)
	private String pm_b_other_;

	// The pm_ib_ ticks are inner-box types: brand, neutral and OEM customer-specific, with
	// pm_ib_other_ as free text; several may be ticked at once.
	@Column(name = "内箱：品牌", length = 1)
	@Describe(def = "0")
	private Boolean pm_ib_checkbox1_;

	@Column(name = "内箱：中性", length = 1)
	@Describe(def = "0")
	private Boolean pm_ib_checkbox2_;

	@Column(name = "内箱：OEM客户专用", length = 1)
	@Describe(def = "0")
	private Boolean pm_ib_checkbox3_;

	@Column(name = "内箱：其它", length = 100)
	private String pm_ib_other_;

	// The pm_pb_ ticks cover bag types PE, EPE, PO and an extra outer PE bag; pm_pb_checkbox5_
	// instead carries the label 整机：打带 for strapping the whole unit.
	@Column(name = "包装袋：PE袋", length = 1)
	@Describe(def = "0")
	private Boolean pm_pb_checkbox1_;

	@Column(name = "包装袋：EPE袋", length = 1)
	@Describe(def = "0")
	private Boolean pm_pb_checkbox2_;

	@Column(name = "包装袋：PO袋", length = 1)
	@Describe(def = "0")
	private Boolean pm_pb_checkbox3_;

	@Column(name = "包装袋：加外PE袋", length = 1)
	@Describe(def = "0")
	private Boolean pm_pb_checkbox4_;

	@Column(name = "整机：打带", length = 1)
	@Describe(def = "0")
	private Boolean pm_pb_checkbox5_;

	// Free text for other bag types.
	@Column(name = "包装袋：其它", length = 100)
	private String pm_pb_ohter_;

	// Start of the accessory ticks: manual, warranty card, base screws, wall screws, adapter plus
	// cable and stickers, followed by pm_other_ as free text.
	@Column(name = "说明书", length = 1)
	@Describe(def = "0")
	private Boolean pm_instructions_;

	@Column(name = "保修卡", length = 1)
	@Describe(def = "0")
	private Boolean pm_warranty_card_;

	@Column(name = "底座螺丝", length = 1)
	@Describe(def = "0")
	private Boolean pm_base_screw_;

	@Column(name = "壁挂螺丝", length = 1)
	@Describe(def = "0")
	private Boolean pm_wall_mounted_screws_;

	@Column(name = "适配器+线", length = 1)
	@Describe(def = "0")
	private Boolean pm_adapter_cable_;

	@Column(name = "贴纸", length = 1)
	@Describe(def = "0")
	private Boolean pm_stickers_;

	@Column(name = "其它", length = 100)
	private String pm_other_;

	// The o_ ticks list the labels applied to the unit as their captions name them, such as rear
	// nameplate, function sticker, power cord sticker, PASS and ROHS papers, front frame and
	// warning stickers, with o_other_ as free text.
	@Column(name = "后铭牌", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox1_;

	@Column(name = "功能贴", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox2_;

	@Column(name = "电源线贴纸", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox3_;

	@Column(name = "PASS纸", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox4_;

	@Column(name = "ROHS纸", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox5_;

	@Column(name = "2024", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox6_;

	@Column(name = "前框贴", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox7_;

	@Column(name = "警告贴", length = 1)
	@Describe(def = "0")
	private Boolean o_checkbox8_;

	@Column(name = "其它", length = 100)
	private String o_other_;

	// The l_ ticks record the level check: forward tilt, backward tilt, uneven left to right, and
	// vertical.
	@Column(name = "水平：整机前倾", length = 1)
	@Describe(def = "0")
	private Boolean l_checkbox1_;

	@Column(name = "水平：整机后倾", length = 1)
	@Describe(def = "0")
	private Boolean l_checkbox2_;

	@Column(name = "水平：左右不平", length = 1)
	@Describe(def = "0")
	private Boolean l_checkbox3_;

	@Column(name = "水平：垂直", length = 1)
	@Describe(def = "0")
	private Boolean l_checkbox4_;

	// The pd_ ticks record who confirmed the PQ picture, by business, engineering or quality, with
	// pd_ohter_ as free text.
	@Column(name = "PQ画：业务确定", length = 1)
	@Describe(def = "0")
	private Boolean pd_checkbox1_;

	@Column(name = "PQ画：工程确认", length = 1)
	@Describe(def = "0")
	private Boolean pd_checkbox2_;

	@Column(name = "PQ画：品质确认", length = 1)
	@Describe(def = "0")
	private Boolean pd_checkbox3_;

	@Column(name = "PQ画：其它", length = 100)
	private String pd_ohter_;

	// Its label, 前框：无LOGO, marks a front frame without a logo; ff_logo_ below holds the logo text
	// when there is one.
	@Column(name = "前框：无LOGO", length = 1)
	@Describe(def = "0")
	private Boolean ff_has_logo_;

	@Column(name = "前框：LOGO", length = 100)
	private String ff_logo_;

	// Black front frame tick; ff_other_color_ holds any other colour as text.
	@Column(name = "前框：黑", length = 1)
	@Describe(def = "0")
	private Boolean ff_black_;

	@Column(name = "前框：其它颜色", length = 100)
	private String ff_other_color_;

	// Two free-text areas of 1000 characters, ten times the usual 100, for appearance notes and
	// other issues.
	@Column(name = "内外观", length = 1000)
	private String internal_and_external_;

	@Column(name = "其它问题点", length = 1000)
	private String other_issues_;

	// Set in onInsertPost from the session user code, at most 10 characters and not nullable, so
	// an insert that skips the hook would fail on this column.
	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	// Stamped once at insert; onUpdatePost does not change it.
	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	// Set in both hooks, so a new row starts with the same user in create_user_ and update_user_.
	@Column(name = "更新人员", length = 10, nullable = false)
	private String update_user_;

	@Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
	private Datetime update_time_;

	// Marked with JPA's @Version as the row's version counter, not nullable; neither hook here
	// touches it.
	@Version
	@Column(name = "当前版本", length = 11, nullable = false)
	private Integer version_;

	// The account and the stamps come from the session, so callers leave them unset.
	@Override
	public void onInsertPost(IHandle handle) {
		// The parent hook runs first, so the stamps written after it are the ones that stay even
		// if the parent set any of these fields.
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_user_(handle.getUserCode());
		// create_time_ and update_time_ come from two separate new Datetime() calls, so on insert
		// they can differ by the short time between them.
		this.setCreate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	@Override
	public void onUpdatePost(IHandle handle) {
		// Only the update pair is restamped; corp_no_, create_user_ and create_time_ keep the
		// values stored at insert.
		super.onUpdatePost(handle);
		this.setUpdate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
	}

	// Returns the boxed key, null on an entity that has not been given one yet.
	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer UID_) {
		this.UID_ = UID_;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	// Any value passed here before insert is replaced in onInsertPost by the session's corp.
	public void setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
	}

	public String getTb_no_() {
		return tb_no_;
	}

	// No length or uniqueness check here; more than 20 characters or a duplicate within the corp
	// is left to the database to reject.
	public void setTb_no_(String tb_no_) {
		this.tb_no_ = tb_no_;
	}

	public FastDate getTb_date_() {
		return tb_date_;
	}

	public void setTb_date_(FastDate tb_date_) {
		this.tb_date_ = tb_date_;
	}

	// Boxed: comparing with an int, e.g. getStatus_() == 1, unboxes and throws
	// NullPointerException when status_ is null, so check for null first.
	public Integer getStatus_() {
		return status_;
	}

	// Takes any integer; whether it is one of the codes in the class comment is not checked here.
	public void setStatus_(Integer status_) {
		this.status_ = status_;
	}

	public String getManage_no_() {
		return manage_no_;
	}

	public void setManage_no_(String manage_no_) {
		this.manage_no_ = manage_no_;
	}

	public String getOrd_no_() {
		return ord_no_;
	}

	public void setOrd_no_(String ord_no_) {
		this.ord_no_ = ord_no_;
	}

	public String getKit_model_() {
		return kit_model_;
	}

	public void setKit_model_(String kit_model_) {
		this.kit_model_ = kit_model_;
	}

	public String getInspection_dept_() {
		return inspection_dept_;
	}

	public void setInspection_dept_(String inspection_dept_) {
		this.inspection_dept_ = inspection_dept_;
	}

	public FastDate getEngineering_time_() {
		return engineering_time_;
	}

	public void setEngineering_time_(FastDate engineering_time_) {
		this.engineering_time_ = engineering_time_;
	}

	public String getProduct_model_() {
		return product_model_;
	}

	public void setProduct_model_(String product_model_) {
		this.product_model_ = product_model_;
	}

	public String getShipment_place_() {
		return shipment_place_;
	}

	public void setShipment_place_(String shipment_place_) {
		this.shipment_place_ = shipment_place_;
	}

	// Returns a boxed Boolean, so using it directly in an if throws NullPointerException when the
	// field is null; the same holds for every tick getter below.
	public Boolean getIs_submission_() {
		return is_submission_;
	}

	public void setIs_submission_(Boolean is_submission_) {
		this.is_submission_ = is_submission_;
	}

	public FastDate getConfirm_time_() {
		return confirm_time_;
	}

	public void setConfirm_time_(FastDate confirm_time_) {
		this.confirm_time_ = confirm_time_;
	}

	public FastDate getProduct_time_() {
		return product_time_;
	}

	public void setProduct_time_(FastDate product_time_) {
		this.product_time_ = product_time_;
	}

	public Boolean getIc_checkbox1_() {
		return ic_checkbox1_;
	}

	public void setIc_checkbox1_(Boolean ic_checkbox1_) {
		this.ic_checkbox1_ = ic_checkbox1_;
	}

	public Boolean getIc_checkbox2_() {
		return ic_checkbox2_;
	}

	public void setIc_checkbox2_(Boolean ic_checkbox2_) {
		this.ic_checkbox2_ = ic_checkbox2_;
	}

	public Boolean getIc_checkbox3_() {
		return ic_checkbox3_;
	}

	public void setIc_checkbox3_(Boolean ic_checkbox3_) {
		this.ic_checkbox3_ = ic_checkbox3_;
	}

	public Boolean getIc_checkbox4_() {
		return ic_checkbox4_;
	}

	public void setIc_checkbox4_(Boolean ic_checkbox4_) {
		this.ic_checkbox4_ = ic_checkbox4_;
	}

	public Boolean getIs_change_notice_() {
		return is_change_notice_;
	}

	public void setIs_change_notice_(Boolean is_change_notice_) {
		this.is_change_notice_ = is_change_notice_;
	}

	public String getDs_spec_() {
		return ds_spec_;
	}

	public void setDs_spec_(String ds_spec_) {
		this.ds_spec_ = ds_spec_;
	}

	public String getDs_resolving_power_() {
		return ds_resolving_power_;
	}

	public void setDs_resolving_power_(String ds_resolving_power_) {
		this.ds_resolving_power_ = ds_resolving_power_;
	}

	public String getDs_logic_board_() {
		return ds_logic_board_;
	}

	public void setDs_logic_board_(String ds_logic_board_) {
		this.ds_logic_board_ = ds_logic_board_;
	}

	public String getDs_level_require_() {
		return ds_level_require_;
	}

	public void setDs_level_require_(String ds_level_require_) {
		this.ds_level_require_ = ds_level_require_;
	}

	public String getM_android_version_() {
		return m_android_version_;
	}

	public void setM_android_version_(String m_android_version_) {
		this.m_android_version_ = m_android_version_;
	}

	public String getM_ddr_() {
		return m_ddr_;
	}

	public void setM_ddr_(String m_ddr_) {
		this.m_ddr_ = m_ddr_;
	}

	public String getM_software_version_() {
		return m_software_version_;
	}

	public void setM_software_version_(String m_software_version_) {
		this.m_software_version_ = m_software_version_;
	}

	public String getM_model_() {
		return m_model_;
	}

	public void setM_model_(String m_model_) {
		this.m_model_ = m_model_;
	}

	public String getM_default_language_() {
		return m_default_language_;
	}

	public void setM_default_language_(String m_default_language_) {
		this.m_default_language_ = m_default_language_;
	}

	public String getPt_dc_backtesting_() {
		return pt_dc_backtesting_;
	}

	public void setPt_dc_backtesting_(String pt_dc_backtesting_) {
		this.pt_dc_backtesting_ = pt_dc_backtesting_;
	}

	// Boxed Double, null when no reading was entered; its label gives the unit as volts.
	public Double getPt_lamp_voltage_() {
		return pt_lamp_voltage_;
	}

	public void setPt_lamp_voltage_(Double pt_lamp_voltage_) {
		this.pt_lamp_voltage_ = pt_lamp_voltage_;
	}

	public Double getPt_power_() {
		return pt_power_;
	}

	public void setPt_power_(Double pt_power_) {
		this.pt_power_ = pt_power_;
	}

	public Double getPt_brightness_() {
		return pt_brightness_;
	}

	public void setPt_brightness_(Double pt_brightness_) {
		this.pt_brightness_ = pt_brightness_;
	}

	public Double getPt_current_() {
		return pt_current_;
	}

	public void setPt_current_(Double pt_current_) {
		this.pt_current_ = pt_current_;
	}

	public String getPt_voltage_test_() {
		return pt_voltage_test_;
	}

	public void setPt_voltage_test_(String pt_voltage_test_) {
		this.pt_voltage_test_ = pt_voltage_test_;
	}

	public Boolean getRc_button_confirm_() {
		return rc_button_confirm_;
	}

	public void setRc_button_confirm_(Boolean rc_button_confirm_) {
		this.rc_button_confirm_ = rc_button_confirm_;
	}

	public Boolean getRc_distance_confirm_() {
		return rc_distance_confirm_;
	}

	public void setRc_distance_confirm_(Boolean rc_distance_confirm_) {
		this.rc_distance_confirm_ = rc_distance_confirm_;
	}

	public String getRc_model_() {
		return rc_model_;
	}

	public void setRc_model_(String rc_model_) {
		this.rc_model_ = rc_model_;
	}

	public String getRc_code_value_() {
		return rc_code_value_;
	}

	public void setRc_code_value_(String rc_code_value_) {
		this.rc_code_value_ = rc_code_value_;
	}

	public Boolean getRc_is_screen_printing_() {
		return rc_is_screen_printing_;
	}

	public void setRc_is_screen_printing_(Boolean rc_is_screen_printing_) {
		this.rc_is_screen_printing_ = rc_is_screen_printing_;
	}

	public String getPc_style_() {
		return pc_style_;
	}

	public void setPc_style_(String pc_style_) {
		this.pc_style_ = pc_style_;
	}

	public String getPc_s_area_() {
		return pc_s_area_;
	}

	public void setPc_s_area_(String pc_s_area_) {
		this.pc_s_area_ = pc_s_area_;
	}

	public String getPc_length_() {
		return pc_length_;
	}

	public void setPc_length_(String pc_length_) {
		this.pc_length_ = pc_length_;
	}

	public Boolean getPc_fish_clip_() {
		return pc_fish_clip_;
	}

	public void setPc_fish_clip_(Boolean pc_fish_clip_) {
		this.pc_fish_clip_ = pc_fish_clip_;
	}

	public Boolean getS_checkbox1_() {
		return s_checkbox1_;
	}

	public void setS_checkbox1_(Boolean s_checkbox1_) {
		this.s_checkbox1_ = s_checkbox1_;
	}

	public Boolean getS_checkbox2_() {
		return s_checkbox2_;
	}

	public void setS_checkbox2_(Boolean s_checkbox2_) {
		this.s_checkbox2_ = s_checkbox2_;
	}

	public Boolean getS_checkbox3_() {
		return s_checkbox3_;
	}

	public void setS_checkbox3_(Boolean s_checkbox3_) {
		this.s_checkbox3_ = s_checkbox3_;
	}

	public Boolean getS_checkbox4_() {
		return s_checkbox4_;
	}

	public void setS_checkbox4_(Boolean s_checkbox4_) {
		this.s_checkbox4_ = s_checkbox4_;
	}

	public Boolean getS_checkbox5_() {
		return s_checkbox5_;
	}

	public void setS_checkbox5_(Boolean s_checkbox5_) {
		this.s_checkbox5_ = s_checkbox5_;
	}

	public Boolean getS_checkbox6_() {
		return s_checkbox6_;
	}

	public void setS_checkbox6_(Boolean s_checkbox6_) {
		this.s_checkbox6_ = s_checkbox6_;
	}

	public Boolean getS_checkbox7_() {
		return s_checkbox7_;
	}

	public void setS_checkbox7_(Boolean s_checkbox7_) {
		this.s_checkbox7_ = s_checkbox7_;
	}

	public String getS_default_() {
		return s_default_;
	}

	public void setS_default_(String s_default_) {
		this.s_default_ = s_default_;
	}

	public Boolean getC_checkbox1_() {
		return c_checkbox1_;
	}

	public void setC_checkbox1_(Boolean c_checkbox1_) {
		this.c_checkbox1_ = c_checkbox1_;
	}

	public Boolean getC_checkbox2_() {
		return c_checkbox2_;
	}

	public void setC_checkbox2_(Boolean c_checkbox2_) {
		this.c_checkbox2_ = c_checkbox2_;
	}

	public Boolean getC_checkbox3_() {
		return c_checkbox3_;
	}

	public void setC_checkbox3_(Boolean c_checkbox3_) {
		this.c_checkbox3_ = c_checkbox3_;
	}

	public String getC_content_() {
		return c_content_;
	}

	public void setC_content_(String c_content_) {
		this.c_content_ = c_content_;
	}

	public Boolean getC_checkbox4_() {
		return c_checkbox4_;
	}

	public void setC_checkbox4_(Boolean c_checkbox4_) {
		this.c_checkbox4_ = c_checkbox4_;
	}

	public Boolean getFi_atv_dtv_confirm_() {
		return fi_atv_dtv_confirm_;
	}

	public void setFi_atv_dtv_confirm_(Boolean fi_atv_dtv_confirm_) {
		this.fi_atv_dtv_confirm_ = fi_atv_dtv_confirm_;
	}

	public Boolean getFi_hdmi_confirm_() {
		return fi_hdmi_confirm_;
	}

	public void setFi_hdmi_confirm_(Boolean fi_hdmi_confirm_) {
		this.fi_hdmi_confirm_ = fi_hdmi_confirm_;
	}

	public Boolean getFi_arc_confirm_() {
		return fi_arc_confirm_;
	}

	public void setFi_arc_confirm_(Boolean fi_arc_confirm_) {
		this.fi_arc_confirm_ = fi_arc_confirm_;
	}

	public Boolean getFi_ypbpr_confirm_() {
		return fi_ypbpr_confirm_;
	}

	public void setFi_ypbpr_confirm_(Boolean fi_ypbpr_confirm_) {
		this.fi_ypbpr_confirm_ = fi_ypbpr_confirm_;
	}

	public Boolean getFi_vga_confirm_() {
		return fi_vga_confirm_;
	}

	public void setFi_vga_confirm_(Boolean fi_vga_confirm_) {
		this.fi_vga_confirm_ = fi_vga_confirm_;
	}

	public Boolean getFi_usb_confirm_() {
		return fi_usb_confirm_;
	}

	public void setFi_usb_confirm_(Boolean fi_usb_confirm_) {
		this.fi_usb_confirm_ = fi_usb_confirm_;
	}

	public Boolean getFi_voice_confirm_() {
		return fi_voice_confirm_;
	}

	public void setFi_voice_confirm_(Boolean fi_voice_confirm_) {
		this.fi_voice_confirm_ = fi_voice_confirm_;
	}

	public Boolean getFi_coaxial_confirm_() {
		return fi_coaxial_confirm_;
	}

	public void setFi_coaxial_confirm_(Boolean fi_coaxial_confirm_) {
		this.fi_coaxial_confirm_ = fi_coaxial_confirm_;
	}

	public Boolean getFi_ci_confirm_() {
		return fi_ci_confirm_;
	}

	public void setFi_ci_confirm_(Boolean fi_ci_confirm_) {
		this.fi_ci_confirm_ = fi_ci_confirm_;
	}

	public Boolean getFi_dolby_confirm_() {
		return fi_dolby_confirm_;
	}

	public void setFi_dolby_confirm_(Boolean fi_dolby_confirm_) {
		this.fi_dolby_confirm_ = fi_dolby_confirm_;
	}

	public Boolean getFi_av_confirm_() {
		return fi_av_confirm_;
	}

	public void setFi_av_confirm_(Boolean fi_av_confirm_) {
		this.fi_av_confirm_ = fi_av_confirm_;
	}

	public Boolean getFi_earphone_confirm_() {
		return fi_earphone_confirm_;
	}

	public void setFi_earphone_confirm_(Boolean fi_earphone_confirm_) {
		this.fi_earphone_confirm_ = fi_earphone_confirm_;
	}

	public Boolean getFi_bluetooth_confirm_() {
		return fi_bluetooth_confirm_;
	}

	public void setFi_bluetooth_confirm_(Boolean fi_bluetooth_confirm_) {
		this.fi_bluetooth_confirm_ = fi_bluetooth_confirm_;
	}

	public Boolean getFi_key_confirm_() {
		return fi_key_confirm_;
	}

	public void setFi_key_confirm_(Boolean fi_key_confirm_) {
		this.fi_key_confirm_ = fi_key_confirm_;
	}

	public Boolean getFi_in_logo_confirm_() {
		return fi_in_logo_confirm_;
	}

	public void setFi_in_logo_confirm_(Boolean fi_in_logo_confirm_) {
		this.fi_in_logo_confirm_ = fi_in_logo_confirm_;
	}

	public Boolean getFi_app_confirm_() {
		return fi_app_confirm_;
	}

	public void setFi_app_confirm_(Boolean fi_app_confirm_) {
		this.fi_app_confirm_ = fi_app_confirm_;
	}

	public Boolean getFi_network_confirm_() {
		return fi_network_confirm_;
	}

	public void setFi_network_confirm_(Boolean fi_network_confirm_) {
		this.fi_network_confirm_ = fi_network_confirm_;
	}

	public Boolean getFi_android_confirm_() {
		return fi_android_confirm_;
	}

	public void setFi_android_confirm_(Boolean fi_android_confirm_) {
		this.fi_android_confirm_ = fi_android_confirm_;
	}

	public Boolean getFi_iphone_confirm_() {
		return fi_iphone_confirm_;
	}

	public void setFi_iphone_confirm_(Boolean fi_iphone_confirm_) {
		this.fi_iphone_confirm_ = fi_iphone_confirm_;
	}

	public Boolean getFi_reproducibility_confirm_() {
		return fi_reproducibility_confirm_;
	}

	public void setFi_reproducibility_confirm_(Boolean fi_reproducibility_confirm_) {
		this.fi_reproducibility_confirm_ = fi_reproducibility_confirm_;
	}

	public Boolean getFi_m_checkbox1_() {
		return fi_m_checkbox1_;
	}

	public void setFi_m_checkbox1_(Boolean fi_m_checkbox1_) {
		this.fi_m_checkbox1_ = fi_m_checkbox1_;
	}

	public String getFi_mouse_button_() {
		return fi_mouse_button_;
	}

	public void setFi_mouse_button_(String fi_mouse_button_) {
		this.fi_mouse_button_ = fi_mouse_button_;
	}

	public Boolean getPm_cm_checkbox1_() {
		return pm_cm_checkbox1_;
	}

	public void setPm_cm_checkbox1_(Boolean pm_cm_checkbox1_) {
		this.pm_cm_checkbox1_ = pm_cm_checkbox1_;
	}

	public Boolean getPm_cm_checkbox2_() {
		return pm_cm_checkbox2_;
	}

	public void setPm_cm_checkbox2_(Boolean pm_cm_checkbox2_) {
		this.pm_cm_checkbox2_ = pm_cm_checkbox2_;
	}

	public Boolean getPm_cm_checkbox3_() {
		return pm_cm_checkbox3_;
	}

	public void setPm_cm_checkbox3_(Boolean pm_cm_checkbox3_) {
		this.pm_cm_checkbox3_ = pm_cm_checkbox3_;
	}

	public String getPm_cm_other_() {
		return pm_cm_other_;
	}

	public void setPm_cm_other_(String pm_cm_other_) {
		this.pm_cm_other_ = pm_cm_other_;
	}

	public String getPm_battery_() {
		return pm_battery_;
	}

	public void setPm_battery_(String pm_battery_) {
		this.pm_battery_ = pm_battery_;
	}

	public String getPm_b_other_() {
		return pm_b_other_;
	}

	public void setPm_b_other_(String pm_b_other_) {
		this.pm_b_other_ = pm_b_other_;
	}

	public Boolean getPm_ib_checkbox1_() {
		return pm_ib_checkbox1_;
	}

	public void setPm_ib_checkbox1_(Boolean pm_ib_checkbox1_) {
		this.pm_ib_checkbox1_ = pm_ib_checkbox1_;
	}

	public Boolean getPm_ib_checkbox2_() {
		return pm_ib_checkbox2_;
	}

	public void setPm_ib_checkbox2_(Boolean pm_ib_checkbox2_) {
		this.pm_ib_checkbox2_ = pm_ib_checkbox2_;
	}

	public Boolean getPm_ib_checkbox3_() {
		return pm_ib_checkbox3_;
	}

	public void setPm_ib_checkbox3_(Boolean pm_ib_checkbox3_) {
		this.pm_ib_checkbox3_ = pm_ib_checkbox3_;
	}

	public String getPm_ib_other_() {
		return pm_ib_other_;
	}

	public void setPm_ib_other_(String pm_ib_other_) {
		this.pm_ib_other_ = pm_ib_other_;
	}

	public Boolean getPm_pb_checkbox1_() {
		return pm_pb_checkbox1_;
	}

	public void setPm_pb_checkbox1_(Boolean pm_pb_checkbox1_) {
		this.pm_pb_checkbox1_ = pm_pb_checkbox1_;
	}

	public Boolean getPm_pb_checkbox2_() {
		return pm_pb_checkbox2_;
	}

	public void setPm_pb_checkbox2_(Boolean pm_pb_checkbox2_) {
		this.pm_pb_checkbox2_ = pm_pb_checkbox2_;
	}

	public Boolean getPm_pb_checkbox3_() {
		return pm_pb_checkbox3_;
	}

	public void setPm_pb_checkbox3_(Boolean pm_pb_checkbox3_) {
		this.pm_pb_checkbox3_ = pm_pb_checkbox3_;
	}

	public Boolean getPm_pb_checkbox4_() {
		return pm_pb_checkbox4_;
	}

	public void setPm_pb_checkbox4_(Boolean pm_pb_checkbox4_) {
		this.pm_pb_checkbox4_ = pm_pb_checkbox4_;
	}

	public Boolean getPm_pb_checkbox5_() {
		return pm_pb_checkbox5_;
	}

	public void setPm_pb_checkbox5_(Boolean pm_pb_checkbox5_) {
		this.pm_pb_checkbox5_ = pm_pb_checkbox5_;
	}

	public String getPm_pb_ohter_() {
		return pm_pb_ohter_;
	}

	public void setPm_pb_ohter_(String pm_pb_ohter_) {
		this.pm_pb_ohter_ = pm_pb_ohter_;
	}

	public Boolean getPm_instructions_() {
		return pm_instructions_;
	}

	public void setPm_instructions_(Boolean pm_instructions_) {
		this.pm_instructions_ = pm_instructions_;
	}

	public Boolean getPm_warranty_card_() {
		return pm_warranty_card_;
	}

	public void setPm_warranty_card_(Boolean pm_warranty_card_) {
		this.pm_warranty_card_ = pm_warranty_card_;
	}

	public Boolean getPm_base_screw_() {
		return pm_base_screw_;
	}

	public void setPm_base_screw_(Boolean pm_base_screw_) {
		this.pm_base_screw_ = pm_base_screw_;
	}

	public Boolean getPm_wall_mounted_screws_() {
		return pm_wall_mounted_screws_;
	}

	public void setPm_wall_mounted_screws_(Boolean pm_wall_mounted_screws_) {
		this.pm_wall_mounted_screws_ = pm_wall_mounted_screws_;
	}

	public Boolean getPm_adapter_cable_() {
		return pm_adapter_cable_;
	}

	public void setPm_adapter_cable_(Boolean pm_adapter_cable_) {
		this.pm_adapter_cable_ = pm_adapter_cable_;
	}

	public Boolean getPm_stickers_() {
		return pm_stickers_;
	}

	public void setPm_stickers_(Boolean pm_stickers_) {
		this.pm_stickers_ = pm_stickers_;
	}

	public String getPm_other_() {
		return pm_other_;
	}

	public void setPm_other_(String pm_other_) {
		this.pm_other_ = pm_other_;
	}

	public Boolean getO_checkbox1_() {
		return o_checkbox1_;
	}

	public void setO_checkbox1_(Boolean o_checkbox1_) {
		this.o_checkbox1_ = o_checkbox1_;
	}

	public Boolean getO_checkbox2_() {
		return o_checkbox2_;
	}

	public void setO_checkbox2_(Boolean o_checkbox2_) {
		this.o_checkbox2_ = o_checkbox2_;
	}

	public Boolean getO_checkbox3_() {
		return o_checkbox3_;
	}

	public void setO_checkbox3_(Boolean o_checkbox3_) {
		this.o_checkbox3_ = o_checkbox3_;
	}

	public Boolean getO_checkbox4_() {
		return o_checkbox4_;
	}

	public void setO_checkbox4_(Boolean o_checkbox4_) {
		this.o_checkbox4_ = o_checkbox4_;
	}

	public Boolean getO_checkbox5_() {
		return o_checkbox5_;
	}

	public void setO_checkbox5_(Boolean o_checkbox5_) {
		this.o_checkbox5_ = o_checkbox5_;
	}

	public Boolean getO_checkbox6_() {
		return o_checkbox6_;
	}

	public void setO_checkbox6_(Boolean o_checkbox6_) {
		this.o_checkbox6_ = o_checkbox6_;
	}

	public Boolean getO_checkbox7_() {
		return o_checkbox7_;
	}

	public void setO_checkbox7_(Boolean o_checkbox7_) {
		this.o_checkbox7_ = o_checkbox7_;
	}

	public Boolean getO_checkbox8_() {
		return o_checkbox8_;
	}

	public void setO_checkbox8_(Boolean o_checkbox8_) {
		this.o_checkbox8_ = o_checkbox8_;
	}

	public String getO_other_() {
		return o_other_;
	}

	public void setO_other_(String o_other_) {
		this.o_other_ = o_other_;
	}

	public Boolean getL_checkbox1_() {
		return l_checkbox1_;
	}

	public void setL_checkbox1_(Boolean l_checkbox1_) {
		this.l_checkbox1_ = l_checkbox1_;
	}

	public Boolean getL_checkbox2_() {
		return l_checkbox2_;
	}

	public void setL_checkbox2_(Boolean l_checkbox2_) {
		this.l_checkbox2_ = l_checkbox2_;
	}

	public Boolean getL_checkbox3_() {
		return l_checkbox3_;
	}

	public void setL_checkbox3_(Boolean l_checkbox3_) {
		this.l_checkbox3_ = l_checkbox3_;
	}

	public Boolean getL_checkbox4_() {
		return l_checkbox4_;
	}

	public void setL_checkbox4_(Boolean l_checkbox4_) {
		this.l_checkbox4_ = l_checkbox4_;
	}

	public Boolean getPd_checkbox1_() {
		return pd_checkbox1_;
	}

	public void setPd_checkbox1_(Boolean pd_checkbox1_) {
		this.pd_checkbox1_ = pd_checkbox1_;
	}

	public Boolean getPd_checkbox2_() {
		return pd_checkbox2_;
	}

	public void setPd_checkbox2_(Boolean pd_checkbox2_) {
		this.pd_checkbox2_ = pd_checkbox2_;
	}

	public Boolean getPd_checkbox3_() {
		return pd_checkbox3_;
	}

	public void setPd_checkbox3_(Boolean pd_checkbox3_) {
		this.pd_checkbox3_ = pd_checkbox3_;
	}

	public String getPd_ohter_() {
		return pd_ohter_;
	}

	public void setPd_ohter_(String pd_ohter_) {
		this.pd_ohter_ = pd_ohter_;
	}

	// Returns the tick whose label reads 前框：无LOGO, so true means no logo on the front frame.
	public Boolean getFf_has_logo_() {
		return ff_has_logo_;
	}

	public void setFf_has_logo_(Boolean ff_has_logo_) {
		this.ff_has_logo_ = ff_has_logo_;
	}

	public String getFf_logo_() {
		return ff_logo_;
	}

	public void setFf_logo_(String ff_logo_) {
		this.ff_logo_ = ff_logo_;
	}

	public Boolean getFf_black_() {
		return ff_black_;
	}

	public void setFf_black_(Boolean ff_black_) {
		this.ff_black_ = ff_black_;
	}

	public String getFf_other_color_() {
		return ff_other_color_;
	}

	public void setFf_other_color_(String ff_other_color_) {
		this.ff_other_color_ = ff_other_color_;
	}

	public String getInternal_and_external_() {
		return internal_and_external_;
	}

	public void setInternal_and_external_(String internal_and_external_) {
		this.internal_and_external_ = internal_and_external_;
	}

	public String getOther_issues_() {
		return other_issues_;
	}

	public void setOther_issues_(String other_issues_) {
		this.other_issues_ = other_issues_;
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

	// Overwritten by onInsertPost, so a value set here before insert is lost.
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

	// Overwritten whenever either hook runs, so a value set here before a save is replaced by the
	// hook's time.
	public void setUpdate_time_(Datetime update_time_) {
		this.update_time_ = update_time_;
	}

	public Integer getVersion_() {
		return version_;
	}

	// Sets the @Version counter directly; neither hook here calls it.
	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}
}
