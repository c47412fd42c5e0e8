/*
 * Maps one line of the transferb table, identified within a company by TBNo_ plus the line number
 * It_, the same columns the unique CorpNo_ index enforces. The class holds plain fields with
 * getters and setters only; unlike TranTFHEntity it has no insert or update hooks, so the company
 * and every other value come from the caller.
 */
package com.sytenix.make.entity;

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
 * Lines of a transfer (TF) or rework (RW) document.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = TranTFBEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,It_", unique = true),
        @Index(name = "CorpNo__2", columnList = "CorpNo_,WPNo_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("转移返工单-单身")
public class TranTFBEntity extends CustomEntity {
    public static final String TABLE = "transferb";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;

    // No hook in this class fills it, so the caller sets it before saving, as the column is
    // declared non-nullable.
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单据编号", length = 20, nullable = false)
    private String TBNo_;

    // Must be unique together with CorpNo_ and TBNo_, so adding a line whose It_ is already used
    // in the same document breaks the CorpNo_ unique index.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    @Column(name = "品名", length = 80)
    private String Desc_;

    @Column(name = "规格", length = 255)
    private String Spec_;

    @Column(name = "单位", length = 4)
    private String Unit_;

    // The column is declared non-nullable, while this boxed Double starts as null on a new object.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double OutNum_;

    // Optional; the non-unique CorpNo__2 index on CorpNo_ and WPNo_ serves lookups of every line
    // that carries one work plan number, and several lines may share it.
    @Column(name = "派工单号", length = 20)
    private String WPNo_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    // Boxed Boolean; getFinal_ returns null on a new object, so a test such as if (getFinal_())
    // throws NullPointerException until it is set.
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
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

    public Double getOutNum_() {
        return OutNum_;
    }

    public void setOutNum_(Double OutNum_) {
        this.OutNum_ = OutNum_;
    }

    public String getWPNo_() {
        return WPNo_;
    }

    public void setWPNo_(String WPNo_) {
        this.WPNo_ = WPNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
