// Stand-in for the platform's part packing data (table t_partinfo_extend): the columns the module reads and writes.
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
@EntityKey(fields = { "corp_no_", "part_code_" }, corpNo = true)
@Table(name = PartinfoExtendEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class PartinfoExtendEntity extends CustomEntity {
    public static final String TABLE = "t_partinfo_extend";

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String part_code_;

    @Column
    private Double box_num_;

    @Column
    private Double pallet_num_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getBox_num_() {
        return box_num_;
    }

    public void setBox_num_(Double box_num_) {
        this.box_num_ = box_num_;
    }

    public Double getPallet_num_() {
        return pallet_num_;
    }

    public void setPallet_num_(Double pallet_num_) {
        this.pallet_num_ = pallet_num_;
    }
}
