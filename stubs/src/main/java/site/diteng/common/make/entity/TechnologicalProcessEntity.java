// Stand-in for the platform's process route (work steps) of a part (table t_technological_process): the columns the module reads and writes.
package site.diteng.common.make.entity;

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
@EntityKey(fields = { "corp_no_", "part_code_", "it_" }, corpNo = true)
@Table(name = TechnologicalProcessEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class TechnologicalProcessEntity extends CustomEntity {
    public static final String TABLE = "t_technological_process";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String part_code_;

    @Column
    private Integer it_;

    @Column
    private String step_code_;

    @Column
    private String desc_;

    @Column
    private String spec_;

    @Column
    private String description_;

    @Column
    private Integer quantity_;

    @Column
    private Double std_hour_;

    @Column
    private Boolean key_;

    @Column
    private String remark_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getDescription_() {
        return description_;
    }

    public void setDescription_(String description_) {
        this.description_ = description_;
    }

    public Integer getQuantity_() {
        return quantity_;
    }

    public void setQuantity_(Integer quantity_) {
        this.quantity_ = quantity_;
    }

    public Double getStd_hour_() {
        return std_hour_;
    }

    public void setStd_hour_(Double std_hour_) {
        this.std_hour_ = std_hour_;
    }

    public Boolean getKey_() {
        return key_;
    }

    public void setKey_(Boolean key_) {
        this.key_ = key_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
