/*
 * Maps one anti-counterfeit verification record for a unique part barcode to the
 * t_part_barcode_verify MySQL table. Rows are keyed by corp, barcode and a sequence number. A
 * non-unique index on corp and barcode finds all checks of one code. There is no insert hook, so
 * the caller fills every column, including the creation time.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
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

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Barcode_", "No_" })
@Table(name = "t_part_barcode_verify", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,Barcode_")})
@SqlServer(type = SqlServerType.Mysql)
@Description("防伪验证记录")
public class PartBarcodeVerifyEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Barcode being verified, up to 20 characters; together with CorpNo_ it forms the IX_CorpNo_
    // index used to gather every check of one code.
    @Column(name = "唯一条码", length = 20, nullable = false)
    private String Barcode_;

    @Column(name = "编号", length = 11, nullable = false)
    @Describe(def = "1")
    private Integer No_;

    // Required but not filled automatically here, unlike the failure table, so the caller must set
    // it before saving.
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String barcode_) {
        Barcode_ = barcode_;
    }

    public Integer getNo_() {
        return No_;
    }

    public void setNo_(Integer no_) {
        No_ = no_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
