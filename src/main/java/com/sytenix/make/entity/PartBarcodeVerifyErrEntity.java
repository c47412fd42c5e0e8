/*
 * Maps one failed anti-counterfeit verification for a part barcode to the
 * t_part_barcode_verify_err MySQL table, with a required remark explaining the failure. The
 * generated UID_ is part of the entity key, so one barcode can collect any number of failure rows.
 * The insert hook only stamps the creation time; corp, barcode and remark come from the caller.
 */
package com.sytenix.make.entity;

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
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Barcode_", "UID_" })
@Table(name = "t_part_barcode_verify_err", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,Barcode_")})
@SqlServer(type = SqlServerType.Mysql)
@Description("防伪验证失败记录")
public class PartBarcodeVerifyErrEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "唯一条码", length = 20, nullable = false)
    private String Barcode_;

    // Required, up to 200 characters, so even a failure recorded without a reason still needs a
    // non-null value.
    @Column(name = "备注", length = 200, nullable = false)
    private String Remark_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Unlike the other insert hooks shown, this one contains no call to super.onInsertPost; it
    // only stamps AppDate_ with a new Datetime and leaves corp, barcode and remark as the caller
    // set them.
    @Override
    public void onInsertPost(IHandle handle) {
        this.setAppDate_(new Datetime());
    }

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

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

}
