/*
 * Stores one scan-check record that ties a part barcode (item_code_) to a production serial number
 * and step code, along with the dispatch order number, part code, inspector and an optional check
 * result. CustomEntity supplies the persistence behaviour, and this class only declares the
 * columns and stamps audit fields in its two post hooks. Insert fills the company, the creator and
 * the updater from the handle. Update refreshes only the updater and the update time. The version_
 * field is the JPA @Version column that guards against concurrent edits.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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
 * The business key and the unique index1_ cover the same four columns. A barcode can therefore be
 * recorded only once per company, serial number and step. That holds even under a different
 * part_code_ or wk_no_, since neither column is part of the key.
 */
@Entity
@EntityKey(fields = { "corp_no_", "make_sn_", "step_code_", "item_code_" }, corpNo = true)
@Table(indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "index1_", columnList = "corp_no_,make_sn_,step_code_,item_code_", unique = true) }, name = MakePartItemBindEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Description(value = "工序商品部件扫码检验")
public class MakePartItemBindEntity extends CustomEntity {
    // The @Table annotation takes its name from this constant, so renaming the table means
    // changing only this value.
    public static final String TABLE = "t_make_part_item_bind";
    // UID_ is the generated surrogate key and also has its own unique index named PRIMARY. Lookups
    // by business meaning go through the four-column key instead.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "派工单号", length = 30, nullable = false)
    private String wk_no_;
    @Column(name = "生产序列号", length = 30, nullable = false)
    private String make_sn_;
    @Column(name = "工序代码", length = 10, nullable = false)
    private String step_code_;
    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;
    @Column(name = "部件条码", length = 20, nullable = false)
    private String item_code_;
    // Unlike every other column here, inspect_ is not declared non-null, and neither hook gives it
    // a default. It can stay null until a caller sets it.
    @Column(name = "生产校验", length = 11)
    private Integer inspect_;
    @Column(name = "检验人员", length = 10, nullable = false)
    private String inspector_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_date_;
    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_date_;
    // JPA's @Version marks this as the optimistic-lock counter, so callers should not set it by
    // hand on rows that are being updated.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // The parent hook runs first, and then corp_no_ is overwritten with the handle's company. Any
    // company value the caller set is replaced. Create and update times come from two separate
    // Datetime instances, so they can differ by a few moments. Create and update users both become
    // the handle's user code; for example, user "U01" fills both.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_date_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_date_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    // Only the updater and update time change here. The creator, the creation time and corp_no_
    // keep the values written at insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdate_user_(handle.getUserCode());
        setUpdate_date_(new Datetime());
    }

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

    public String getWk_no_() {
        return wk_no_;
    }

    public void setWk_no_(String wk_no_) {
        this.wk_no_ = wk_no_;
    }

    public String getMake_sn_() {
        return make_sn_;
    }

    public void setMake_sn_(String make_sn_) {
        this.make_sn_ = make_sn_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getItem_code_() {
        return item_code_;
    }

    public void setItem_code_(String item_code_) {
        this.item_code_ = item_code_;
    }

    public Integer getInspect_() {
        return inspect_;
    }

    public void setInspect_(Integer inspect_) {
        this.inspect_ = inspect_;
    }

    public String getInspector_() {
        return inspector_;
    }

    public void setInspector_(String inspector_) {
        this.inspector_ = inspector_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_date_() {
        return update_date_;
    }

    public void setUpdate_date_(Datetime update_date_) {
        this.update_date_ = update_date_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_date_() {
        return create_date_;
    }

    public void setCreate_date_(Datetime create_date_) {
        this.create_date_ = create_date_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
