/*
 * Stores production plan lines, one per company, department, line, process, make order, sequence
 * and online date. Each line carries the product, quantity, ship date, cycle, plan level and
 * several status flags. CustomEntity handles persistence. The insert and update hooks stamp the
 * audit user and time and replace a null err_code_ or to_op_ with 0 before the row is written.
 * Unlike the part barcode entities, neither hook sets corp_no_ from the handle, so the caller must
 * fill it. The version_ column is the JPA @Version optimistic-lock counter.
 */
package com.sytenix.make.entity;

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
 * The seven-field business key and Index1_ list the same columns, but Index1_ is not declared
 * unique. Index2_ leaves out the department and process columns. It serves lookups by company,
 * line, make order, sequence and online date.
 */
@Entity
@EntityKey(corpNo = true, fields = { "corp_no_", "dept_code_", "line_code_", "proc_code_",
        "make_no_", "make_it_", "online_date_" })
@Table(indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "corp_no_,dept_code_,line_code_,proc_code_,make_no_,make_it_,online_date_"),
        @Index(name = "Index2_", columnList = "corp_no_,line_code_,make_no_,make_it_,online_date_") },
        name = MakePlanEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Component
@Description("生产计划表")
public class MakePlanEntity extends CustomEntity {
    // The @Table annotation takes its name from this constant.
    public static final String TABLE = "t_make_plan";
    // UID_ is the generated surrogate id with its own unique PRIMARY index.
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 11)
    private Integer UID_;
    @Column(name = "帐套代码", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "生产中心", nullable = false, length = 10)
    private String dept_code_;
    @Column(name = "线别代码", nullable = false, length = 28)
    private String line_code_;
    @Column(name = "制程代码", nullable = false, length = 10)
    private String proc_code_;
    @Column(name = "制令单号", nullable = false, length = 20)
    private String make_no_;
    // make_it_ is part of the key together with online_date_. The same make order and sequence can
    // therefore appear as several plan lines on different online dates.
    @Column(name = "制序", nullable = false, length = 11)
    private Integer make_it_;
    @Column(name = "商品型号", nullable = false, length = 30)
    private String model_;
    @Column(name = "商品编号", nullable = false, length = 18)
    private String part_code_;
    @Column(name = "品名", nullable = false, length = 100)
    private String desc_;
    @Column(name = "单位", nullable = false, length = 4)
    private String unit_;
    // The column keeps four decimal places, so a value such as 12.5 is stored as 12.5000. The Java
    // side holds it as a Double.
    @Column(name = "数量", nullable = false, precision = 18, scale = 4)
    private Double num_;
    @Column(name = "出货日期", nullable = false, columnDefinition = "datetime")
    private Datetime out_date_;
    @Column(name = "生产周期", nullable = false, length = 11)
    private Integer make_cycle_;
    @Column(name = "上线日期", nullable = false, columnDefinition = "datetime")
    private Datetime online_date_;
    // level_ holds a PlanLevel constant, and its column is declared with an integer-style length
    // of 11.
    @Column(name = "计划等级", nullable = false, length = 11)
    private PlanLevel level_;
    @Column(name = "派工单号", length = 20)
    private String work_no_;
    @Column(name = "转用料状态", nullable = false, length = 11)
    private Integer to_material_;
    @Column(name = "转采购状态", nullable = false, length = 11)
    private Integer to_mrp_;
    // to_op_ has a declared default of 0, and both hooks also turn a null value into 0. A row
    // written through this entity never saves it as null.
    @Describe(def = "0")
    @Column(name = "转报工单", length = 11)
    private Integer to_op_;
    // op_num_ also declares a default of 0. Neither hook touches it, though, so it stays null on
    // the object unless a caller sets it.
    @Column(name = "报工数量", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double op_num_;
    // The column label gives this as required working time in seconds.
    @Column(name = "需求工时（秒）", nullable = false, length = 11)
    private Integer need_times_;
    // err_code_ gets the same treatment as to_op_: a declared default of 0, plus the null-to-0
    // replacement in both hooks.
    @Describe(def = "0")
    @Column(name = "错误码", nullable = false, length = 11)
    private Integer err_code_;
    @Column(name = "更新人员", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name = "创建人员", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    // JPA's @Version marks this as the row version used for optimistic locking. Callers should
    // leave it alone on updates.
    @Version
    @Column(name = "行版本号", nullable = false, length = 11)
    private Integer version_;

    // Constant order fixes the ordinals, with 未设置 at 0 through D级 at 4. Inserting or reordering
    // constants shifts the ordinal of every later level.
    public enum PlanLevel {
        未设置, A级, B级, C级, D级
    }

    // The parent hook runs first, and then the creator and updater are set from the handle's user
    // code, each with its own new Datetime. err_code_ and to_op_ are set to 0 only when they are
    // null. A caller value such as to_op_ = 1 is kept.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());

        if (this.err_code_ == null) {
            setErr_code_(0);
        }
        if (this.to_op_ == null) {
            setTo_op_(0);
        }
    }

    // Only the updater fields are refreshed, and the creation fields keep their insert values. The
    // same null-to-0 rule runs again, so a caller who clears err_code_ or to_op_ to null sees it
    // saved as 0.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());

        if (err_code_ == null) {
            setErr_code_(0);
        }
        if (to_op_ == null) {
            setTo_op_(0);
        }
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

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getLine_code_() {
        return line_code_;
    }

    public void setLine_code_(String line_code_) {
        this.line_code_ = line_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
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

    public String getModel_() {
        return model_;
    }

    public void setModel_(String model_) {
        this.model_ = model_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Datetime getOut_date_() {
        return out_date_;
    }

    public void setOut_date_(Datetime out_date_) {
        this.out_date_ = out_date_;
    }

    public Integer getMake_cycle_() {
        return make_cycle_;
    }

    public void setMake_cycle_(Integer make_cycle_) {
        this.make_cycle_ = make_cycle_;
    }

    public Datetime getOnline_date_() {
        return online_date_;
    }

    public void setOnline_date_(Datetime online_date_) {
        this.online_date_ = online_date_;
    }

    public PlanLevel getLevel_() {
        return level_;
    }

    public void setLevel_(PlanLevel level_) {
        this.level_ = level_;
    }

    public String getWork_no_() {
        return work_no_;
    }

    public void setWork_no_(String work_no_) {
        this.work_no_ = work_no_;
    }

    public Integer getTo_material_() {
        return to_material_;
    }

    public void setTo_material_(Integer to_material_) {
        this.to_material_ = to_material_;
    }

    public Integer getTo_mrp_() {
        return to_mrp_;
    }

    public void setTo_mrp_(Integer to_mrp_) {
        this.to_mrp_ = to_mrp_;
    }

    public Integer getTo_op_() {
        return to_op_;
    }

    public void setTo_op_(Integer to_op_) {
        this.to_op_ = to_op_;
    }

    public Double getOp_num_() {
        return op_num_;
    }

    public void setOp_num_(Double op_num_) {
        this.op_num_ = op_num_;
    }

    public Integer getNeed_times_() {
        return need_times_;
    }

    public void setNeed_times_(Integer need_times_) {
        this.need_times_ = need_times_;
    }

    public Integer getErr_code_() {
        return err_code_;
    }

    public void setErr_code_(Integer err_code_) {
        this.err_code_ = err_code_;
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
