/*
 * Maps one scan of a production serial at a process step to the t_serialno_scan MySQL table. The
 * unique index on corp, step and serial allows at most one scan row per serial at each step.
 * Scanning the same serial twice at one step therefore conflicts on insert, while scans at
 * different steps coexist. The insert hook fills corp, creator and creation time from the session
 * handle.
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

@Component
@Entity
@EntityKey(fields = { "corp_no_", "step_code_", "serial_no_" }, corpNo = true)
@Table(name = MakeSerialScanEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,step_code_,serial_no_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("生产序列号扫描记录表")
public class MakeSerialScanEntity extends CustomEntity {
    // Physical table name used by @Table; queries should reference this constant rather than
    // repeat the string.
    public static final String TABLE = "t_serialno_scan";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "派工单号", length = 20, nullable = false)
    private String wk_no_;

    // Part of the unique key with corp and step, e.g. serial S1 may have one row at step A and one
    // at step B but not two at A.
    @Column(name = "生产序列号", length = 20, nullable = false)
    private String serial_no_;

    @Column(name = "工序代码", length = 10, nullable = false)
    private String step_code_;

    // Staff member who performed the scan, set by the caller and separate from create_user_, which
    // the insert hook takes from the logged-in handle.
    @Column(name = "员工代码", length = 10, nullable = false)
    private String staff_code_;

    // Declared not null with length 1, so the caller must set true or false before insert; a null
    // Boolean cannot be stored in this column.
    @Column(name = "缺陷产品", length = 1, nullable = false)
    private Boolean defect_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Unlike the other serial entities, the base hook runs first and the fields are set
    // afterwards, so the base logic sees the caller's values; corp_no_ is also forced to the
    // handle's corp, overriding whatever the caller put there.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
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

    public String getSerial_no_() {
        return serial_no_;
    }

    public void setSerial_no_(String serial_no_) {
        this.serial_no_ = serial_no_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public String getStaff_code_() {
        return staff_code_;
    }

    public void setStaff_code_(String staff_code_) {
        this.staff_code_ = staff_code_;
    }

    public Boolean getDefect_() {
        return defect_;
    }

    public void setDefect_(Boolean defect_) {
        this.defect_ = defect_;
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
