// Stand-in for the platform's batch purchase request (MRP) head (table tran_na_h): the columns the module reads and writes.
package site.diteng.common.ord.entity;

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
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = TranNaHEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class TranNaHEntity extends CustomEntity {
    public static final String TABLE = "tran_na_h";

    // The enums are stored as ordinals.
    public enum NaMode {
        按需求量计算, 按MRP量计算
    }

    public enum CalculateStatus {
        未计算, 计算中, 已完成
    }

    public enum NaFinish {
        未结案, 已结案, 已完成
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String tb_no_;

    @Column
    private FastDate tb_date_;

    @Column
    private String dept_code_;

    @Column
    private String manage_no_;

    @Column
    private NaMode mode_;

    @Column
    private Boolean multistage_;

    @Column
    private CalculateStatus calculate_status_;

    @Column
    private String calculate_result_;

    @Column
    private NaFinish finish_;

    @Column
    private TBStatusEnum status_;

    @Column
    private Boolean final_;

    @Column
    private String remark_;

    @Column
    private String create_user_;

    @Column
    private Datetime create_date_;

    @Column
    private String update_user_;

    @Column
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
        super.onInsertPost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
        super.onUpdatePost(handle);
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public NaMode getMode_() {
        return mode_;
    }

    public void setMode_(NaMode mode_) {
        this.mode_ = mode_;
    }

    public Boolean getMultistage_() {
        return multistage_;
    }

    public void setMultistage_(Boolean multistage_) {
        this.multistage_ = multistage_;
    }

    public CalculateStatus getCalculate_status_() {
        return calculate_status_;
    }

    public void setCalculate_status_(CalculateStatus calculate_status_) {
        this.calculate_status_ = calculate_status_;
    }

    public String getCalculate_result_() {
        return calculate_result_;
    }

    public void setCalculate_result_(String calculate_result_) {
        this.calculate_result_ = calculate_result_;
    }

    public NaFinish getFinish_() {
        return finish_;
    }

    public void setFinish_(NaFinish finish_) {
        this.finish_ = finish_;
    }

    public TBStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
