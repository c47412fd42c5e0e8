// Stand-in for the platform's ImportFileEntity: 导入文件记录 (table import_file).
package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = ImportFileEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("导入文件记录")
public class ImportFileEntity extends CustomEntity {
    public static final String TABLE = "import_file";

    @Id
    @GeneratedValue
    @Column(length = 11, nullable = false)
    private Long UID_;
    @Column(length = 10)
    private String corp_no_;
    @Column(length = 30)
    private String user_code_;
    @Column(length = 80)
    private String form_code_;
    @Column(length = 80)
    private String func_code_;
    @Column(length = 200)
    private String file_name_;
    @Column
    private Integer total_;
    @Column
    private Integer success_;
    @Column
    private Integer fail_;
    @Column(columnDefinition = "datetime")
    private Datetime create_time_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getUser_code_() {
        return user_code_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public String getForm_code_() {
        return form_code_;
    }

    public void setForm_code_(String form_code_) {
        this.form_code_ = form_code_;
    }

    public String getFunc_code_() {
        return func_code_;
    }

    public void setFunc_code_(String func_code_) {
        this.func_code_ = func_code_;
    }

    public String getFile_name_() {
        return file_name_;
    }

    public void setFile_name_(String file_name_) {
        this.file_name_ = file_name_;
    }

    public Integer getTotal_() {
        return total_;
    }

    public void setTotal_(Integer total_) {
        this.total_ = total_;
    }

    public Integer getSuccess_() {
        return success_;
    }

    public void setSuccess_(Integer success_) {
        this.success_ = success_;
    }

    public Integer getFail_() {
        return fail_;
    }

    public void setFail_(Integer fail_) {
        this.fail_ = fail_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }
}
