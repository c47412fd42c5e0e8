// Stand-in for the platform's QC category (sampling plan) (table qc_category_code): the columns the module reads and writes.
package site.diteng.common.qc.entity;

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
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = QCCategoryCodeEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class QCCategoryCodeEntity extends CustomEntity {
    public static final String TABLE = "qc_category_code";

    // Stored as ordinal; forms use the ordinal as tab key (IQC first).
    public enum QCCategoryCodeType {
        IQC, IPQC, OQC, FQC
    }

    public enum QCCategoryCodeStandard {
        免检, 抽检, 全检
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String code_;

    @Column
    private String name_;

    @Column
    private QCCategoryCodeType type_;

    @Column
    private QCCategoryCodeStandard standard_;

    @Column
    private String qc_user_;

    @Column
    private Double ac_;

    @Column
    private Double re_;

    @Column
    private Double cri_;

    @Column
    private Double maj_;

    @Column
    private Double min_;

    @Column
    private Boolean enable_;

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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public QCCategoryCodeType getType_() {
        return type_;
    }

    public void setType_(QCCategoryCodeType type_) {
        this.type_ = type_;
    }

    public QCCategoryCodeStandard getStandard_() {
        return standard_;
    }

    public void setStandard_(QCCategoryCodeStandard standard_) {
        this.standard_ = standard_;
    }

    public String getQc_user_() {
        return qc_user_;
    }

    public void setQc_user_(String qc_user_) {
        this.qc_user_ = qc_user_;
    }

    public Double getAc_() {
        return ac_;
    }

    public void setAc_(Double ac_) {
        this.ac_ = ac_;
    }

    public Double getRe_() {
        return re_;
    }

    public void setRe_(Double re_) {
        this.re_ = re_;
    }

    public Double getCri_() {
        return cri_;
    }

    public void setCri_(Double cri_) {
        this.cri_ = cri_;
    }

    public Double getMaj_() {
        return maj_;
    }

    public void setMaj_(Double maj_) {
        this.maj_ = maj_;
    }

    public Double getMin_() {
        return min_;
    }

    public void setMin_(Double min_) {
        this.min_ = min_;
    }

    public Boolean getEnable_() {
        return enable_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }
}
