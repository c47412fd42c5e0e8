/*
 * Maps one detail line of a production work report (the class description reads 生产报工单-单身) to the
 * MySQL table prodayb. It exposes every column as a plain getter/setter pair with no logic of its
 * own. A row is identified two ways: by a generated integer UID_, and by a business key of
 * corporation, document number and line sequence that both the EntityKey annotation and a unique
 * index name. Further indexes serve lookups by part code, by order line plus process, and by
 * dispatch number. Accessors neither validate nor convert, so every nullability, length or range
 * rule below lives only in the column declarations.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The EntityKey fields and the unique index named CorpNo_ list the same three columns, so the
 * combination of corporation, document number and line sequence must stay unique. Index column
 * lists use the Java field names, while each Column name attribute below holds a Chinese label
 * rather than those names.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = Prodayb.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,It_", unique = true),
        @Index(name = "COrpNo__4", columnList = "CorpNo_,PartCode_"),
        @Index(name = "CorpNo__3", columnList = "CorpNo_,OrdNo_,OrdIt_,ProcCode_"),
        @Index(name = "CorpNo__5", columnList = "CorpNo_,WPNo_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("生产报工单-单身")
public class Prodayb extends CustomEntity {

    // The Table annotation reads this constant, so the table name is changed here and in no other
    // place in this class.
    public static final String TABLE = "prodayb";

    // Surrogate key filled by the generator and covered by the unique index PRIMARY, separate from
    // the three-field business key.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;
    // Line sequence within document TBNo_. With CorpNo_ and TBNo_ it forms the unique key, so two
    // lines of one document in one corporation cannot share a number.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;
    // OrdNo_, OrdIt_ and ProcCode_ follow CorpNo_ in index CorpNo__3. Because the index leads with
    // CorpNo_, a query that filters by order line and process without the corporation cannot use
    // it as a prefix.
    @Column(name = "订单单号", length = 20, nullable = false)
    private String OrdNo_;
    @Column(name = "订序", length = 11, nullable = false)
    private Integer OrdIt_;
    @Column(name = "制程代码", length = 10, nullable = false)
    private String ProcCode_;
    // Indexed after CorpNo_ in COrpNo__4 for lookups by part within a corporation.
    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;
    // Columns with precision 18 and scale 4 hold up to fourteen integer digits and four decimals,
    // so a Double of 12.34567 cannot keep more than four places, for example 12.3457, once stored.
    @Column(name = "包装量", precision = 18, scale = 4)
    private Double Rate1_;
    @Column(name = "件数", precision = 18, scale = 4)
    private Double Num1_;
    @Column(name = "投产数量", precision = 18, scale = 4, nullable = false)
    private Double Num_;
    // Its default text is 1.0000, while the other quantity columns that carry a default use
    // 0.0000.
    @Column(name = "小目", precision = 18, scale = 4)
    @Describe(def = "1.0000")
    private Double Num2_;
    @Column(name = "公斤数", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Kilograms_;
    @Column(name = "看机人员", length = 30)
    private String WatchStaff_;
    // Only column with scale 6, so a unit price such as 0.123456 keeps all six places, while
    // Amount_ on the next field keeps four.
    @Column(name = "计件单价", precision = 18, scale = 6, nullable = false)
    private Double OriUP_;
    @Column(name = "计件金额", precision = 18, scale = 4, nullable = false)
    private Double Amount_;
    // Primitive boolean, unlike the other flag fields. A new instance therefore reads false
    // instead of null, the setter cannot store null, and the accessor is named isIsReceive_
    // instead of getIsReceive_.
    @Column(name = "签收否", length = 1, nullable = false)
    @Describe(def = "0")
    private boolean IsReceive_;
    @Column(name = "备注", length = 200)
    private String Remark_;
    // Wrapper Boolean whose column is declared not null, yet a freshly built instance holds null
    // here until a value is set.
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;
    @Column(name = "转出数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OutNum_;
    @Column(name = "报废数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double SrcapNum_;
    // Stored as an Integer with default text 0. Neither the setter nor the getter checks which
    // values are allowed.
    @Column(name = "领料状态（1、未领料，1、已领料）", length = 10)
    @Describe(def = "0")
    private Integer ToBA_;
    @Column(name = "品质状况", length = 20)
    private String Quality_;
    @Column(name = "验退数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double QCRetNum_;
    @Column(name = "报工单号", length = 20)
    private String OPNo_;
    @Column(name = "报工单序", length = 11)
    private Integer OPIt_;
    @Column(name = "转完否", length = 1)
    @Describe(def = "0")
    private Boolean Finish_;
    @Column(name = "机台号", length = 30)
    private String MachineNo_;
    @Column(name = "技术员", length = 30)
    private String Technician_;
    @Column(name = "不良数", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double DefectiveNum_;
    @Column(name = "逾期天数", length = 11)
    @Describe(def = "0")
    private Integer OverDays_;
    // Indexed after CorpNo_ in CorpNo__5, so lookups by dispatch number within one corporation can
    // use that index.
    @Column(name = "派工单号", length = 20)
    private String WPNo_;
    @Column(name = "转移转单", length = 1)
    @Describe(def = "0")
    private Boolean ToTF_;
    // The label shows several staff codes joined by commas in one string of at most 100
    // characters. This class neither splits nor checks the list.
    @Column(name = "员工编号(xxx,xxx,...)", length = 100)
    private String StaffCodes_;
    @Column(name = "返工数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double ReworkNum_;
    @Column(name = "机台长", length = 10)
    private String MachineHead_;
    @Column(name = "储位", length = 30)
    private String DefaultCW_;
    @Column(name = "转至线别", length = 28)
    private String LineDept_;
    @Column(name = "报工部门", length = 28)
    private String DeptCode_;
    @Column(name = "转至部门", length = 28)
    private String TakeDept_;
    @Column(name = "签收人", length = 10)
    private String ReceiveUser_;
    // WorkNum_ and WorkTime_ both have not-null columns with zero defaults, yet both are wrapper
    // types that stay null on a new instance until set.
    @Column(name = "作业人数", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer WorkNum_;
    @Column(name = "工时", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double WorkTime_;
    @Column(name = "仓别", length = 10)
    private String CWCode_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    // Setters store the argument as given, including null for wrapper types, and do no trimming or
    // length check against the declared column lengths.
    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String ordNo_) {
        OrdNo_ = ordNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer ordIt_) {
        OrdIt_ = ordIt_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double rate1_) {
        Rate1_ = rate1_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double num1_) {
        Num1_ = num1_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public Double getNum2_() {
        return Num2_;
    }

    public void setNum2_(Double num2_) {
        Num2_ = num2_;
    }

    public Double getKilograms_() {
        return Kilograms_;
    }

    public void setKilograms_(Double kilograms_) {
        Kilograms_ = kilograms_;
    }

    public String getWatchStaff_() {
        return WatchStaff_;
    }

    public void setWatchStaff_(String watchStaff_) {
        WatchStaff_ = watchStaff_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        OriUP_ = oriUP_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // Returns the wrapper as held, which can be null on an instance not yet filled. Unboxing that
    // result straight into a boolean would then throw NullPointerException.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public Double getOutNum_() {
        return OutNum_;
    }

    public void setOutNum_(Double outNum_) {
        OutNum_ = outNum_;
    }

    public Double getSrcapNum_() {
        return SrcapNum_;
    }

    public void setSrcapNum_(Double srcapNum_) {
        SrcapNum_ = srcapNum_;
    }

    public Integer getToBA_() {
        return ToBA_;
    }

    public void setToBA_(Integer toBA_) {
        ToBA_ = toBA_;
    }

    public String getQuality_() {
        return Quality_;
    }

    public void setQuality_(String quality_) {
        Quality_ = quality_;
    }

    public Double getQCRetNum_() {
        return QCRetNum_;
    }

    public void setQCRetNum_(Double QCRetNum_) {
        this.QCRetNum_ = QCRetNum_;
    }

    public String getOPNo_() {
        return OPNo_;
    }

    public void setOPNo_(String OPNo_) {
        this.OPNo_ = OPNo_;
    }

    public Integer getOPIt_() {
        return OPIt_;
    }

    public void setOPIt_(Integer OPIt_) {
        this.OPIt_ = OPIt_;
    }

    // Same null caveat as getFinal_: the default text 0 in the Describe annotation does not set
    // the Java field, so this returns null until a value is assigned.
    public Boolean getFinish_() {
        return Finish_;
    }

    public void setFinish_(Boolean finish_) {
        Finish_ = finish_;
    }

    public String getMachineNo_() {
        return MachineNo_;
    }

    public void setMachineNo_(String machineNo_) {
        MachineNo_ = machineNo_;
    }

    public String getTechnician_() {
        return Technician_;
    }

    public void setTechnician_(String technician_) {
        Technician_ = technician_;
    }

    public Double getDefectiveNum_() {
        return DefectiveNum_;
    }

    public void setDefectiveNum_(Double defectiveNum_) {
        DefectiveNum_ = defectiveNum_;
    }

    public Integer getOverDays_() {
        return OverDays_;
    }

    public void setOverDays_(Integer overDays_) {
        OverDays_ = overDays_;
    }

    public String getWPNo_() {
        return WPNo_;
    }

    public void setWPNo_(String WPNo_) {
        this.WPNo_ = WPNo_;
    }

    public Boolean getToTF_() {
        return ToTF_;
    }

    public void setToTF_(Boolean toTF_) {
        ToTF_ = toTF_;
    }

    public String getStaffCodes_() {
        return StaffCodes_;
    }

    public void setStaffCodes_(String staffCodes_) {
        StaffCodes_ = staffCodes_;
    }

    public Double getReworkNum_() {
        return ReworkNum_;
    }

    public void setReworkNum_(Double reworkNum_) {
        ReworkNum_ = reworkNum_;
    }

    public String getMachineHead_() {
        return MachineHead_;
    }

    public void setMachineHead_(String machineHead_) {
        MachineHead_ = machineHead_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String defaultCW_) {
        DefaultCW_ = defaultCW_;
    }

    // Cannot return null because the field is primitive. An unset instance reports false.
    public boolean isIsReceive_() {
        return IsReceive_;
    }

    public void setIsReceive_(boolean isReceive_) {
        IsReceive_ = isReceive_;
    }

    public String getLineDept_() {
        return LineDept_;
    }

    public void setLineDept_(String lineDept_) {
        LineDept_ = lineDept_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public String getTakeDept_() {
        return TakeDept_;
    }

    public void setTakeDept_(String takeDept_) {
        TakeDept_ = takeDept_;
    }

    public String getReceiveUser_() {
        return ReceiveUser_;
    }

    public void setReceiveUser_(String receiveUser_) {
        ReceiveUser_ = receiveUser_;
    }

    // Returns an Integer that may be null, so arithmetic such as per-worker figures needs a null
    // check before unboxing.
    public Integer getWorkNum_() {
        return WorkNum_;
    }

    public void setWorkNum_(Integer workNum_) {
        WorkNum_ = workNum_;
    }

    public Double getWorkTime_() {
        return WorkTime_;
    }

    public void setWorkTime_(Double workTime_) {
        WorkTime_ = workTime_;
    }

    // Warehouse code whose column length is 10. A longer value passes the setter unchanged, since
    // nothing here compares it with that length.
    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        CWCode_ = cWCode_;
    }
}
