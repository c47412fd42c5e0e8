// Stand-in for the platform's quality check register head (table qc_check_registerh): the columns the module reads and writes.
package site.diteng.common.qc.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIUrl;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = QCCheckRegisterHEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
public class QCCheckRegisterHEntity extends CustomEntity {
    public static final String TABLE = "qc_check_registerh";

    // Stored as ordinal in type_; statistics compare type_ with these ordinals.
    public enum QCCheckRegisterType {
        派工检验, 入库检验, 出库检验, 完工检验;

        /** Source document types that may be sent to inspection, with their names. */
        public static Map<String, String> getCheckList() {
            Map<String, String> items = new LinkedHashMap<>();
            for (TBType tb : new TBType[] { TBType.AB, TBType.RN, TBType.AO, TBType.OP, TBType.BC, TBType.BO, TBType.WK })
                items.put(tb.name(), tb.title());
            return items;
        }

        /** The type of inspection of a source document type (or document number). */
        public static QCCheckRegisterType getTypeByTBNo(String tbNo) {
            TBType tb = tbNo == null || tbNo.length() < 2 ? null : TBType.of(tbNo.substring(0, 2));
            if (tb == null)
                throw new IllegalArgumentException("unknown document type: " + tbNo);
            return switch (tb) {
            case AB, RN, AO, OP -> 入库检验;
            case BC, BO -> 出库检验;
            case WK -> 派工检验;
            default -> 完工检验;
            };
        }

        public static QCCheckRegisterType getTypeByCategory(QCCategoryCodeEntity.QCCategoryCodeType category) {
            return switch (category) {
            case IQC -> 入库检验;
            case IPQC -> 派工检验;
            case OQC -> 出库检验;
            case FQC -> 完工检验;
            };
        }

        /** The register form of the row's type_ (ordinal), opened on its tb_no_. */
        public static String getSite(DataRow row) {
            QCCheckRegisterType type = values()[Math.max(0, Math.min(values().length - 1, row.getInt("type_")))];
            String form = switch (type) {
            case 派工检验 -> "FrmWorkTranQC";
            case 入库检验 -> "FrmInStockTranQC";
            case 出库检验 -> "FrmOutStockTranQC";
            case 完工检验 -> "FrmStockTranQC";
            };
            return form + ".modify";
        }

        public static UIUrl buildUrl(DataRow row, UIUrl url) {
            return url.setSite(getSite(row)).putParam("tbNo", row.getString("tb_no_"));
        }

        public static UrlRecord buildUrl(DataRow row, UrlRecord url) {
            return url.setSite(getSite(row)).putParam("tbNo", row.getString("tb_no_"));
        }
    }

    public enum QCCheckRegisterReject {
        合格, 不合格, 让步接收, 废品
    }

    public enum InspectTypeEnum {
        来料检验, 样品检验
    }

    // result_ holds the ordinal; the failed results are 挑选 to 退货 (2 to 7).
    public enum QCResult {
        合格, 让步接收, 挑选, 降级, 返工, 不合格, 报废, 退货;

        private static Map<String, String> of(QCResult... items) {
            Map<String, String> result = new LinkedHashMap<>();
            for (QCResult item : items)
                result.put(String.valueOf(item.ordinal()), item.name());
            return result;
        }

        /** Results of a work order inspection. */
        public static Map<String, String> getWT() {
            return of(合格, 让步接收, 返工, 报废);
        }

        /** Results of an inbound inspection. */
        public static Map<String, String> getInStock() {
            return of(合格, 让步接收, 挑选, 降级, 退货);
        }

        /** Results of an outbound inspection. */
        public static Map<String, String> getOutStock() {
            return of(合格, 让步接收, 返工, 不合格);
        }

        /** Results of a finished goods inspection. */
        public static Map<String, String> getStock() {
            return of(合格, 让步接收, 返工, 报废);
        }
    }

    @Id
    @GeneratedValue
    @Column
    private Integer UID_;

    @Column
    private String corp_no_;

    @Column
    private String tb_no_;

    @Column
    private FastDate tb_date_;

    @Column
    private QCCheckRegisterType type_;

    @Column
    private String standard_no_;

    @Column
    private String category_code_;

    @Column
    private String part_code_;

    @Column
    private String desc_;

    @Column
    private String spec_;

    @Column
    private String lot_no_;

    @Column
    private Double lot_num_;

    @Column
    private Double check_num_;

    @Column
    private Double pass_num_;

    @Column
    private Double fail_num_;

    @Column
    private String sup_code_;

    @Column
    private String src_tb_;

    @Column
    private String src_no_;

    @Column
    private Integer src_it_;

    @Column
    private String do_no_;

    @Column
    private String manage_no_;

    @Column
    private String proc_code_;

    @Column
    private InspectTypeEnum inspect_type_;

    @Column
    private String check_user_;

    @Column
    private String reason_code_;

    @Column
    private QCCheckRegisterReject reject_;

    @Column
    private Integer result_;

    @Column
    private String humiture_;

    @Column
    private String sample_level_;

    @Column
    private Integer status_;

    @Column
    private String remark_;

    @Column
    private String create_user_;

    @Column
    private Datetime create_time_;

    @Column
    private String update_user_;

    @Column
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        if (corp_no_ == null)
            corp_no_ = handle.getCorpNo();
        // a new register is stamped with its creator and time (the unchecked card counts by create_time_)
        if (create_user_ == null)
            create_user_ = handle.getUserCode();
        if (create_time_ == null)
            create_time_ = new Datetime();
        super.onInsertPost(handle);
    }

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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public QCCheckRegisterType getType_() {
        return type_;
    }

    public void setType_(QCCheckRegisterType type_) {
        this.type_ = type_;
    }

    public String getStandard_no_() {
        return standard_no_;
    }

    public void setStandard_no_(String standard_no_) {
        this.standard_no_ = standard_no_;
    }

    public String getCategory_code_() {
        return category_code_;
    }

    public void setCategory_code_(String category_code_) {
        this.category_code_ = category_code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getLot_no_() {
        return lot_no_;
    }

    public void setLot_no_(String lot_no_) {
        this.lot_no_ = lot_no_;
    }

    public Double getLot_num_() {
        return lot_num_;
    }

    public void setLot_num_(Double lot_num_) {
        this.lot_num_ = lot_num_;
    }

    public Double getCheck_num_() {
        return check_num_;
    }

    public void setCheck_num_(Double check_num_) {
        this.check_num_ = check_num_;
    }

    public Double getPass_num_() {
        return pass_num_;
    }

    public void setPass_num_(Double pass_num_) {
        this.pass_num_ = pass_num_;
    }

    public Double getFail_num_() {
        return fail_num_;
    }

    public void setFail_num_(Double fail_num_) {
        this.fail_num_ = fail_num_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public String getSrc_tb_() {
        return src_tb_;
    }

    public void setSrc_tb_(String src_tb_) {
        this.src_tb_ = src_tb_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public Integer getSrc_it_() {
        return src_it_;
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public String getDo_no_() {
        return do_no_;
    }

    public void setDo_no_(String do_no_) {
        this.do_no_ = do_no_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public InspectTypeEnum getInspect_type_() {
        return inspect_type_;
    }

    public void setInspect_type_(InspectTypeEnum inspect_type_) {
        this.inspect_type_ = inspect_type_;
    }

    public String getCheck_user_() {
        return check_user_;
    }

    public void setCheck_user_(String check_user_) {
        this.check_user_ = check_user_;
    }

    public String getReason_code_() {
        return reason_code_;
    }

    public void setReason_code_(String reason_code_) {
        this.reason_code_ = reason_code_;
    }

    public QCCheckRegisterReject getReject_() {
        return reject_;
    }

    public void setReject_(QCCheckRegisterReject reject_) {
        this.reject_ = reject_;
    }

    public Integer getResult_() {
        return result_;
    }

    public void setResult_(Integer result_) {
        this.result_ = result_;
    }

    public String getHumiture_() {
        return humiture_;
    }

    public void setHumiture_(String humiture_) {
        this.humiture_ = humiture_;
    }

    public String getSample_level_() {
        return sample_level_;
    }

    public void setSample_level_(String sample_level_) {
        this.sample_level_ = sample_level_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }
}
