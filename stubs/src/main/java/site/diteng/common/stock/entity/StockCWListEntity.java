// Stand-in for the platform's warehouse (table StockCWList): the columns the module reads and writes.
package site.diteng.common.stock.entity;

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
@EntityKey(fields = { "CorpNo_", "CWCode_" }, corpNo = true)
@Table(name = StockCWListEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class StockCWListEntity extends CustomEntity {
    public static final String TABLE = "StockCWList";

    // Stored as ordinal.
    public enum RepairedCWEnum {
        普通仓, 委外仓, 云仓
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String CWCode_;

    @Column
    private String Name_;

    @Column
    private String ManageCode_;

    @Column
    private RepairedCWEnum RepairedCW_;

    @Column
    private Integer WayDays_;

    @Column
    private Boolean NotScan_;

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

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getManageCode_() {
        return ManageCode_;
    }

    public void setManageCode_(String ManageCode_) {
        this.ManageCode_ = ManageCode_;
    }

    public RepairedCWEnum getRepairedCW_() {
        return RepairedCW_;
    }

    public void setRepairedCW_(RepairedCWEnum RepairedCW_) {
        this.RepairedCW_ = RepairedCW_;
    }

    public Integer getWayDays_() {
        return WayDays_;
    }

    public void setWayDays_(Integer WayDays_) {
        this.WayDays_ = WayDays_;
    }

    public Boolean getNotScan_() {
        return NotScan_;
    }

    public void setNotScan_(Boolean NotScan_) {
        this.NotScan_ = NotScan_;
    }
}
