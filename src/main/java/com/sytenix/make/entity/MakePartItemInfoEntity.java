/*
 * Holds the master list of part barcodes for each part code, with a display name and the step code
 * each barcode belongs to. CustomEntity handles persistence, and the class adds only column
 * declarations and audit stamping in its insert and update hooks. On insert, the company, creator
 * and updater come from the handle. On update, only the updater and update time are refreshed. The
 * version_ column is the JPA @Version optimistic-lock counter.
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
 * The key and the unique index1_ are company plus part code plus barcode, and step_code_ is
 * outside the key. Each barcode of a part therefore maps to exactly one step. Moving it to another
 * step is an update, not a second row.
 */
@Entity
@EntityKey(fields = { "corp_no_", "part_code_", "item_code_" }, corpNo = true)
@Table(indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "index1_", columnList = "corp_no_,part_code_,item_code_", unique = true) }, name = MakePartItemInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Description(value = "商品部件码表")
public class MakePartItemInfoEntity extends CustomEntity {
    // The @Table annotation reads the table name from this constant.
    public static final String TABLE = "t_make_part_item_info";
    // UID_ is the generated surrogate id with its own unique index named PRIMARY. Rows are
    // identified in business terms by the three-column key.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;
    // item_code_ is limited to 20 characters, the same length as the barcode column in the
    // scan-check entity.
    @Column(name = "部件条码", length = 20, nullable = false)
    private String item_code_;
    @Column(name = "部件名称", length = 30, nullable = false)
    private String item_name_;
    @Column(name = "工序代码", length = 10, nullable = false)
    private String step_code_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_date_;
    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_date_;
    // Marked with JPA's @Version, this counter detects concurrent edits and should not be set
    // manually on existing rows.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // After the parent hook, corp_no_ is forced to the handle's company, replacing any caller
    // value. Creator and updater both get the handle's user code. The two timestamps are separate
    // Datetime instances taken one after the other.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_date_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_date_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    // Leaves corp_no_, the creator and the creation time as they were at insert, and refreshes
    // only the updater fields.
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

    public String getItem_name_() {
        return item_name_;
    }

    public void setItem_name_(String item_name_) {
        this.item_name_ = item_name_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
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
