/*
 * Maps one row of the table named by TABLE, a production-plan delivery batch that pairs a demand
 * date, a production center and a process code with an order number, line number and required
 * quantity. The class holds plain fields with getters and setters and adds one hook, onInsertPost,
 * which fills the account, creator and creation-time fields from the IHandle. Unlike the repair
 * tables in this package, it has no version field and only the primary index on UID_.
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
 * The entity key lists only corp_no_, so nothing in this key or in the indexes makes a delivery
 * row unique by order number, line or date. Several rows for the same obj_no_/obj_it_ pair can
 * therefore coexist, one per batch. The index columnList uses Java field names, so renaming a
 * field also means editing this annotation.
 */
@Component
@Entity
@EntityKey(corpNo = true, fields = { "corp_no_" })
@Table(name = MakePurDelivery.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "生产计划分批交货表")
public class MakePurDelivery extends CustomEntity {
    // @Table reads this constant, so the mapping and any code that builds queries from
    // MakePurDelivery.TABLE always use the same table name.
    public static final String TABLE = "t_make_pur_delivery";

    // UID_ is marked @GeneratedValue, so callers leave it null on a new row and read it back after
    // saving.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "需求日期", nullable = false, columnDefinition = "datetime")
    private Datetime online_date_;

    @Column(name = "生产中心", length = 10, nullable = false)
    private String dept_code_;

    @Column(name = "制程代码", length = 10, nullable = false)
    private String proc_code_;

    @Column(name = "单号", length = 20, nullable = false)
    private String obj_no_;

    @Column(name = "单序", length = 11, nullable = false)
    private Integer obj_it_;

    // need_num_ is a Double, but the column is declared with precision 18 and scale 4. A value
    // such as 12.34567 therefore holds more decimals than the column keeps.
    @Column(name = "需求数量", precision = 18, scale = 4, nullable = false)
    private Double need_num_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // super.onInsertPost runs first, so the base hook sees this row before corp_no_, create_user_
    // and create_time_ are filled. The repair entities in this package reverse that order.
    // Whatever values callers set in those three fields are overwritten here.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // corp_no_ is taken from the handle rather than from the caller, so a row is always
        // stamped with the account of the session that inserts it.
        setCorp_no_(handle.getCorpNo());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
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

    public Datetime getOnline_date_() {
        return online_date_;
    }

    public void setOnline_date_(Datetime online_date_) {
        this.online_date_ = online_date_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public String getObj_no_() {
        return obj_no_;
    }

    public void setObj_no_(String obj_no_) {
        this.obj_no_ = obj_no_;
    }

    public Integer getObj_it_() {
        return obj_it_;
    }

    public void setObj_it_(Integer obj_it_) {
        this.obj_it_ = obj_it_;
    }

    public Double getNeed_num_() {
        return need_num_;
    }

    public void setNeed_num_(Double need_num_) {
        this.need_num_ = need_num_;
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

}
