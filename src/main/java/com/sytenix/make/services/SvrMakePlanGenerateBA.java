/*
 * Turns a batch of work-order material rows into requisition documents of type BA, inside one
 * transaction; each document is a Tranc2h header with Tranc2b lines. execute sorts the incoming
 * rows, and process groups them by order number, order item and keeper, or by a plugin's grouping.
 * For each group it loads the work plan's BOM once, checks the work plan, order, department and
 * pending outsourced purchase orders, and marks the work plan as picked. It opens a new document
 * when the grouping calls for one: appendHead writes the header and appendBody copies a matching
 * BOM row into a numbered line. Header totals are summed from the lines when the next document
 * starts and once more after the loop, and any failure becomes a single error raised before
 * commit.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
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
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.entity.WPProcDetailEntity;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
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
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Description("生成领料单")
@Component
public class SvrMakePlanGenerateBA
        extends CustomEntityService<EmptyEntity, SvrMakePlanGenerateBA.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * One input row is one material of one work order, with the warehouse and keeper chosen for
     * it.
     */
    public static class DataInEntity extends CustomEntity {
        /**
         * Loads the work plan, keys the BOM cache and selects the outsourced purchase orders to
         * check; without a plugin, a change of this value inside a group starts a new document.
         */
        @Column(name = "派工单号", nullable = false)
        public String WKNo_;
        /**
         * Together with ProcCode_ it locates the BOM row to copy; a pair not found in the BOM adds
         * no line.
         */
        @Column(name = "商品编号", nullable = false)
        public String PartCode_;
        @Column(name = "制程", nullable = true)
        public String ProcCode_;
        /**
         * The first row of a document sets the header warehouse, and each row sets its own line's
         * warehouse and stock lookup.
         */
        @Column(name = "仓别", nullable = false)
        public String CWCode_;
        /**
         * First sort key in execute and part of the default group key, so one default-grouped
         * document never mixes keepers.
         */
        @Column(name = "仓管员", nullable = false)
        public String ManageCode_;
        /**
         * When non-empty it overrides the work plan's department for the header.
         */
        @Column(name = "部门代码", nullable = true)
        public String DeptCode_;
        /**
         * With OrdIt_ it is the sort and group key of the default grouping; the values are joined
         * as strings, so a null becomes "null".
         */
        @Column(name = "订单单号", nullable = true)
        public String OrdNo_;
        @Column(name = "订单单序", nullable = true)
        public String OrdIt_;
        /**
         * Passed to the BOM download, and used as the process to mark when the work plan has none.
         */
        @Column(name = "查询制程", nullable = true)
        public String SearchProcCode_;
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // Java's stream sort in process is stable, so this keeper-then-work-order order survives
        // inside each order key and rows of one work order stay adjacent within a group.
        dataIn.setSort(new String[]{"ManageCode_", "WKNo_"});
        return super.execute(handle, dataIn);
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<DataInEntity> bodyIn) throws DataException {
        // 获取默认仓别
        String defaultCWCode = DefaultCWCode.getString(handle);
        // LinkedHashMap keeps groups in first-seen order, which after the sort is order-number
        // order, so documents are created in that order.
        Map<String, List<DataInEntity>> map = new LinkedHashMap<>();
        // Plugin presence switches both the grouping and the rule that decides when a new document
        // starts.
        Optional<Plugin_SvrMakePlanGenerateBA> plugin = PluginFactory.getPlugin(handle,Plugin_SvrMakePlanGenerateBA.class);
        boolean param = plugin.isPresent();
        if (!param) {
            // 按订单单号和单序排序
            List<DataInEntity> bodyInList = bodyIn.stream().sorted(Comparator.comparing(c -> c.OrdNo_ +
                    c.OrdIt_)).toList();
            // 按订单单号、单序及仓管员分组
            for (DataInEntity body : bodyInList) {
                // Example: OrdNo_ "OD001", OrdIt_ "2", ManageCode_ "K1" give the key "OD0012K1".
                String key = body.OrdNo_ + body.OrdIt_ + body.ManageCode_;
                if (map.containsKey(key)) {
                    map.get(key).add(body);
                } else {
                    List<DataInEntity> bodyList = new ArrayList<>();
                    bodyList.add(body);
                    map.put(key, bodyList);
                }
            }
        } else {
            // The plugin's grouping replaces the default one; in this mode each returned group
            // becomes exactly one document.
            map = plugin.get().bodyInGroup(bodyIn);
        }

        //打开事务1
        try (Transaction tx = new Transaction(handle)) {
            // Collects the text of a caught exception; since one try wraps the whole loop, it
            // holds at most one message.
            StringBuilder msg = new StringBuilder();
            DataSet dataOut = new DataSet();
            try {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
                BatchCache<OrdHeadEntity> ordhList = EntityQuery.findBatch(handle, OrdHeadEntity.class);
                boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
                boolean scanQrcode = EnableScanWPQRCode.isOn(handle);


                // The open document is kept across groups so its totals can be written when the
                // next one starts or after the loop.
                EntityOne<Tranc2hEntity> tranc2h = null;//领料主表
                EntityMany<Tranc2bEntity> tranc2b = null;//领料子表
                String baRemark = "";//领料单备注
                // Shared across groups, so a work order appearing in several groups downloads its
                // BOM once.
                HashMap<String, DataSet> dsBomMap = new HashMap<>();//根据派工单号缓存bom结构
                // Spans all groups and is read only in plugin mode.
                String lastKey = "";//上次循环的键值
                boolean enableManageNo = PluginFactory.enabled(handle, CorpConfig.WorkPlanToBA_ManageNo.class);
                for (String key : map.keySet()) {
                    String TBNo = "";
                    // Reset per group, so without a plugin the first row of every group always
                    // starts a new document.
                    String lastWKNo = "";//上次循环的派工单号
                    String ManageNo = "";
                    String deptCode = "";
                    String lineCode = "";
                    DataSet dsBom = new DataSet();

                    List<DataInEntity> list = map.get(key);
                    for (DataInEntity entity : list) {
                        // Example without a plugin: rows WK1, WK1, WK2 in one group start
                        // documents at the first and third row; with a plugin only the first row
                        // of each group does, because map keys are distinct.
                        boolean isCreateNewTBNo = param ? !lastKey.equals(key) : !lastWKNo.equals(entity.WKNo_);
                        // In plugin mode this block runs for every row, re-reading header values
                        // and re-marking the work plan, but only the group's first row feeds the
                        // header.
                        if (param || isCreateNewTBNo) {
                            EntityOne<WorkplanEntity> workPlan = EntityOne.open(handle, WorkplanEntity.class,
                                    new String[]{entity.WKNo_}).isEmptyThrow(
                                    () -> new DataQueryException(Lang.as("找不到单据编号：%s"), entity.WKNo_));
                            //找找这张派工单的BOM，避免重复运算
                            if (!dsBomMap.containsKey(entity.WKNo_)) {
                                // Downloaded with this row's SearchProcCode_; later rows of the
                                // same work order reuse it even if theirs differs.
                                dsBom = SvrMakePlanSearchBOMByProcess.downloadBom(handle, entity.WKNo_,
                                        enableMakelistbByIt, defaultCWCode, null,
                                        entity.SearchProcCode_, scanQrcode);
                                dsBomMap.put(entity.WKNo_, dsBom);
                            }
                            // Reading back from the map also covers the case where the BOM was
                            // cached earlier.
                            dsBom = dsBomMap.get(entity.WKNo_);
                            WorkplanEntity workplanEntity = workPlan.get();
                            // The order number is the default tracking number.
                            ManageNo = workplanEntity.getOrdNo_();
                            // A missing order head throws, which the catch below turns into the
                            // run's error.
                            OrdHeadEntity ordHeadEntity =
                                    ordhList.get(workplanEntity.getOrdNo_()).orElseThrow(
                                            () -> new DataQueryException(Lang.as("找不到单据编号：%s"),
                                                    workplanEntity.getOrdNo_()));
                            if (enableManageNo) {
                                ManageNo = ordHeadEntity.getManageNo_();//启用跟踪单号的，取订单的跟踪单号
                            }
                            baRemark = workplanEntity.getRemark_();
                            //取订单单身的品名规格，用于领料单备注
                            OrdBodyEntity ordBodyEntity =
                                    EntityQuery.findOne(handle, OrdBodyEntity.class, workplanEntity.getOrdNo_(),
                                            workplanEntity.getOrdIt_().toString()).orElseThrow(
                                            () -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"),
                                                    workplanEntity.getOrdNo_(), workplanEntity.getOrdIt_()));
                            // String.join writes "null" for a missing description or spec.
                            String descSpec = String.join(",", ordBodyEntity.getDesc_(), ordBodyEntity.getSpec_());
                            String cusName =
                                    cusList.getOrDefault(CusInfoEntity::getShortName_, ordHeadEntity.getCusCode_());

                            deptCode = Utils.isEmpty(entity.DeptCode_) ? workplanEntity.getDeptCode_() : entity.DeptCode_;
                            lineCode = "";

                            if (Utils.isNotEmpty(deptCode)) {
                                EntityOne<DeptEntity> deptOne = EntityOne.open(handle, DeptEntity.class, deptCode);
                                // 部门存在并且该部门管线别
                                if (deptOne.isPresent()) {
                                    DeptEntity dpet = deptOne.get();
                                    if (dpet.getDepute_()) {
                                        // 部门代码加线别共16位时，截取前12位为部门代码
                                        if (deptCode.length() == 16) {
                                            lineCode = deptCode;
                                            deptCode = lineCode.substring(0, lineCode.length() - 4);
                                        }
                                        // 委外采购单未生效时不允许领料
                                        List<String> tbnos = EntityQuery.findMany(handle, PurHeadEntity.class, (Consumer<SqlWhere>) where ->
                                                where.eq("TB_", TBType.DB.name()).eq("ManageNo_", entity.WKNo_)
                                                        .neq("Status_", 1).neq("Status_", -1)
                                        ).stream().map(item1 -> String
                                                .format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", item1.getTBNo_(),
                                                        item1.getTBNo_())).toList();
                                        DataValidateException.stopRun(String.format(Lang.as("派工单 %s 的委外采购单 %s 未生效，不允许领料！"), entity.WKNo_, tbnos), !Utils.isEmpty(tbnos));
                                    }
                                }
                            }

                            //领料备注:<派工备注,品名规格,客户简称>，超过60个字符时截取前57个字符
                            if (Utils.isEmpty(baRemark)) {
                                baRemark = "";
                            } else {
                                // Example: a 50-character remark plus "," is 51; adding "Bolt,M8"
                                // and ",ABC" gives 62, which is cut to 57 plus "..." for 60.
                                baRemark = Utils.copy(baRemark, 1, 50) + ",";
                            }
                            baRemark += descSpec + "," + cusName;
                            if (baRemark.length() > 60) {
                                baRemark = Utils.copy(baRemark, 1, 57) + "...";
                            }

                            // Marking the work plan and its process status happens in the same
                            // transaction as the documents.
                            workplanEntity.setToBA_(1);
                            //设置已领料
                            workPlan.post(workplanEntity);

                            String procCodeDetail = Utils.isEmpty(workplanEntity.getProcCode_()) ?
                                    entity.SearchProcCode_ : workplanEntity.getProcCode_();
                            // The process detail is updated only when QR scanning is enabled and a
                            // process code is known.
                            if (scanQrcode && !Utils.isEmpty(procCodeDetail)) {
                                EntityOne.open(handle, WPProcDetailEntity.class,
                                                new String[]{entity.WKNo_, procCodeDetail})
                                        .update(item1 -> item1.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料));
                            }

                        }

                        //仓别不可为空
                        if ("".equals(entity.CWCode_)) {
                            throw new DataValidateException(String.format(Lang.as("材料 %s 仓别为空，请核查！"), entity.PartCode_));
                        }

                        if (isCreateNewTBNo) {
                            // Before starting a new document, the previous one's header receives
                            // the sums of its lines' amount and quantity.
                            if (tranc2b != null && tranc2h != null) {
                                // 合计
                                SumRecord sum = new SumRecord(tranc2b.dataSet().disableStorage());
                                sum.addField("OriAmount_").addField("Num_").run();
                                // 回写值
                                Tranc2hEntity tranc2hEntity = tranc2h.get();
                                tranc2hEntity.setTOriAmount_(sum.getDouble("OriAmount_"));
                                tranc2hEntity.setTNum_(sum.getDouble("Num_"));
                                tranc2h.post(tranc2hEntity);
                            }
                            // 生产新单据
                            TBNo = BuildTBNo.CreateOfTB(handle, TBType.BA);
                            tranc2h = EntityOne.open(handle, Tranc2hEntity.class, new String[]{TBNo});
                            if (tranc2h.isPresent()) {
                                throw new DataQueryException(Lang.as("单据编号 %s 已存在"), TBNo);
                            }
                            appendHead(handle, tranc2h, baRemark, entity.CWCode_, ManageNo, deptCode, lineCode, TBNo);
                            // Lines appended later go to this document until the next one is
                            // opened.
                            tranc2b = EntityMany.open(handle, Tranc2bEntity.class, new String[]{TBNo});
                        }

                        // Rows whose part and process are not in the BOM add no line, yet the
                        // document number is still returned.
                        if (dsBom.locate("PartCode_;ProcCode_", new Object[]{entity.PartCode_, entity.ProcCode_})) {
                            appendBody(handle, tranc2b, entity, TBNo, dsBom.current());
                        }
                        // The output holds one row per distinct document number.
                        if (!dataOut.locate("TBNo_", new Object[]{TBNo})) {
                            dataOut.append();
                            dataOut.setValue("TBNo_", TBNo);
                        }
                        lastWKNo = entity.WKNo_;
                        lastKey = key;

                    }

                }
                // The last document never meets another new-document step, so its totals are
                // written here.
                if (tranc2b != null && tranc2h != null) {
                    // 合计
                    SumRecord sum = new SumRecord(tranc2b.dataSet().disableStorage());
                    sum.addField("OriAmount_").addField("Num_").run();
                    // 回写值
                    Tranc2hEntity tranc2hEntity = tranc2h.get();
                    tranc2hEntity.setTOriAmount_(sum.getDouble("OriAmount_"));
                    tranc2hEntity.setTNum_(sum.getDouble("Num_"));
                    tranc2h.post(tranc2hEntity);
                }
            } catch (Exception e) {
                // Any exception, including the validation errors raised above, is turned into
                // text, and the loop stops at the first failure.
                msg.append(e.getMessage()).append("<br/>");
            }
            // Raising here keeps commit from being reached when anything failed.
            DataValidateException.stopRun(msg.toString(),!"".equals(msg.toString()));
            tx.commit();
            return dataOut.setState(1);
        }//提交事务1
    }

    /**
     * Builds one line from a BOM row, taking the warehouse from the input row when one is given.
     */
    private void appendBody(IHandle handle, EntityMany<Tranc2bEntity> tranc2b, DataInEntity entity, String TBNo,
                            DataRow dataRow) {
        Tranc2bEntity tranc2bEntity = tranc2b.newEntity();
        tranc2bEntity.setTBNo_(TBNo);
        // It_ is the 1-based position: the current line count plus one.
        tranc2bEntity.setIt_(tranc2b.size() + 1);

        tranc2bEntity.setFinal_(false);
        tranc2bEntity.setSpareNum_(0d);
        tranc2bEntity.setUpdateKey_(Utils.newGuid());
        tranc2bEntity.setPartCode_(dataRow.getString("PartCode_"));
        int point = DitengCommon.getPoint(handle, dataRow.getString("Unit_"));
        // Rounds the quantity to the decimal places configured for its unit.
        tranc2bEntity.setNum_(Utils.roundTo(dataRow.getDouble("Num_"), -point));
        // For these three corp numbers the quantity is instead rounded up to a whole number.
        if ("204020".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo()) || "222019".equals(handle.getCorpNo())) {
            tranc2bEntity.setNum_((double) Utils.ceil(dataRow.getDouble("Num_")));// 指定帐套向上取整
        }
        tranc2bEntity.setDesc_(dataRow.getString("Desc_"));
        tranc2bEntity.setSpec_(dataRow.getString("Spec_"));
        tranc2bEntity.setUnit_(dataRow.getString("Unit_"));
        tranc2bEntity.setRate1_(dataRow.getDouble("Rate1_"));
        // Secondary quantity, e.g. 12 units at rate 4 give 3.
        tranc2bEntity.setNum1_(tranc2bEntity.getNum_() / tranc2bEntity.getRate1_());
        tranc2bEntity.setCostUP_(dataRow.getDouble("CostUP_"));
        tranc2bEntity.setOriUP_(dataRow.getDouble("OriUP_"));
        if (entity != null) {
            // Current stock is looked up for the row's part in the chosen warehouse.
            tranc2bEntity.setCurStock_(GetStockDetail.getStockNum(handle, entity.PartCode_, entity.CWCode_));
            tranc2bEntity.setCWCode_(entity.CWCode_);
        } else {
            tranc2bEntity.setCurStock_(GetStockDetail.getStockNum(handle, dataRow.getString("PartCode_"),
                    dataRow.getString("CWCode_")));
            tranc2bEntity.setCWCode_(dataRow.getString("CWCode_"));
        }
        // Amount is unit price times quantity to two decimals, e.g. 0.333 × 7 = 2.331 becomes
        // 2.33.
        tranc2bEntity.setOriAmount_(Utils.roundTo(tranc2bEntity.getOriUP_() * tranc2bEntity.getNum_(), -2));

        // The order, work order and process links come from the BOM row, not the input row.
        tranc2bEntity.setOrdNo_(dataRow.getString("OrdNo_"));
        tranc2bEntity.setOrdIt_(dataRow.getInt("OrdIt_"));
        tranc2bEntity.setWKNo_(dataRow.getString("WKNo_"));
        tranc2bEntity.setProcCode_(dataRow.getString("ProcCode_"));
        tranc2bEntity.setRemark_(dataRow.getString("Remark_"));
        // The extra measurement fields are copied only when that customer plugin is enabled.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            tranc2bEntity.setAxleNum_(dataRow.getDouble("AxleNum_"));
            tranc2bEntity.setSingleWeight_(dataRow.getDouble("SingleWeight_"));
            tranc2bEntity.setSingleLength_(dataRow.getDouble("SingleLength_"));
        }
        tranc2b.post(tranc2bEntity);
    }

    /**
     * Writes a new draft header with zero totals, exchange rate 1 and today's date; process later
     * overwrites the totals with its line sums.
     */
    public static void appendHead(IHandle handle, EntityOne<Tranc2hEntity> tranc2h, String baRemark, String CWCode,
                                  String ManageNo, String DeptCode, String LineCode, String TBNo) throws DataException {
        Tranc2hEntity tranc2hEntity = new Tranc2hEntity();
        tranc2hEntity.setID_(Utils.newGuid());
        tranc2hEntity.setStatus_(0);
        tranc2hEntity.setExRate_(1d);
        tranc2hEntity.setTOriAmount_(0d);
        tranc2hEntity.setCashAmount_(0d);
        tranc2hEntity.setFinal_(false);
        tranc2hEntity.setTax_(0d);
        tranc2hEntity.setPayType_(1);
        tranc2hEntity.setPrintTimes_(0);
        tranc2hEntity.setTB_(TBType.BA.name());
        tranc2hEntity.setTBNo_(TBNo);
        tranc2hEntity.setCurrency_("CNY");
        tranc2hEntity.setTBDate_(new FastDate());
        // ManageNo_ 记录订单单号或订单的跟踪单号
        tranc2hEntity.setManageNo_(ManageNo);
        tranc2hEntity.setDeptCode_(DeptCode);
        tranc2hEntity.setLineCode_(LineCode);
        tranc2hEntity.setRemark_(baRemark);
        // The warehouse passed in comes from the row that opened the document.
        tranc2hEntity.setWHCode_(CWCode);
        tranc2h.post(tranc2hEntity);
    }

    /**
     * Lets a plugin supply its own grouping; each map entry then becomes one document, in the
     * map's iteration order.
     */
    public interface Plugin_SvrMakePlanGenerateBA extends Plugin {
        Map<String, List<DataInEntity>> bodyInGroup(List<DataInEntity> bodyIn);
    }
}
