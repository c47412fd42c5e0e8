// Stand-in for the platform's customer complaint head (table t_customer_complaint_h): the columns the module reads and writes.
package site.diteng.common.crm.entity;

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

@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = CustomerComplaintHEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class CustomerComplaintHEntity extends CustomEntity {
    public static final String TABLE = "t_customer_complaint_h";

    // The enums are stored as ordinals.
    public enum CustomerComplaintPlanEnum {
        退货, 换货, 返工, 让步接收
    }

    public enum HandleStatusEnum {
        未回复, 待处理, 处理中, 结案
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
    private String cus_code_;

    @Column
    private String part_code_;

    @Column
    private String lot_no_;

    @Column
    private String src_no_;

    @Column
    private String do_no_;

    @Column
    private String cause_;

    @Column
    private String cause_improve_;

    @Column
    private String question_;

    @Column
    private CustomerComplaintPlanEnum plan_;

    @Column
    private HandleStatusEnum handle_status_;

    @Column
    private String push_user_;

    @Column
    private FastDate expire_time_;

    @Column
    private Integer status_;

    @Column
    private Boolean final_;

    @Column
    private String remark_;

    @Column
    private String update_user_;

    @Column
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        super.onInsertPost(handle);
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

    public String getCus_code_() {
        return cus_code_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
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

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public String getDo_no_() {
        return do_no_;
    }

    public void setDo_no_(String do_no_) {
        this.do_no_ = do_no_;
    }

    public String getCause_() {
        return cause_;
    }

    public void setCause_(String cause_) {
        this.cause_ = cause_;
    }

    public String getCause_improve_() {
        return cause_improve_;
    }

    public void setCause_improve_(String cause_improve_) {
        this.cause_improve_ = cause_improve_;
    }

    public String getQuestion_() {
        return question_;
    }

    public void setQuestion_(String question_) {
        this.question_ = question_;
    }

    public CustomerComplaintPlanEnum getPlan_() {
        return plan_;
    }

    public void setPlan_(CustomerComplaintPlanEnum plan_) {
        this.plan_ = plan_;
    }

    public HandleStatusEnum getHandle_status_() {
        return handle_status_;
    }

    public void setHandle_status_(HandleStatusEnum handle_status_) {
        this.handle_status_ = handle_status_;
    }

    public String getPush_user_() {
        return push_user_;
    }

    public void setPush_user_(String push_user_) {
        this.push_user_ = push_user_;
    }

    public FastDate getExpire_time_() {
        return expire_time_;
    }

    public void setExpire_time_(FastDate expire_time_) {
        this.expire_time_ = expire_time_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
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
