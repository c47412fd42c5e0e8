/*
 * Creates material issue documents of type BA for one dispatch order, one document per warehouse
 * keeper found in the input rows. `execute` sorts the rows by keeper, and `process` then groups
 * them by keeper. `process` then loads the dispatch order, its sales order head and line, and the
 * dispatch BOM, and builds a shared remark. For each keeper group it opens a new header through
 * `appendHead` and adds lines through `appendBody`, then writes the line total back to the header.
 * Everything runs in one transaction that commits only if no step failed, and the numbers of the
 * created documents are returned.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.entity.WPProcDetailEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Description("根据数量超领料品")
public class SvrMakePlanOverGenerateBA extends
        CustomEntityService<SvrMakePlanOverGenerateBA.HeadInEntity, SvrMakePlanOverGenerateBA.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * Header input: the dispatch order number that the BOM, sales order and remark are derived
     * from.
     */
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "派工单号", nullable = false)
        String WKNo_;

    }

    /**
     * One requested material row; `ManageCode_` decides which issue document the row lands in, and
     * `PartCode_` plus `ProcCode_` must match a BOM row for a line to be written.
     */
    public static class DataInEntity extends CustomEntity {

        @Column(name = "商品编号", nullable = false)
        String PartCode_;

        @Column(name = "制程", nullable = true)
        String ProcCode_;

        @Column(name = "仓别", nullable = false)
        String CWCode_;

        @Column(name = "仓管员", nullable = false)
        String ManageCode_;

        @Column(name = "数量", nullable = false)
        Double Num_;

    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // 加入排序，将同一仓管员的放一起
        dataIn.setSort(new String[]{"ManageCode_"});
        // The base class converts the rows into `HeadInEntity`/`DataInEntity` and then calls
        // `process`.
        return super.execute(handle, dataIn);
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<DataInEntity> bodyIn)
            throws DataException {

        String defaultCWCode = DefaultCWCode.getString(handle);
        // `groupingBy` yields only non-empty lists, so every keeper group creates exactly one
        // document when its first row is reached.
        Map<String, List<DataInEntity>> map = bodyIn.stream()
                .collect(Collectors.groupingBy(item -> item.ManageCode_));

        // Any exception inside the inner try is turned into text in `msg`, so the commit below is
        // reached only when no step threw.
        try (Transaction tx = new Transaction(handle)) {
            // 开始领料
            StringBuilder msg = new StringBuilder();
            DataSet dataOut = new DataSet();
            try {
                // 查询客户、销售单头
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
                BatchCache<OrdHeadEntity> ordhList = EntityQuery.findBatch(handle, OrdHeadEntity.class);

                // 待建单 单头、单身
                boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
                boolean scanQrcode = EnableScanWPQRCode.isOn(handle);
                EntityOne<Tranc2hEntity> tranc2h = null;
                EntityMany<Tranc2bEntity> tranc2b = null;

                // 查询派工单
                EntityOne<WorkplanEntity> workPlan = EntityOne.open(handle, WorkplanEntity.class, headIn.WKNo_)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.WKNo_));

                // 依照仓库提取bom材料，数量为当前派工的全部材料，非待领量
                DataSet dsBom = SvrMakePlanSearchBOMByProcess.downloadBom(handle, headIn.WKNo_,
                        enableMakelistbByIt, defaultCWCode, 0.0, "", scanQrcode);

                // `manageNo` defaults to the sales order number; the plugin check below may
                // replace it with the sales order's own management number.
                WorkplanEntity workplanEntity = workPlan.get();
                String manageNo = workplanEntity.getOrdNo_();
                // 销售单
                OrdHeadEntity ordHeadEntity = ordhList.get(workplanEntity.getOrdNo_())
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), workplanEntity.getOrdNo_()));
                // 强调使用合同号
                if (PluginFactory.enabled(handle, CorpConfig.WorkPlanToBA_ManageNo.class)) {
                    manageNo = ordHeadEntity.getManageNo_();
                }

                String baRemark = workplanEntity.getRemark_();
                // 销售单身
                OrdBodyEntity ordBodyEntity = EntityQuery
                        .findOne(handle, OrdBodyEntity.class, workplanEntity.getOrdNo_(), workplanEntity.getOrdIt_().toString())
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), workplanEntity.getOrdNo_(), workplanEntity.getOrdIt_()));
                // Example remark: a 50-character work plan remark, plus a 20-character desc/spec,
                // plus a 6-character customer name gives 78 characters. Because 78 is over 60, it
                // is cut to 57 characters plus "...", so the remark is exactly 60.
                String descSpec = String.join(",", ordBodyEntity.getDesc_(), ordBodyEntity.getSpec_());
                // Falls back to the customer code when no short name is found in the batch cache.
                String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, ordHeadEntity.getCusCode_());
                String deptCode = workplanEntity.getDeptCode_();
                baRemark = Utils.copy(baRemark, 1, 50) + "," + descSpec + "," + cusName;
                if (baRemark.length() > 60) {
                    baRemark = Utils.copy(baRemark, 1, 57) + "...";
                }

                // Tracks the keeper of the currently open document; each map key differs from the
                // previous one, so the first row of every group opens a new document.
                String lastManageCode = null;
                for (String manageCode : map.keySet()) {
                    // 单据号
                    String tbNo = "";

                    List<DataInEntity> list = map.get(manageCode);
                    for (DataInEntity entity : list) {
                        // An empty warehouse aborts the whole run via the outer catch, so no
                        // document is committed.
                        if ("".equals(entity.CWCode_)) {
                            throw new DataValidateException(String.format(Lang.as("材料 %s 仓别为空，请核查！"),
                                    entity.PartCode_));
                        }

                        // 仓管员不同时，新建领料单
                        if (!manageCode.equals(lastManageCode)) {
                            // 回写上一单头 TOriAmount_
                            if (tranc2b != null && tranc2h != null) {
                                // Totals `OriAmount_` over the lines of the document being closed
                                // and stores the sum as its header `TOriAmount_` before a new
                                // document replaces `tranc2h`/`tranc2b`.
                                SumRecord sum = new SumRecord(tranc2b.dataSet().disableStorage());
                                sum.addField("OriAmount_").run();
                                Tranc2hEntity tranc2hEntity = tranc2h.get();
                                tranc2hEntity.setTOriAmount_(sum.getDouble("OriAmount_"));
                                tranc2h.post(tranc2hEntity);
                            }

                            // 创建新的单号、single head
                            tbNo = BuildTBNo.CreateOfTB(handle, TBType.BA);
                            tranc2h = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
                            if (tranc2h.isPresent()) {
                                throw new DataQueryException(Lang.as("单据编号 %s 已存在"), tbNo);
                            }

                            // The header warehouse is taken from the first row of the keeper
                            // group, even if later rows name other warehouses.
                            appendHead(handle, tranc2h, baRemark, entity.CWCode_, manageNo, deptCode, tbNo);

                            // tranc2b
                            tranc2b = EntityMany.open(handle, Tranc2bEntity.class, tbNo);
                            lastManageCode = manageCode;
                        }

                        // 仅处理BOM中存在的料品
                        if (dsBom.locate("PartCode_;ProcCode_", entity.PartCode_, entity.ProcCode_)) {
                            appendBody(handle, tranc2b, entity, tbNo, dsBom.current());
                        }
                    }

                    // Each created document number is reported once in the output.
                    if (!dataOut.locate("TBNo_", tbNo)) {
                        dataOut.append();
                        dataOut.setValue("TBNo_", tbNo);
                    }
                }

                // 回写当前 TOriAmount
                if (tranc2b != null && tranc2h != null) {
                    // The last open document never meets a keeper change, so its total is written
                    // here.
                    SumRecord sum = new SumRecord(tranc2b.dataSet().disableStorage());
                    sum.addField("OriAmount_").run();
                    Tranc2hEntity tranc2hEntity = tranc2h.get();
                    tranc2hEntity.setTOriAmount_(sum.getDouble("OriAmount_"));
                    tranc2h.post(tranc2hEntity);
                }

                // 回写 workplan
                workplanEntity.setToBA_(1);
                workPlan.post(workplanEntity);

                // 有必要对批次详情进行修改
                if (scanQrcode){
                    // With QR scanning on, every batch detail of this dispatch order and its
                    // process is set to the issued status.
                    EntityMany.open(handle, WPProcDetailEntity.class, headIn.WKNo_, workplanEntity.getProcCode_())
                            .updateAll(item -> item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料));
                }
            } catch (Exception e) {
                msg.append(e.getMessage()).append("<br/>");
            }
            // Throws when any error text was collected, skipping the commit.
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Builds one issue line from the requested row and its matching BOM row; `tranc2b` must
     * already be open for `tbNo`.
     */
    private void appendBody(
            IHandle handle, EntityMany<Tranc2bEntity> tranc2b, DataInEntity entity,
            String tbNo, DataRow dataRow) {
        Tranc2bEntity tranc2bEntity = tranc2b.newEntity();
        tranc2bEntity.setTBNo_(tbNo);
        // Line numbers run 1, 2, 3… in the order rows are appended to the current document.
        tranc2bEntity.setIt_(tranc2b.size() + 1);
        tranc2bEntity.setFinal_(false);
        tranc2bEntity.setSpareNum_(0.0);
        tranc2bEntity.setUpdateKey_(Utils.newGuid());
        tranc2bEntity.setPartCode_(dataRow.getString("PartCode_"));
        // The unit's decimal places set the rounding; with 2 places, 3.456 becomes 3.46.
        int point = DitengCommon.getPoint(handle, dataRow.getString("Unit_"));
        tranc2bEntity.setNum_(Utils.roundTo(entity.Num_, -point));
        // For these corp numbers the requested quantity is replaced by the BOM requirement rounded
        // up, e.g. 4.2 becomes 5.0.
        if ("204020".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo()) || "222019".equals(handle.getCorpNo())) {
            // 按BOM需求数向上取整领取
            tranc2bEntity.setNum_((double) Utils.ceil(dataRow.getDouble("Num_")));
        }
        tranc2bEntity.setDesc_(dataRow.getString("Desc_"));
        tranc2bEntity.setSpec_(dataRow.getString("Spec_"));
        tranc2bEntity.setUnit_(dataRow.getString("Unit_"));
        tranc2bEntity.setRate1_(dataRow.getDouble("Rate1_"));
        // Secondary quantity derived from the final `Num_`, so it reflects the corp-specific
        // override above.
        tranc2bEntity.setNum1_(tranc2bEntity.getNum_() / tranc2bEntity.getRate1_());
        tranc2bEntity.setCostUP_(dataRow.getDouble("CostUP_"));
        tranc2bEntity.setOriUP_(dataRow.getDouble("OriUP_"));
        // Current stock is read for the requested part and warehouse at the moment the line is
        // built.
        tranc2bEntity.setCurStock_(GetStockDetail.getStockNum(handle, entity.PartCode_, entity.CWCode_));
        tranc2bEntity.setCWCode_(entity.CWCode_);
        // Amount rounded to two decimals, e.g. unit price 2.5 times 3.333 gives 8.3325, stored as
        // 8.33.
        tranc2bEntity.setOriAmount_(Utils.roundTo(tranc2bEntity.getOriUP_() * tranc2bEntity.getNum_(), -2));
        // Order, dispatch, process and remark links come from the BOM row, not from the request.
        tranc2bEntity.setOrdNo_(dataRow.getString("OrdNo_"));
        tranc2bEntity.setOrdIt_(dataRow.getInt("OrdIt_"));
        tranc2bEntity.setWKNo_(dataRow.getString("WKNo_"));
        tranc2bEntity.setProcCode_(dataRow.getString("ProcCode_"));
        tranc2bEntity.setRemark_(dataRow.getString("Remark_"));

        tranc2b.post(tranc2bEntity);
    }

    /**
     * Writes a fresh BA header with zeroed totals, a new ID and today's date; `TOriAmount_` stays
     * 0.0 until `process` posts the line total.
     */
    private void appendHead(
            IHandle handle, EntityOne<Tranc2hEntity> tranc2h, String baRemark,
            String cwCode, String manageNo, String deptCode, String tbNo) {
        Tranc2hEntity tranc2hEntity = new Tranc2hEntity();
        tranc2hEntity.setID_(Utils.newGuid());
        tranc2hEntity.setStatus_(0);
        tranc2hEntity.setExRate_(1.0);
        tranc2hEntity.setTOriAmount_(0.0);
        tranc2hEntity.setCashAmount_(0.0);
        tranc2hEntity.setFinal_(false);
        tranc2hEntity.setTax_(0.0);
        tranc2hEntity.setPayType_(1);
        tranc2hEntity.setPrintTimes_(0);
        tranc2hEntity.setTB_(TBType.BA.name());
        tranc2hEntity.setTBNo_(tbNo);
        tranc2hEntity.setCurrency_("CNY");
        tranc2hEntity.setTBDate_(new FastDate());
        tranc2hEntity.setManageNo_(manageNo);
        tranc2hEntity.setDeptCode_(deptCode);
        tranc2hEntity.setRemark_(baRemark);
        tranc2hEntity.setWHCode_(cwCode);

        tranc2h.post(tranc2hEntity);
    }

}
