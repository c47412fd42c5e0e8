// Stand-in for the platform's work step of a process (table WorkStep): the columns the module reads and writes.
package site.diteng.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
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
@EntityKey(fields = { "CorpNo_", "StepCode_" }, corpNo = true)
@Table(name = WorkStepEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class WorkStepEntity extends CustomEntity {
    public static final String TABLE = "WorkStep";

    // Stored as ordinals.
    public enum MakeTypeEnum {
        扫码, 打码, 贴码
    }

    public enum DataUpdateEnum {
        否, 更新制程进度
    }

    public enum QualityInspectionEnum {
        否, 抽检, 全检
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String StepCode_;

    @Column
    private String StepName_;

    @Column
    private String ProcCode_;

    @Column
    private Double StdHour_;

    @Column
    private Double StepWage_;

    @Column
    private Boolean Piecework_;

    @Column
    private Boolean BarcodeInspect_;

    @Column
    private Boolean Disable_;

    @Column
    private MakeTypeEnum MakeType_;

    @Column
    private DataUpdateEnum DataUpdate_;

    @Column
    private QualityInspectionEnum QualityInspection_;

    @Column
    private Boolean AutoEquipment_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getStepCode_() {
        return StepCode_;
    }

    public void setStepCode_(String StepCode_) {
        this.StepCode_ = StepCode_;
    }

    public String getStepName_() {
        return StepName_;
    }

    public void setStepName_(String StepName_) {
        this.StepName_ = StepName_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public Double getStdHour_() {
        return StdHour_;
    }

    public void setStdHour_(Double StdHour_) {
        this.StdHour_ = StdHour_;
    }

    public Double getStepWage_() {
        return StepWage_;
    }

    public void setStepWage_(Double StepWage_) {
        this.StepWage_ = StepWage_;
    }

    public Boolean getPiecework_() {
        return Piecework_;
    }

    public void setPiecework_(Boolean Piecework_) {
        this.Piecework_ = Piecework_;
    }

    public Boolean getBarcodeInspect_() {
        return BarcodeInspect_;
    }

    public void setBarcodeInspect_(Boolean BarcodeInspect_) {
        this.BarcodeInspect_ = BarcodeInspect_;
    }

    public Boolean getDisable_() {
        return Disable_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public MakeTypeEnum getMakeType_() {
        return MakeType_;
    }

    public void setMakeType_(MakeTypeEnum MakeType_) {
        this.MakeType_ = MakeType_;
    }

    public DataUpdateEnum getDataUpdate_() {
        return DataUpdate_;
    }

    public void setDataUpdate_(DataUpdateEnum DataUpdate_) {
        this.DataUpdate_ = DataUpdate_;
    }

    public QualityInspectionEnum getQualityInspection_() {
        return QualityInspection_;
    }

    public void setQualityInspection_(QualityInspectionEnum QualityInspection_) {
        this.QualityInspection_ = QualityInspection_;
    }

    public Boolean getAutoEquipment_() {
        return AutoEquipment_;
    }

    public void setAutoEquipment_(Boolean AutoEquipment_) {
        this.AutoEquipment_ = AutoEquipment_;
    }
}
