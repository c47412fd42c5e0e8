// Stand-in for the platform's part record (table PartInfo): the columns the module reads and writes.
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
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = PartinfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PartinfoEntity extends CustomEntity {
    public static final String TABLE = "PartInfo";

    // Stored as ordinal: 外购件 0, 自制件 1, 委外件 2, 客供件 3.
    public enum PartSourceEnum {
        外购件, 自制件, 委外件, 客供件
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String Code_;

    @Column
    private String Desc_;

    @Column
    private String Spec_;

    @Column
    private String Unit_;

    @Column
    private String EnDesc_;

    @Column
    private String EnSpec_;

    @Column
    private String Class1_;

    @Column
    private String Class2_;

    @Column
    private String Class3_;

    @Column
    private String PartType_;

    @Column
    private String ModelCode_;

    @Column
    private String IDCode_;

    @Column
    private String BoxCode_;

    @Column
    private String OldBarcode_;

    @Column
    private Double BoxNum_;

    @Column
    private String BoxUnit_;

    @Column
    private Double Volume_;

    @Column
    private String CWCode_;

    @Column
    private String DefaultCW_;

    @Column
    private String DeptCode_;

    @Column
    private String SupCode_;

    @Column
    private String LastSupCode_;

    @Column
    private Double InUP_;

    @Column
    private Double CostUP_;

    @Column
    private Integer UPControl_;

    @Column
    private PartSourceEnum PartSource_;

    @Column
    private Integer BomLevel_;

    @Column
    private Integer MakeCycle_;

    @Column
    private Integer PurFrontDay_;

    @Column
    private Integer QCCycle_;

    @Column
    private Boolean UseLotNumber_;

    @Column
    private Integer Used_;

    @Column
    private String Remark_;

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public void setEnDesc_(String EnDesc_) {
        this.EnDesc_ = EnDesc_;
    }

    public String getEnSpec_() {
        return EnSpec_;
    }

    public void setEnSpec_(String EnSpec_) {
        this.EnSpec_ = EnSpec_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String Class1_) {
        this.Class1_ = Class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String Class2_) {
        this.Class2_ = Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String Class3_) {
        this.Class3_ = Class3_;
    }

    public String getPartType_() {
        return PartType_;
    }

    public void setPartType_(String PartType_) {
        this.PartType_ = PartType_;
    }

    public String getModelCode_() {
        return ModelCode_;
    }

    public void setModelCode_(String ModelCode_) {
        this.ModelCode_ = ModelCode_;
    }

    public String getIDCode_() {
        return IDCode_;
    }

    public void setIDCode_(String IDCode_) {
        this.IDCode_ = IDCode_;
    }

    public String getBoxCode_() {
        return BoxCode_;
    }

    public void setBoxCode_(String BoxCode_) {
        this.BoxCode_ = BoxCode_;
    }

    public String getOldBarcode_() {
        return OldBarcode_;
    }

    public void setOldBarcode_(String OldBarcode_) {
        this.OldBarcode_ = OldBarcode_;
    }

    public Double getBoxNum_() {
        return BoxNum_;
    }

    public void setBoxNum_(Double BoxNum_) {
        this.BoxNum_ = BoxNum_;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public void setBoxUnit_(String BoxUnit_) {
        this.BoxUnit_ = BoxUnit_;
    }

    public Double getVolume_() {
        return Volume_;
    }

    public void setVolume_(Double Volume_) {
        this.Volume_ = Volume_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String DefaultCW_) {
        this.DefaultCW_ = DefaultCW_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public String getLastSupCode_() {
        return LastSupCode_;
    }

    public void setLastSupCode_(String LastSupCode_) {
        this.LastSupCode_ = LastSupCode_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    public void setInUP_(Double InUP_) {
        this.InUP_ = InUP_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer UPControl_) {
        this.UPControl_ = UPControl_;
    }

    public PartSourceEnum getPartSource_() {
        return PartSource_;
    }

    public void setPartSource_(PartSourceEnum PartSource_) {
        this.PartSource_ = PartSource_;
    }

    public Integer getBomLevel_() {
        return BomLevel_;
    }

    public void setBomLevel_(Integer BomLevel_) {
        this.BomLevel_ = BomLevel_;
    }

    public Integer getMakeCycle_() {
        return MakeCycle_;
    }

    public void setMakeCycle_(Integer MakeCycle_) {
        this.MakeCycle_ = MakeCycle_;
    }

    public Integer getPurFrontDay_() {
        return PurFrontDay_;
    }

    public void setPurFrontDay_(Integer PurFrontDay_) {
        this.PurFrontDay_ = PurFrontDay_;
    }

    public Integer getQCCycle_() {
        return QCCycle_;
    }

    public void setQCCycle_(Integer QCCycle_) {
        this.QCCycle_ = QCCycle_;
    }

    public Boolean getUseLotNumber_() {
        return UseLotNumber_;
    }

    public void setUseLotNumber_(Boolean UseLotNumber_) {
        this.UseLotNumber_ = UseLotNumber_;
    }

    public Integer getUsed_() {
        return Used_;
    }

    public void setUsed_(Integer Used_) {
        this.Used_ = Used_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
