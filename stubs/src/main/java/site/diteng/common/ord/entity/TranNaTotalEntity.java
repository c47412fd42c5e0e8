// Stand-in for the platform's batch purchase request (MRP) summary line (table tran_na_total): the columns the module reads and writes.
package site.diteng.common.ord.entity;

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
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = TranNaTotalEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class TranNaTotalEntity extends CustomEntity {
    public static final String TABLE = "tran_na_total";

    // Stored as ordinal.
    public enum NaTotalType {
        材料, 半成品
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
    private Integer it_;

    @Column
    private String part_code_;

    @Column
    private NaTotalType type_;

    @Column
    private Datetime out_date_;

    @Column
    private Double need_num_;

    @Column
    private Double req_num_;

    @Column
    private Double cur_stock_;

    @Column
    private String fa_no_;

    @Column
    private Double mrp_req_num_;

    @Column
    private Double mrp_pur_num_;

    @Column
    private Double mrp_ord_num_;

    @Column
    private Double mrp_plan_num_;

    @Column
    private Double mrp_make_num_;

    @Column
    private Double mrp_warn_num_;

    @Column
    private Double mrp_max_stock_;

    @Column
    private Double mrp_balance_num_;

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

    public NaTotalType getType_() {
        return type_;
    }

    public void setType_(NaTotalType type_) {
        this.type_ = type_;
    }

    public Datetime getOut_date_() {
        return out_date_;
    }

    public void setOut_date_(Datetime out_date_) {
        this.out_date_ = out_date_;
    }

    public Double getNeed_num_() {
        return need_num_;
    }

    public void setNeed_num_(Double need_num_) {
        this.need_num_ = need_num_;
    }

    public Double getReq_num_() {
        return req_num_;
    }

    public void setReq_num_(Double req_num_) {
        this.req_num_ = req_num_;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double cur_stock_) {
        this.cur_stock_ = cur_stock_;
    }

    public String getFa_no_() {
        return fa_no_;
    }

    public void setFa_no_(String fa_no_) {
        this.fa_no_ = fa_no_;
    }

    public Double getMrp_req_num_() {
        return mrp_req_num_;
    }

    public void setMrp_req_num_(Double mrp_req_num_) {
        this.mrp_req_num_ = mrp_req_num_;
    }

    public Double getMrp_pur_num_() {
        return mrp_pur_num_;
    }

    public void setMrp_pur_num_(Double mrp_pur_num_) {
        this.mrp_pur_num_ = mrp_pur_num_;
    }

    public Double getMrp_ord_num_() {
        return mrp_ord_num_;
    }

    public void setMrp_ord_num_(Double mrp_ord_num_) {
        this.mrp_ord_num_ = mrp_ord_num_;
    }

    public Double getMrp_plan_num_() {
        return mrp_plan_num_;
    }

    public void setMrp_plan_num_(Double mrp_plan_num_) {
        this.mrp_plan_num_ = mrp_plan_num_;
    }

    public Double getMrp_make_num_() {
        return mrp_make_num_;
    }

    public void setMrp_make_num_(Double mrp_make_num_) {
        this.mrp_make_num_ = mrp_make_num_;
    }

    public Double getMrp_warn_num_() {
        return mrp_warn_num_;
    }

    public void setMrp_warn_num_(Double mrp_warn_num_) {
        this.mrp_warn_num_ = mrp_warn_num_;
    }

    public Double getMrp_max_stock_() {
        return mrp_max_stock_;
    }

    public void setMrp_max_stock_(Double mrp_max_stock_) {
        this.mrp_max_stock_ = mrp_max_stock_;
    }

    public Double getMrp_balance_num_() {
        return mrp_balance_num_;
    }

    public void setMrp_balance_num_(Double mrp_balance_num_) {
        this.mrp_balance_num_ = mrp_balance_num_;
    }
}
