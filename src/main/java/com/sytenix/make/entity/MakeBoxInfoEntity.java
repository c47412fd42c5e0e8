/*
 * Maps one outer-box code per company to the t_make_box_info row that records its dispatch order,
 * part, sequence, inner-box count and print count. The EntityKey on corp_no_ and box_code_ matches
 * the unique uk_corp_box index, with corpNo = true. The insert hook stamps company, creator and
 * updater from the handle. The update hook refreshes only the updater and update time. version_
 * carries the JPA version annotation. MakeBoxLinkEntity uses the same box_code_ field to attach
 * serial numbers to a box.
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

@Component
@Entity
@EntityKey(fields = { //
        "corp_no_" //
        , "box_code_" //
}, corpNo = true)
@Table(name = "t_make_box_info", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "uk_corp_box", columnList = "corp_no_,box_code_", unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("外箱码信息表")
public class MakeBoxInfoEntity extends CustomEntity {

    // Same name as the @Table annotation, exposed for code that refers to the table by name.
    public static final String TABLE = "t_make_box_info";

    // Generated surrogate key; business lookups go through company plus box code instead.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    // 公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // 派工单号
    @Column(name = "派工单", length = 20, nullable = false)
    private String wk_no_;

    // Unique only within a company, through uk_corp_box; the same code can exist under another
    // company.
    @Column(name = "外箱码", length = 30, nullable = false)
    private String box_code_;

    @Column(name = "外箱次序", length = 10, nullable = false)
    private Integer it_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "内箱数量", length = 11, nullable = false)
    private Integer quantity_;

    // Nothing in this class changes the count; callers must increase it themselves.
    @Column(name = "打印次数", length = 11, nullable = false)
    private Integer print_times_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // JPA version field, bumped on each update, so a write based on a stale copy can be detected.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Runs after the framework posts an insert. super runs first, then the company is taken from
    // the handle, overriding any value the caller set. Creator and updater both get the current
    // user; the two timestamps come from separate new Datetime calls.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    // Touches only the update user and time, so the create fields keep their insert values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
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

    public String getBox_code_() {
        return box_code_;
    }

    public void setBox_code_(String box_code_) {
        this.box_code_ = box_code_;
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

    public Integer getQuantity_() {
        return quantity_;
    }

    public void setQuantity_(Integer quantity_) {
        this.quantity_ = quantity_;
    }

    public Integer getPrint_times_() {
        return print_times_;
    }

    public void setPrint_times_(Integer print_times_) {
        this.print_times_ = print_times_;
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

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
