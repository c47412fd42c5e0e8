// Stand-in for the platform's start and stop times of a work order (table t_work_step_time): the columns the module reads and writes.
package site.diteng.common.pdm.entity;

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
@EntityKey(fields = { "corp_no_", "wk_no_" }, corpNo = true)
@Table(name = WorkStepTimeEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class WorkStepTimeEntity extends CustomEntity {
    public static final String TABLE = "t_work_step_time";

    public enum StepTypeEnum {
        start, stop
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String wk_no_;

    @Column
    private String dept_code_;

    @Column
    private StepTypeEnum type_;

    @Column
    private Datetime step_time_;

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

    public String getWk_no_() {
        return wk_no_;
    }

    public void setWk_no_(String wk_no_) {
        this.wk_no_ = wk_no_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public StepTypeEnum getType_() {
        return type_;
    }

    public void setType_(StepTypeEnum type_) {
        this.type_ = type_;
    }

    public Datetime getStep_time_() {
        return step_time_;
    }

    public void setStep_time_(Datetime step_time_) {
        this.step_time_ = step_time_;
    }
}
