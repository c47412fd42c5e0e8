// Stand-in for the platform's document types: the two/three-letter prefix of every document number.
package site.diteng.common.admin.other;

public enum TBType {
    AA("委外入库单"),
    AB("进货单"),
    AD("完工入库单"),
    AE("盘点单"),
    AH("调拨单"),
    AM("调整单"),
    AO("委外领料单"),
    BA("生产领料单"),
    BC("零售单"),
    BH("不合格品处理单"),
    BO("退货单"),
    CE("加工报价单"),
    DA("采购单"),
    DB("委外加工单"),
    IW("入库申请单"),
    KS("客诉登记表"),
    MB("采购计划"),
    MK("生产制令单"),
    ML("杂项需求单"),
    MP("生产计划单"),
    MR("物料需求单"),
    NA("批次申购单"),
    OD("销售订单"),
    OM("委外订单"),
    OP("生产报工单"),
    PIR("样机检测单"),
    QC("品质检验单"),
    RN("退货入库单"),
    RW("生产返工单"),
    SD("工序报价单"),
    TF("生产交接单"),
    WK("派工单"),
    WP("员工计件单");

    private final String title;

    TBType(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }

    /** The type named by code, or null when no type has that code. */
    public static TBType of(String code) {
        if (code == null)
            return null;
        for (TBType item : values()) {
            if (item.name().equalsIgnoreCase(code.trim()))
                return item;
        }
        return null;
    }

    public static TBType ofElseThrow(String code) {
        TBType result = of(code);
        if (result == null)
            throw new IllegalArgumentException("unknown document type: " + code);
        return result;
    }
}
