/*
 * Maps one row of the t_repair_information table to a Java object that the cerc framework loads
 * and saves, keyed within an account by corp_no_ and re_no_. Two hooks fill the audit fields
 * around the plain getters and setters: onInsertPost stamps the account, creator and updater from
 * the session handle, and onUpdatePost restamps only the updater. The cost fields and their total
 * are independent columns, and nothing here adds material_cost_, lab_cost_ and freight_cost_ into
 * amount_, so whoever writes the row keeps them consistent.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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
 * Head of a repair order. Its process lines are in ProcessDetailsEntity, joined by re_no_.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "re_no_" }, corpNo = true)
@Table(name = RepairInformationEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_reNo", columnList = "corp_no_,re_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("返工返修交接结算单")
public class RepairInformationEntity extends CustomEntity {
    // Public so the @Table annotation and any code that needs the physical table name share one
    // spelling.
    public static final String TABLE = "t_repair_information";

    // Surrogate key generated on insert, so this Integer is null until the row is saved; the
    // unique PRIMARY index sits on it apart from the business key.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;

    // With corp_no_ this forms the entity key and the UK_corp_reNo unique index, so a repair
    // number may repeat across accounts, but a second row with the same pair in one account breaks
    // the index.
    @Column(name = "返修单号", length = 20, nullable = false)
    private String re_no_;

    // Stored as a date column with no time part, unlike the create and update stamps below, which
    // are datetime.
    @Column(name = "返修日期", nullable = false, columnDefinition = "date")
    private FastDate tb_date_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "下单批号", length = 30)
    private String lot_no_;

    @Column(name = "颜色", length = 30)
    private String color_;

    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(name = "材料费用", precision = 18, scale = 4)
    private Double material_cost_;

    @Column(name = "返工工资", precision = 18, scale = 4)
    private Double lab_cost_;

    @Column(name = "运费", precision = 18, scale = 4)
    private Double freight_cost_;

    // Held as its own column and not computed here, so changing one of the three cost fields
    // leaves this total as it was until the caller sets it again.
    @Column(name = "返修总费用", precision = 18, scale = 4)
    private Double amount_;

    @Column(name = "返修原因", length = 200)
    private String remark_;

    // Boxed Integer that is null on a new object; unboxing it into an int, for example in a
    // switch, throws NullPointerException before it is set.
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer status_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // Marked with jakarta @Version, the JPA annotation for a row's optimistic-lock counter;
    // callers normally read it back rather than set it.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // The account and the stamps come from the session, so callers leave them unset.
    @Override
    public void onInsertPost(IHandle handle) {
        // super runs first, then the session values below replace whatever the caller put in these
        // five fields.
        super.onInsertPost(handle);
        // Any account the caller set is overwritten, so the row takes the account of the current
        // handle.
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the updater pair changes on save; corp_no_, create_user_ and create_time_ are left
        // alone, so this hook never moves a row to another account or rewrites who created it.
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

    // A value set here before insert does not last, because onInsertPost replaces it with the
    // handle's account.
    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getRe_no_() {
        return re_no_;
    }

    public void setRe_no_(String re_no_) {
        this.re_no_ = re_no_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getLot_no_() {
        return lot_no_;
    }

    public void setLot_no_(String lot_no_) {
        this.lot_no_ = lot_no_;
    }

    public String getColor_() {
        return color_;
    }

    public void setColor_(String color_) {
        this.color_ = color_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getMaterial_cost_() {
        return material_cost_;
    }

    public void setMaterial_cost_(Double material_cost_) {
        this.material_cost_ = material_cost_;
    }

    public Double getLab_cost_() {
        return lab_cost_;
    }

    public void setLab_cost_(Double lab_cost_) {
        this.lab_cost_ = lab_cost_;
    }

    public Double getFreight_cost_() {
        return freight_cost_;
    }

    public void setFreight_cost_(Double freight_cost_) {
        this.freight_cost_ = freight_cost_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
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

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
