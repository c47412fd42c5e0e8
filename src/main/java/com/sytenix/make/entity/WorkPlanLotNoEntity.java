/*
 * Maps rows of t_workplan_lotno, each holding one lot of an order line: the lot number no_, its
 * quantity and a print_times_ counter. The four-part entity key and the uk_corp_make_lot unique
 * index name the same columns, so a lot number can occur once per order line and account. Insert
 * and update hooks stamp the account and audit fields from the session handle, but nothing in this
 * class picks the next no_, which the caller supplies.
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Lot numbers handed out to the work plans of one order line: no_ counts 1, 2, 3... per make_no_
 * and make_it_.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "make_no_", "make_it_", "no_" }, corpNo = true)
@Table(name = WorkPlanLotNoEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_make_lot", columnList = "corp_no_,make_no_,make_it_,no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("派工批次")
public class WorkPlanLotNoEntity extends CustomEntity {
    public static final String TABLE = "t_workplan_lotno";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "订单单号", length = 20, nullable = false)
    private String make_no_;

    @Column(name = "订单单序", length = 11, nullable = false)
    private Integer make_it_;

    @Column(name = "批次", length = 11, nullable = false)
    private Integer no_;

    // Quantity of this lot only; no field here holds the order line's total, so that total comes
    // from adding the num_ of all its lots, e.g. lots of 40 and 60 give 100.
    @Column(name = "派工数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    // Non-nullable with no default declared here, so a new lot needs an explicit starting value,
    // such as 0, before it is saved.
    @Column(name = "打印次数", length = 11, nullable = false)
    private Integer print_times_;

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
        super.onInsertPost(handle);
        // Replaces any account set by the caller, so the first part of the key comes from the
        // handle.
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the updater stamps change; create_user_ and create_time_ keep their first values.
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

    public Integer getNo_() {
        return no_;
    }

    public void setNo_(Integer no_) {
        this.no_ = no_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Integer getPrint_times_() {
        return print_times_;
    }

    public void setPrint_times_(Integer print_times_) {
        this.print_times_ = print_times_;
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
}
