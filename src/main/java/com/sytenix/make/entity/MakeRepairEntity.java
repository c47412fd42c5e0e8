/*
 * Maps a repair record for one produced unit. The record ties a repair number to a dispatch order,
 * serial number, source order, part, the step where the fault was found, the step it returns to,
 * and the line. It also holds defect, cause and solution codes, repair details, a status from
 * RepairStatusEnum, and create/update audit fields with a version counter. onInsertPost fills both
 * creator and updater stamps, and onUpdatePost refreshes only the updater stamps. Each hook sets
 * its fields before delegating to the base class.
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
 * Only uk_corp_code is unique, and it matches the entity key of corp_no_ plus repair_code_.
 * uk_corp_sn and uk_corp_wk carry no unique flag despite their prefix. The same serial number or
 * dispatch order may therefore appear in several repair rows, for example a unit repaired twice.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "repair_code_" }, corpNo = true)
@Table(name = MakeRepairEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_code", columnList = "corp_no_,repair_code_", unique = true),
		@Index(name = "uk_corp_sn", columnList = "corp_no_,make_sn_"),
		@Index(name = "uk_corp_wk", columnList = "corp_no_,wk_no_") })
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "生产维修信息表")
public class MakeRepairEntity extends CustomEntity {
    public static final String TABLE = "t_make_repair";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "帐套代码", length = 10, nullable = false)
    private String corp_no_;

    // repair_code_ is the business identifier within an account. A second row with an existing
    // corp_no_/repair_code_ pair fails at the unique index.
    @Column(name = "维修单号", length = 30, nullable = false)
    private String repair_code_;

    @Column(name = "派工单号", length = 20, nullable = false)
    private String wk_no_;

    // make_sn_ is indexed with corp_no_ but is not unique, so a lookup by serial number can return
    // several repairs.
    @Column(name = "生产序列号", length = 30, nullable = false)
    private String make_sn_;

    @Column(name = "原始单号", length = 20, nullable = false)
    private String origin_order_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "发现工序", length = 10, nullable = false)
    private String from_step_;

    @Column(name = "流转工序", length = 10, nullable = false)
    private String back_step_;

    @Column(name = "生产线别", length = 28, nullable = false)
    private String line_code_;

    // defect_code_, cause_code_ and slove_code_ share names with the key fields of the defect,
    // cause and solution tables in this package. Nothing in this class checks that a stored code
    // exists in those tables.
    @Column(name = "不良现象", length = 10, nullable = false)
    private String defect_code_;

    @Column(name = "不良原因", length = 10, nullable = false)
    private String cause_code_;

    @Column(name = "不良位置", length = 30, nullable = false)
    private String location_;

    @Column(name = "解决方案", length = 10, nullable = false)
    private String slove_code_;

    // content_, remark_, repair_user_, repair_time_ and repair_status_ are the only fields without
    // nullable=false, so a row can be saved before any repair work is recorded.
    @Column(name = "维修内容", length = 100)
    private String content_;

    @Column(name = "维修备注", length = 100)
    private String remark_;

    @Column(name = "维修人员", length = 10)
    private String repair_user_;

    @Column(name = "维修时间", length = 100)
    private Datetime repair_time_;

    // repair_status_ holds a RepairStatusEnum value or null. The setter accepts any constant, so
    // no order of status changes is enforced in this class.
    @Column(name = "维修状态", length = 11)
    private RepairStatusEnum repair_status_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // version_ uses the JPA @Version annotation, which designates the optimistic-lock counter.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // The four status constants read as awaiting repair, under repair, repaired and closed, in
    // that declared order.
    public enum RepairStatusEnum {
        待维修, 维修中, 已维修, 已关闭;
    }

    // On insert, the creator and the updater are both set from the same handle user, so a new row
    // starts with identical create and update users. Each Datetime is constructed separately, so
    // the two times can differ slightly. All of this happens before super.onInsertPost.
    @Override
    public void onInsertPost(IHandle handle) {
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        super.onInsertPost(handle);
    }

    // Only the update stamps change here, so create_user_ and create_time_ keep their insert
    // values across every update that runs this hook.
    @Override
    public void onUpdatePost(IHandle handle) {
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        super.onUpdatePost(handle);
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

    public String getRepair_code_() {
        return repair_code_;
    }

    public void setRepair_code_(String repair_code_) {
        this.repair_code_ = repair_code_;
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

    public String getOrigin_order_() {
        return origin_order_;
    }

    public void setOrigin_order_(String origin_order_) {
        this.origin_order_ = origin_order_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getFrom_step_() {
        return from_step_;
    }

    public void setFrom_step_(String from_step_) {
        this.from_step_ = from_step_;
    }

    public String getBack_step_() {
        return back_step_;
    }

    public void setBack_step_(String back_step_) {
        this.back_step_ = back_step_;
    }

    public String getLine_code_() {
        return line_code_;
    }

    public void setLine_code_(String line_code_) {
        this.line_code_ = line_code_;
    }

    public String getDefect_code_() {
        return defect_code_;
    }

    public void setDefect_code_(String defect_code_) {
        this.defect_code_ = defect_code_;
    }

    public String getCause_code_() {
        return cause_code_;
    }

    public void setCause_code_(String cause_code_) {
        this.cause_code_ = cause_code_;
    }

    public String getLocation_() {
        return location_;
    }

    public void setLocation_(String location_) {
        this.location_ = location_;
    }

    public String getSlove_code_() {
        return slove_code_;
    }

    public void setSlove_code_(String slove_code_) {
        this.slove_code_ = slove_code_;
    }

    public String getContent_() {
        return content_;
    }

    public void setContent_(String content_) {
        this.content_ = content_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getRepair_user_() {
        return repair_user_;
    }

    public void setRepair_user_(String repair_user_) {
        this.repair_user_ = repair_user_;
    }

    public Datetime getRepair_time_() {
        return repair_time_;
    }

    public void setRepair_time_(Datetime repair_time_) {
        this.repair_time_ = repair_time_;
    }

    public RepairStatusEnum getRepair_status_() {
        return repair_status_;
    }

    public void setRepair_status_(RepairStatusEnum repair_status_) {
        this.repair_status_ = repair_status_;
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
