// Stand-in for the platform's order head (sales and make orders) (table OrdH): the columns the module reads and writes.
package site.diteng.common.ord.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = OrdHeadEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class OrdHeadEntity extends CustomEntity {
    public static final String TABLE = "OrdH";

    // Kind of a make order (MakeTB_ holds the name).
    public enum MakeTBEnum {
        MK("生产制令"), DB("委外制令");

        private final String title;

        MakeTBEnum(String title) {
            this.title = title;
        }

        public static Map<String, String> map() {
            Map<String, String> items = new LinkedHashMap<>();
            for (MakeTBEnum item : values())
                items.put(item.name(), item.title);
            return items;
        }
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String TB_;

    @Column
    private String TBNo_;

    @Column
    private FastDate TBDate_;

    @Column
    private String CusCode_;

    @Column
    private String DeptCode_;

    @Column
    private String LineCode_;

    @Column
    private String SalesCode_;

    @Column
    private String ManageNo_;

    @Column
    private String WHCode_;

    @Column
    private String MakeTB_;

    @Column
    private Datetime MakeDate_;

    @Column
    private Datetime OutDate_;

    @Column
    private Integer Status_;

    @Column
    private Boolean Final_;

    @Column
    private Integer ToWK_;

    @Column
    private Integer OweStatus_;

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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public String getLineCode_() {
        return LineCode_;
    }

    public void setLineCode_(String LineCode_) {
        this.LineCode_ = LineCode_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public String getMakeTB_() {
        return MakeTB_;
    }

    public void setMakeTB_(String MakeTB_) {
        this.MakeTB_ = MakeTB_;
    }

    public Datetime getMakeDate_() {
        return MakeDate_;
    }

    public void setMakeDate_(Datetime MakeDate_) {
        this.MakeDate_ = MakeDate_;
    }

    public Datetime getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(Datetime OutDate_) {
        this.OutDate_ = OutDate_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Integer getToWK_() {
        return ToWK_;
    }

    public void setToWK_(Integer ToWK_) {
        this.ToWK_ = ToWK_;
    }

    public Integer getOweStatus_() {
        return OweStatus_;
    }

    public void setOweStatus_(Integer OweStatus_) {
        this.OweStatus_ = OweStatus_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
