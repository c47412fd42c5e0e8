/*
 * Manages quality-inspection register documents, whose heads live in qc_check_registerh and whose
 * lines live in qc_check_registerb, for the ISvrTranQC service contract. submission reads a source
 * document (OP, AB, AO, BO, BC or RN, chosen by the first two characters of its number) and turns
 * it into GenerateQCData items, which go to QueueGenerateQC when QcCommon reports QC as enabled.
 * appendHead creates a draft head using the standard picked by getCheckStanderd, then appendBody
 * adds one line per check code in that standard; modify later saves the edited head, lines and
 * values. updateStatus moves a document between draft 0, confirmed 1 and voided -1; confirming an
 * RN-sourced head writes the passed quantity back to the receipt and queues follow-up work. The
 * remaining methods read data for screens, reports and monthly totals.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.make.entity.Prodayb;
import com.sytenix.make.entity.Prodayh;
import com.sytenix.qc.QcCommon;
import com.sytenix.qc.entity.QCBadReasonEntity;
import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckPlanEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;
import com.sytenix.qc.entity.QCCheckTotalEntity;
import com.sytenix.qc.queue.GenerateQCData;
import com.sytenix.qc.queue.QCCheckDetailData;
import com.sytenix.qc.queue.QueueGenerateQC;
import com.sytenix.qc.queue.QueueQCCheckDetail;
import com.sytenix.qc.queue.QueueQCUpdateTranCheckNum;
import com.sytenix.qc.queue.QueueQCUpdateTranCheckNumData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.custom.plugin.Plugin_SvrTranQC;
import site.diteng.common.custom.plugin.Plugin_SvrTranQC_handleAB;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.service.ISvrTranQC;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurReceiptBEntity;
import site.diteng.common.pur.entity.PurReceiptHEntity;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

/**
 * Spring component whose only field is the injected user cache; every method receives the IHandle
 * it uses for the corp number, the session and database access.
 */
@Component
@LastModified(main = "李明", name = "李明", date = "2024-02-23")
public class SvrTranQC implements ISvrTranQC {

    /**
     * Turns user codes into display names: the checker on the download head and the inspector
     * names on each getReportData value.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists register heads for a screen. Each head is joined to PartInfo by corp and part code, so
     * a head whose part has no PartInfo row is not returned. Each optional key in headIn adds one
     * filter, and every fetched row then gets display names added.
     */
    public DataSet search(IHandle handle, DataRow headIn) { //查询检验单头
        // Read before any presence check, but only used when type_ has a value.
        QCCheckRegisterHEntity.QCCheckRegisterType type =
                headIn.getEnum("type_", QCCheckRegisterHEntity.QCCheckRegisterType.class);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select q.* from %s q", "qc_check_registerh");
        ds.add("inner join %s pi on q.corp_no_=pi.CorpNo_ and q.part_code_=pi.Code_", "PartInfo");
        var where = ds.addWhere();
        where.eq("q.corp_no_", handle.getCorpNo());
        // A list of source numbers replaces the date window, so heads from any date are found for
        // those sources.
        if (!headIn.hasValue("src_nos_")) //传入来源单号列表时，不设置开始日期与截至日期
            where.between("q.tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
        if (headIn.hasValue("tb_no_"))
            where.like("q.tb_no_", headIn.getString("tb_no_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("type_"))
            where.eq("q.type_", type);
        if (headIn.hasValue("part_code_"))
            where.eq("q.part_code_", headIn.getString("part_code_"));
        if (headIn.hasValue("manage_no_"))
            where.like("q.manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("src_no_"))
            where.like("q.src_no_", headIn.getString("src_no_"), SqlWhere.LinkOptionEnum.All);
        // The comma split is only applied when src_nos_ has a value; "RN001,RN002" becomes an IN
        // filter on the two numbers.
        var srcNos = headIn.getString("src_nos_").split(",");
        if (headIn.hasValue("src_nos_"))
            where.in("q.src_no_", List.of(srcNos));
        // Three cases: do_no_ absent means no filter, present but empty means only heads whose
        // do_no_ is NULL, and a value is ignored here.
        if (headIn.exists("do_no_") && !headIn.hasValue("do_no_")) //传入空值时，查询未填写的单号
            where.isNull("q.do_no_", true);
        // Any status above -2 is matched exactly, so -1, 0 or 1 each select that state. -2 or
        // lower becomes status_ > -1, which returns drafts and confirmed heads together and leaves
        // out voided ones.
        if (headIn.hasValue("status_")) {
            int status = headIn.getInt("status_");
            if (status > -2)
                where.eq("q.status_", status);
            else
                where.gt("q.status_", -1);
        }
        if (headIn.hasValue("create_user_"))
            where.eq("q.create_user_", headIn.getString("create_user_"));
        // The class path uses "->" as separator. "A->B->C" filters Class1_=A, Class2_=B and
        // Class3_=C, while "A" alone filters only Class1_.
        if (headIn.hasValue("part_class")) { //按商品分类筛选
            var partClass = headIn.getString("part_class").split("->");
            if (partClass.length > 0)
                where.eq("pi.Class1_", partClass[0]);
            if (partClass.length > 1)
                where.eq("pi.Class2_", partClass[1]);
            if (partClass.length > 2)
                where.eq("pi.Class3_", partClass[2]);
        }
        // Adds AND (src_no_ LIKE text OR lot_no_ LIKE text); where is reassigned because the OR
        // group is built on the returned clause.
        if (headIn.hasValue("search_text_")) {
            var searchText = headIn.getString("search_text_");
            where = where.AND().or().like("q.src_no_", searchText, SqlWhere.LinkOptionEnum.All).like("q.lot_no_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.openReadonly();
        // Category and reason tables are loaded once as batches, so the loop below looks names up
        // in memory instead of querying per row.
        var categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        var reasonList = EntityQuery.findBatch(handle, QCBadReasonEntity.class);
        while (ds.fetch()) {
            var categoryCode = ds.getString("category_code_");
            ds.setValue("category_name_", categoryList.getOrDefault(QCCategoryCodeEntity::getName_, categoryCode));
            // A grade name is only set on rows where reject_ has a value, because the enum
            // conversion needs a stored grade.
            if (ds.current().hasValue("reject_")) {
                ds.setValue("reject_name_", ds.getEnum("reject_", QCCheckRegisterHEntity.QCCheckRegisterReject.class).name());
            }
            var reasonCode = ds.getString("reason_code_");
            ds.setValue("reason_name_", reasonList.getOrDefault(QCBadReasonEntity::getName_, reasonCode));
            // Builds descSpec from description and spec joined by a comma: "Bolt" and "M6" give
            // "Bolt,M6", and an empty spec gives just "Bolt".
            String desc = ds.getString("desc_");
            String spec = ds.getString("spec_");
            if (Utils.isEmpty(spec)) {
                ds.setValue("descSpec", desc);
            } else {
                ds.setValue("descSpec", String.join(",", desc, spec));
            }
        }
        // Ordering is applied on the fetched dataset, not in the SQL, so it sorts by document
        // number descending after the names are filled.
        ds.setSort("tb_no_ desc");

        return ds.setOk();
    }

    /**
     * Creates a new draft head for one part and source, then fills its lines from the matching
     * standard. If no standard is found, the message is returned and nothing is written. If
     * filling the lines fails, the head stays saved and the result is still OK, carrying the error
     * as its message.
     */
    @Override
    @DataValidates({
            @DataValidate(value = "part_code_", name = "商品编号"),
            @DataValidate(value = "type_", name = "检验类型"),
            @DataValidate(value = "src_tb_", name = "来源单别"),
    })
    public DataSet appendHead(IHandle handle, DataRow headIn) throws DataException {
        // 新建单头，自动按条件填写单身
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.QC);
        var partCode = headIn.getString("part_code_");
        var srcTb = headIn.getString("src_tb_");
        var srcNo = headIn.getString("src_no_");
        int srcIt = headIn.getInt("src_it_");
        var objCode = headIn.getString("obj_code_");
        // The standard depends on the part's classes, the source document type and the object
        // code; see getCheckStanderd for how one row is picked.
        var dataSet = getCheckStanderd(handle, partCode, srcTb, objCode);
        if (dataSet.isFail()) {
            return new DataSet().setMessage(dataSet.message());
        }
        var categoryCode = dataSet.head().getString("category_code_");
        var standardNo = dataSet.head().getString("no_");
        var procCode = dataSet.head().getString("proc_code_");
        // getCheckStanderd has already failed for an unknown part, so the part lookup inside the
        // insert below finds the part.
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        var checkRegister = headIn.getEnum("type_", QCCheckRegisterHEntity.QCCheckRegisterType.class);
        var purManageNo = "";
        // Only an incoming inspection sourced from an AB line (number given and line above 0)
        // takes a manage number, reached through the AB line's purchase number to the purchase
        // head. A missing AB line throws; a missing purchase head leaves the manage number empty.
        if (checkRegister == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验
                && srcTb.equals(TBType.AB.name()) && !Utils.isEmpty(srcNo) && srcIt > 0) {
            Trana2b tranAB = EntityQuery.findOne(handle, Trana2b.class, srcNo, "" + srcIt)
                                        .orElseThrow(() -> new DataQueryException(String.format(Lang.as("获取进货单 %s-%s单身失败"), srcNo, srcIt)));
            if (!Utils.isEmpty(tranAB.getPurNo_())) {
                PurHeadEntity purHeadEntity = EntityQuery.findOne(handle, PurHeadEntity.class, tranAB.getPurNo_())
                                                         .orElse(null);
                purManageNo = purHeadEntity == null ? "" : purHeadEntity.getManageNo_();
            }
        }
        // Copied into a final local because the insert lambda below cannot capture purManageNo,
        // which is reassigned.
        String manageNo = purManageNo;
        // Rejects a generated number that already exists; otherwise orElseInsert fills and writes
        // the new head.
        EntityOne.open(handle, QCCheckRegisterHEntity.class, tbNo)
                 .isPresentThrow(() -> new DataQueryException(Lang.as("单据编号：%s 已存在"), tbNo))
                 .orElseInsert(item -> {
                     item.setTb_date_(new FastDate());
                     item.setType_(checkRegister);
                     item.setTb_no_(tbNo);
                     item.setStandard_no_(standardNo);
                     item.setPart_code_(partCode);
                     var part = partList.get(partCode).get();
                     item.setDesc_(part.getDesc_());
                     item.setSpec_(part.getSpec_());
                     item.setCategory_code_(categoryCode);
                     item.setLot_no_(headIn.getString("lot_no_"));
                     // Missing lot and check quantities are stored as 0 rather than left empty.
                     if (headIn.hasValue("lot_num_")) {
                         item.setLot_num_(headIn.getDouble("lot_num_"));
                     } else {
                         item.setLot_num_(0d);
                     }
                     if (headIn.hasValue("check_num_")) {
                         item.setCheck_num_(headIn.getDouble("check_num_"));
                     } else {
                         item.setCheck_num_(0d);
                     }
                     // The pass quantity starts equal to the input check quantity; modify or
                     // modifyHead change it later.
                     item.setPass_num_(headIn.getDouble("check_num_"));
                     item.setSup_code_(headIn.getString("sup_code_"));
                     // New heads start in status 0, the draft state that updateStatus1 confirms
                     // and updateStatus3 voids.
                     item.setStatus_(0);
                     item.setSrc_no_(srcNo);
                     item.setSrc_it_(srcIt);
                     item.setSrc_tb_(srcTb);
                     if (headIn.hasValue("inspect_type_")) {
                         item.setInspect_type_(headIn.getEnum("inspect_type_", QCCheckRegisterHEntity.InspectTypeEnum.class));
                     } else {
                         item.setInspect_type_(null);
                     }
                     item.setManage_no_(manageNo);
                     item.setProc_code_(procCode);
                 });
        // The result row carries the new number whether or not the lines were added.
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("tb_no_", tbNo);
        // Line errors are caught so that the already inserted head is still reported to the
        // caller.
        try {
            var dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo).setValue("standard_no_", standardNo);
            this.appendBody(handle, dataIn);
        } catch (DataException e) {
            dataOut.setMessage(e.getMessage());
        }
        return dataOut.setOk();
    }

    /**
     * Loads one document for display. Every line gets the check, step and process names and, when
     * its check code is linked to the head's standard, the tolerance bounds and a pass or fail
     * text. The head gets the part, category, checker, supplier, reason, equipment and method
     * names.
     */
    @Override
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException, ServiceExecuteException { //下载
        DataSet dataOut = new DataSet();
        var tbNo = headIn.getString("tb_no_");
        Optional<QCCheckRegisterHEntity> cdsTmpH = EntityQuery.findOne(handle, QCCheckRegisterHEntity.class, tbNo);
        if (cdsTmpH.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        QCCheckRegisterHEntity head = cdsTmpH.get();
        // 明细资料查询
        DataSet cdsTmpB = EntityQuery.findDataSet(handle, QCCheckRegisterBEntity.class, where -> where.eq("tb_no_", tbNo)).disableStorage();
        // All lookup tables are loaded once before the loop and then read in memory for each line.
        var checkList = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        var linkList = EntityQuery.findBatch(handle, QCCheckStandardLinkEntity.class);
        var qCCheckStandard = EntityQuery.findBatch(handle, QCCheckStandardEntity.class);

        // 工序与检验步骤名称
        var procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        var stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        
        // The two result texts are translated once, outside the loop.
        String langMsg1 = Lang.as("合格");
        String langMsg2 = Lang.as("不合格");
        while (cdsTmpB.fetch()) {
            var checkCode = cdsTmpB.getString("check_code_");
            cdsTmpB.setValue("check_name_", checkList.getOrDefault(QCCheckCodeEntity::getName_, checkCode));

            // 取工序与检验步骤名称
            var stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, cdsTmpB.getString("step_code_"));
            cdsTmpB.setValue("step_name_", stepName);
            var procName = procList.getOrDefault(BomProcessEntity::getName_, cdsTmpB.getString("proc_code_"));
            cdsTmpB.setValue("proc_name_", procName);

            // The link is found by the head's standard number plus the line's check code; lines
            // without a link keep no bounds, judge type or result.
            linkList.get(head.getStandard_no_(), checkCode).ifPresent(item -> {
                String floatDown = item.getFloat_down_();
                String floatUp = item.getFloat_up_();
                cdsTmpB.setValue("float_down_", floatDown);
                cdsTmpB.setValue("float_up_", floatUp);
                // 判断检验结果
                QCCheckCodeEntity.JudgeTypeEnum judgeType = Optional.ofNullable(item.getJudge_type_())
                        .orElse(QCCheckCodeEntity.JudgeTypeEnum.平均值判定);
                cdsTmpB.setValue("judge_type_name_", judgeType.name());
                String avg = cdsTmpB.getString("avg_value_");
                // Average rule: pass when floatDown <= avg <= floatUp. With bounds 9.8 and 10.2,
                // an average of 10.0 gives langMsg1 and 10.3 gives langMsg2. If any of the three
                // values is not numeric, result_ stays empty.
                if (judgeType == QCCheckCodeEntity.JudgeTypeEnum.平均值判定) {
                    if (Utils.isNumeric(avg) && Utils.isNumeric(floatDown) && Utils.isNumeric(floatUp)) {
                        Double avgValue = Double.valueOf(avg);
                        if (avgValue >= Double.valueOf(floatDown) && avgValue <= Double.valueOf(floatUp)) {
                            cdsTmpB.setValue("result_", langMsg1);
                        } else {
                            cdsTmpB.setValue("result_", langMsg2);
                        }
                    }
                } else if (judgeType == QCCheckCodeEntity.JudgeTypeEnum.点检判定) {
                    DataRow value = new DataRow().setJson(cdsTmpB.getString("value_"));
                    if (Utils.isNumeric(avg) && Utils.isNumeric(floatDown) && Utils.isNumeric(floatUp) && Double.valueOf(avg) != 0) {
                        var result = value.getFields().stream()
                                .filter(row -> row.code().startsWith("value"))
                                .mapToDouble(row -> value.getDouble(row.code()))
                                .allMatch(val -> val >= Double.valueOf(floatDown) && val <= Double.valueOf(floatUp));
                        cdsTmpB.setValue("result_", result ? langMsg1 : langMsg2);
                    }
                }
            });
        }
        // The enriched lines become the body of the returned dataset.
        dataOut.appendDataSet(cdsTmpB);

        // Head fields are copied from the entity first, so the names set after this step are added
        // to them.
        DataRow dataRow = dataOut.head();
        dataRow.loadFromEntity(cdsTmpH.get());
        
        // 取单头工序名称
        var procName = procList.getOrDefault(BomProcessEntity::getName_, cdsTmpH.get().getProc_code_());
        dataRow.setValue("proc_name_", procName);
        
        var categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        // part_name_ is the description, with the spec appended after a comma when the spec is not
        // empty.
        String partName = head.getDesc_();
        if (!Utils.isEmpty(head.getSpec_())) {
            partName = String.join(",", partName, head.getSpec_());
        }
        dataRow.setValue("part_name_", partName);
        dataRow.setValue("category_name_", categoryList.getOrDefault(QCCategoryCodeEntity::getName_, cdsTmpH.get().getCategory_code_()));
        var checkUser = cdsTmpH.get().getCheck_user_();
        // On the head, check_name_ holds the checker's user name, while on lines the same field
        // holds the check item name.
        dataRow.setValue("check_name_", userList.getName(checkUser));
        var supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        dataRow.setValue("sup_name_", supList.getOrDefault(SupInfoEntity::getShortName_, head.getSup_code_()));

        var reasonList = EntityQuery.findBatch(handle, QCBadReasonEntity.class);
        dataRow.setValue("reason_name_", reasonList.getOrDefault(QCBadReasonEntity::getName_, head.getReason_code_()));

        // Equipment and method come from the head's standard; getReportData keeps these when they
        // have values and otherwise gathers them from the lines.
        dataRow.setValue("check_equipment_", qCCheckStandard.getOrDefault(QCCheckStandardEntity::getCheck_equipment_, head.getStandard_no_()));
        dataRow.setValue("check_standard_", qCCheckStandard.getOrDefault(QCCheckStandardEntity::getCheck_standard_, head.getStandard_no_()));
        return dataOut.setOk();
    }

    /**
     * Single entry point for status changes. Target -1 voids, 0 reverts and 1 confirms; any other
     * value is rejected before the document is read.
     */
    @Override
    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "status_", name = "单据状态")
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        // 修改单据状态的统一入口
        int status = headIn.getInt("status_");
        var tbNo = headIn.getString("tb_no_");
        switch (status) {
            case -1:
                return updateStatus3(handle, tbNo, headIn);
            case 0:
                return updateStatus0(handle, tbNo, headIn);
            case 1:
                return updateStatus1(handle, tbNo, headIn);
            default:
                throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status);
        }
    }

    /**
     * Voids a draft. A head already at -1 or confirmed at 1 is rejected, so only status 0 can be
     * voided. The change is logged in the one-year history.
     */
    private DataSet updateStatus3(IHandle handle, String tbNo, DataRow headIn) throws DataException { //作废
        EntityOne<QCCheckRegisterHEntity> cdsTmpH = EntityOne
                .open(handle, QCCheckRegisterHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        var head = cdsTmpH.get();
        if (head.getStatus_() == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (head.getStatus_() == 1)
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        cdsTmpH.update(item -> item.setStatus_(-1));
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return new DataSet().setOk();
    }

    /**
     * Confirms a draft. It first checks the state, the grade, a pass quantity of at least 0, and a
     * reason for the grades 不合格, 废品 and 让步接收. It then marks the head and lines final in one
     * transaction and afterwards queues the detail and check-number updates.
     */
    private DataSet updateStatus1(IHandle handle, String tbNo, DataRow headIn) throws DataException { //确认
        EntityOne<QCCheckRegisterHEntity> cdsTmpH = EntityOne.open(handle, QCCheckRegisterHEntity.class, tbNo)
                                                             .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        var head = cdsTmpH.get();
        if (head.getStatus_() == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (head.getStatus_() == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        if (head.getReject_() == null)
            throw new DataValidateException(Lang.as("请填写检验等级！"));
        if (head.getPass_num_() < 0)
            throw new DataValidateException(Lang.as("合格数量必须大于等于0"));
        // A grade of 合格 or any grade not listed here can be confirmed without a reason code.
        if ((head.getReject_() == QCCheckRegisterHEntity.QCCheckRegisterReject.不合格
                || head.getReject_() == QCCheckRegisterHEntity.QCCheckRegisterReject.废品
                || head.getReject_() == QCCheckRegisterHEntity.QCCheckRegisterReject.让步接收)
                && Utils.isEmpty(head.getReason_code_()))
            throw new DataValidateException(Lang.as("不良品需要填写不良原因！"));

        // The status change, the final_ flags and the receipt write-back share one transaction; if
        // any of them throws, commit is never reached.
        try (Transaction tx = new Transaction(handle)) {
            cdsTmpH.update(item -> item.setStatus_(1));
            //更新单身final_为true
            EntityMany<QCCheckRegisterBEntity> cdsTmpB = EntityMany.open(handle, QCCheckRegisterBEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("单身为空，不允许生效！")));
            cdsTmpB.updateAll(item -> item.setFinal_(true));
            // 对进货单的合格品进行更新
            if (head.getType_() != QCCheckRegisterHEntity.QCCheckRegisterType.完工检验
                    && head.getSrc_no_().startsWith(TBType.RN.name())) {
                updateRN(handle, head);
            }
            tx.commit();
        }

        // Queue items are added only after the commit, so they are never added for a confirm that
        // failed.
        var queueData = new QCCheckDetailData();
        queueData.setTbNo(tbNo);
        queueData.setDate(new FastDate());
        queueData.setStatus(1);
        SpringBean.get(QueueQCCheckDetail.class).appendToLocal(handle, queueData);

        var queueCheckData = new QueueQCUpdateTranCheckNumData();
        queueCheckData.setTbNo(tbNo);
        queueCheckData.setStatus(1);
        SpringBean.get(QueueQCUpdateTranCheckNum.class).appendToLocal(handle, queueCheckData);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return new DataSet().setOk();
    }

    /**
     * Writes the confirmed pass quantity back to the RN source. Without a lot number, the receipt
     * line itself takes the pass quantity. With a lot number, the packing detail row for that lot
     * is updated or removed, and every receipt line is then reset from the summed packing details.
     */
    private void updateRN(IHandle handle, QCCheckRegisterHEntity head) {
        var lotNo = head.getLot_no_();
        var srcNo = head.getSrc_no_();
        var srcIt = head.getSrc_it_();
        var passNum = head.getPass_num_();
        if (Utils.isEmpty(lotNo)) {
            // Receipt lines are keyed by receipt number and line number, the line number passed as
            // text.
            EntityOne
                    .open(handle, PurReceiptBEntity.class, srcNo, srcIt.toString())
                    .update(item -> item.setNum_(passNum));
        } else {
            EntityOne<ProdayDetailEntity> prodayDetail = EntityOne.open(handle, ProdayDetailEntity.class,
                    where -> where.eq("TBNo_", srcNo).eq("LotNo_", lotNo));
            // A pass quantity of 0 deletes the packing detail row for the lot instead of storing
            // 0.
            if (passNum == 0) {
                prodayDetail.delete();
            } else {
                prodayDetail.update(item -> item.setNum_(passNum));
            }
            //更新入库单的合格数量改为分箱明细的合格数量
            //先一次性查询所有TBNo_的分箱数据
            var ds = new MysqlQuery(handle);
            ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
            ds.add("group by OrdNo_,OrdIt_");
            ds.open();

            // Each receipt line takes the sum for its own source order and line; a line with no
            // remaining packing rows is set to 0, and post saves each line.
            var many = EntityMany.open(handle, PurReceiptBEntity.class, srcNo);
            for(var entity : many){
                Boolean find = ds.locate("OrdNo_;OrdIt_", entity.getSrc_no_(), entity.getSrc_it_());
                if(find){
                    entity.setNum_(ds.getDouble("Num_"));
                } else {
                    entity.setNum_(0d);
                }
                many.post(entity);
            }
        }
    }

    /**
     * Reverts a confirmed document to draft. A head already at 0 is rejected, and so is a voided
     * one, with a message naming who voided it and when. The receipt quantities written by
     * updateRN are not changed here.
     */
    private DataSet updateStatus0(IHandle handle, String tbNo, DataRow headIn) throws DataException { //撤销
        EntityOne<QCCheckRegisterHEntity> cdsTmpH = EntityOne.open(handle, QCCheckRegisterHEntity.class, tbNo)
                                                             .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        var head = cdsTmpH.get();
        // Builds the document title for the history text from the first two characters of the type
        // name and the title of the TBType given by the first two characters of the number.
        var tbName = head.getType_().name().substring(0, 2) + TBType.of(tbNo.substring(0, 2)).title();

        if (head.getStatus_() == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (head.getStatus_() == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), head.getUpdate_time_(), head.getUpdate_user_()));

        // Head status and the lines' final_ flags are reset together in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            cdsTmpH.update(item -> item.setStatus_(0));
            //更新单身final_为false
            EntityMany<QCCheckRegisterBEntity> cdsTmpB = EntityMany.open(handle, QCCheckRegisterBEntity.class, tbNo);
            cdsTmpB.updateAll(item -> item.setFinal_(false));
            tx.commit();
        }

        // Only the detail queue is notified on revert; the check-number queue used on confirm is
        // not.
        var data = new QCCheckDetailData();
        data.setDate(new FastDate());
        data.setStatus(0);
        data.setTbNo(tbNo);
        SpringBean.get(QueueQCCheckDetail.class).appendToLocal(handle, data);

        String tempStr = String.format(Lang.as("%s 撤消了已生效的%s %s"), handle.getSession().getUserName(), tbName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return new DataSet().setOk();
    }

    //编辑保存
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        var headIn = dataIn.head();
        var tbNo = headIn.getString("tb_no_");
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        EntityOne.open(handle, QCCheckRegisterHEntity.class, tbNo)
                 .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo))
                 .update(item -> {
                     item.setPart_code_(headIn.getString("part_code_"));
                     item.setCheck_user_(headIn.getString("check_user_"));
                     item.setCategory_code_(headIn.getString("category_code_"));
                     item.setLot_no_(headIn.getString("lot_no_"));
                     item.setManage_no_(headIn.getString("manage_no_"));
                     item.setLot_num_(headIn.getDouble("lot_num_"));
                     item.setCheck_num_(headIn.getDouble("check_num_"));
                     item.setSrc_no_(headIn.getString("src_no_"));
                     item.setRemark_(headIn.getString("remark_"));
                     item.setTb_date_(headIn.getFastDate("tb_date_"));
                     // An absent grade or result clears the stored value to null, while an absent
                     // inspect_type_ keeps the old value.
                     if (headIn.hasValue("reject_")) {
                         item.setReject_(headIn.getEnum("reject_", QCCheckRegisterHEntity.QCCheckRegisterReject.class));
                     } else {
                         item.setReject_(null);
                     }
                     if (headIn.hasValue("result_")) {
                         item.setResult_(headIn.getInt("result_"));
                     } else {
                         item.setResult_(null);
                     }
                     item.setReason_code_(headIn.getString("reason_code_"));
                     item.setPass_num_(headIn.getDouble("pass_num_"));
                     item.setFail_num_(headIn.getDouble("fail_num_"));
                     item.setSup_code_(headIn.getString("sup_code_"));
                     item.setHumiture_(headIn.getString("humiture_"));
                     item.setSample_level_(headIn.getString("sample_level_")); // 允许修改抽样体系字段
                     if (headIn.hasValue("inspect_type_")) {
                         item.setInspect_type_(headIn.getEnum("inspect_type_", QCCheckRegisterHEntity.InspectTypeEnum.class));
                     }
                     // Description and spec are refreshed from the part table when the part
                     // exists; an unknown part code keeps the old text.
                     Optional<PartinfoEntity> partInfo = partList.get(item.getPart_code_());
                     if (partInfo.isPresent()) {
                         item.setDesc_(partInfo.get().getDesc_());
                         item.setSpec_(partInfo.get().getSpec_());
                     }
                 });
        EntityMany<QCCheckRegisterBEntity> body = EntityMany.open(handle, QCCheckRegisterBEntity.class, tbNo);
        // Maps existing lines by it_, and new lines are added to the map, so the second pass finds
        // every input line.
        LinkedHashMap<Integer, QCCheckRegisterBEntity> bodyMap = body.map(QCCheckRegisterBEntity::getIt_);
        try (Transaction tx = new Transaction(handle)) {
            // The cursor is rewound before each pass so that both loops see every input row.
            dataIn.first();
            while (dataIn.fetch()) {
                var it = dataIn.getInt("it_");
                QCCheckRegisterBEntity entity;
                if (bodyMap.containsKey(it)) {
                    entity = bodyMap.get(it);
                } else {
                    entity = new QCCheckRegisterBEntity();
                    entity.setTb_no_(tbNo);
                    bodyMap.put(it, entity);
                }
                entity.setIt_(it);
                entity.setUnit_(dataIn.getString("unit_"));
                entity.setValue_(dataIn.getString("value_"));
                var avgValue = dataIn.getString("avg_value_");
                // A non-numeric average or fail quantity, such as "" or "abc", is stored as 0.0.
                entity.setAvg_value_(Utils.isNumeric(avgValue) ? dataIn.getDouble("avg_value_") : 0.0);
                var failNum = dataIn.getString("fail_num_");
                entity.setFail_num_(Utils.isNumeric(failNum) ? dataIn.getDouble("fail_num_") : 0.0);
                entity.setRemark_(dataIn.getString("remark_"));
                body.post(entity);
            }
            // 按检验值的数量同步单身检验值
            dataIn.first();
            while (dataIn.fetch()) {
                var it = dataIn.getInt("it_");
                QCCheckRegisterBEntity entity = bodyMap.get(it);
                DataRow value = new DataRow().setJson(entity.getValue_());
                DataSet dataOut = new DataSet();
                dataOut.head().setValue("tb_no_", tbNo).setValue("it_", it);
                // value_ is counted in groups of three fields. With 0 to 2 fields, the group count
                // is 0 and a first entry is written with the average and the current user's code.
                // With 3 to 5 fields, the group count is 1: the single entry is copied and its
                // value replaced by the average, keeping its name and remark. With six or more
                // fields, the line is left alone.
                if (value.size() / 3 == 0) {
                    dataOut.append();
                    dataOut.setValue("it", 1);
                    dataOut.setValue("value", dataIn.getDouble("avg_value_"));
                    dataOut.setValue("name", handle.getUserCode());
                    dataOut.setValue("remark", "");
                    (SpringBean.get(SvrTranQCModifyValue.class)).execute(handle, dataOut);
                } else if (value.size() / 3 == 1) {
                    dataOut.append().current().copyValues(value);
                    dataOut.setValue("it", 1);
                    dataOut.setValue("value", dataIn.getDouble("avg_value_"));
                    (SpringBean.get(SvrTranQCModifyValue.class)).execute(handle, dataOut);
                }
            }
            // The line posts and the value updates above are committed together.
            tx.commit();
        }

        return true;
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "standard_no_", name = "标准编号"),
    })
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataException { //按检验标准补充单身
        var tbNo = dataIn.head().getString("tb_no_");
        var standardNo = dataIn.head().getString("standard_no_");
        var checkList = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        var standardList = EntityMany.open(handle, QCCheckStandardLinkEntity.class, standardNo);
        var many = EntityMany.open(handle, QCCheckRegisterBEntity.class, tbNo);
        // Existing lines keyed by check code, so a second call adds only codes missing from the
        // document.
        var checkRegister = many.map(QCCheckRegisterBEntity::getCheck_code_);
        var planList = EntityQuery.findBatch(handle, QCCheckPlanEntity.class);
        var list = new ArrayList<QCCheckRegisterBEntity>();
        var it = many.size();
        for (var record : standardList) {
            if (checkRegister.containsKey(record.getCheck_code_()))
                continue;

            it++;
            var entity = checkList.get(record.getCheck_code_())
                                  .orElseThrow(() -> new DataQueryException(Lang.as("检验代码 %s 不存在"), record.getCheck_code_()));
            var categoryCode = record.getCategory_code_();
            var checkCode = record.getCheck_code_();
            // The plan is found by the standard link's category plus check code and supplies the
            // required flag.
            var planEntity = planList.get(categoryCode, checkCode).orElseThrow(() -> new DataQueryException(Lang.as("品检类别 %s 下不存在 %s 品检方案"), categoryCode, checkCode));
            var item = new QCCheckRegisterBEntity();
            item.setTb_no_(tbNo);
            item.setIt_(it);
            item.setCheck_code_(record.getCheck_code_());
            item.setUnit_(entity.getUnit_());
            // A non-empty standard value on the link overrides the default value of the check
            // code.
            String standardValue = !Utils.isEmpty(record.getStandard_value_()) ? record.getStandard_value_() : entity.getValue_();
            item.setStandard_value_(standardValue);
            item.setAvg_value_(0d);
            item.setFinal_(false);
            item.setRequired_(planEntity.getRequired_());
            item.setDevice_(entity.getDevice_());
            item.setStandard_(entity.getStandard_());

            // 工序与检验步骤
            item.setStep_code_(record.getStep_code_());
            item.setProc_code_(record.getProc_code_());

            list.add(item);
        }
        // Insert is skipped when every code already has a line.
        if (!list.isEmpty())
            many.insert(list);

        return true;
    }

    @DataValidates({
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "it_", name = "单序"),
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) { //删除当前单身
        int it = headIn.getInt("it_");
        EntityMany<QCCheckRegisterBEntity> body = EntityMany.open(handle, QCCheckRegisterBEntity.class, headIn.getString("tb_no_"));
        try (Transaction tx = new Transaction(handle)) {
            body.deleteIf(item -> item.getIt_() == it);
            body.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return true;
    }

    @Override
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet modifyHead(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataSet = new DataSet();

        var tbNo = headIn.getString("tb_no_");
        var one = EntityOne.open(handle, QCCheckRegisterHEntity.class, headIn.getString("tb_no_"))
                           .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // 已生效则不更改
        if (one.get().getStatus_() == 1)
            return dataSet.setOk();

        one.update(item -> {
            if (headIn.hasValue("check_num_")) {
                item.setCheck_num_(headIn.getDouble("check_num_"));
            }
            if (headIn.hasValue("lot_num_")) {
                item.setLot_num_(headIn.getDouble("lot_num_"));
            }
            item.setPass_num_(headIn.getDouble("check_num_"));
        });
        return dataSet.setOk();
    }


    @Override
    public boolean submission(IHandle handle, DataRow headIn) throws DataException {
        var tbNo = headIn.getString("tbNo");

        var pluginsList = PluginFactory.getPlugins(handle, Plugin_SvrTranQC_submission.class);
        // For example a number starting "AB" goes to handleAB as 入库检验, and one starting "BO" to
        // handleBO as 出库检验; an unknown prefix throws.
        List<GenerateQCData> list = switch (TBType.of(tbNo.substring(0, 2))) {
            case OP -> handleOP(handle, tbNo, QCCheckRegisterHEntity.QCCheckRegisterType.入库检验, pluginsList);
            case AB -> handleAB(handle, tbNo, QCCheckRegisterHEntity.QCCheckRegisterType.入库检验, pluginsList);
            case AO -> handleAO(handle, tbNo, QCCheckRegisterHEntity.QCCheckRegisterType.入库检验, pluginsList);
            case BO -> handleBO(handle, tbNo, QCCheckRegisterHEntity.QCCheckRegisterType.出库检验, pluginsList);
            case BC -> handleBC(handle, tbNo, QCCheckRegisterHEntity.QCCheckRegisterType.出库检验, pluginsList);
            case RN -> handleRN(handle, tbNo, QCCheckRegisterHEntity.QCCheckRegisterType.入库检验, pluginsList);
            default -> throw new DataValidateException(Lang.as("单别不存在"));
        };
        // 推送队列
        if (QcCommon.isEnabled(handle)) {
            var queue = SpringBean.get(QueueGenerateQC.class);
            for (GenerateQCData data : list)
                queue.appendToLocal(handle, data);
        }
        return true;
    }

    // 处理RN
    private List<GenerateQCData> handleRN(IHandle handle, String tbNo, QCCheckRegisterHEntity.QCCheckRegisterType type, List<Plugin_SvrTranQC_submission> pluginsList) throws DataException {
        Optional<PurReceiptHEntity> head = EntityQuery.findOne(handle, PurReceiptHEntity.class, tbNo);
        if (head.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        var headEntity = head.get();
        Set<PurReceiptBEntity> body = EntityQuery.findMany(handle, PurReceiptBEntity.class, tbNo);
        if (body.isEmpty())
            throw new DataQueryException(Lang.as("单身记录不允许为空"));

        // 数据加工处理
        var queueData = new ArrayList<DataRow>();
        for (PurReceiptBEntity entity : body) {
            var purNo = entity.getSrc_no_();
            var purIt = entity.getSrc_it_();
            var partCode = entity.getPart_code_();
            if (isUseLotNo(handle, partCode)) {
                // Packing rows are matched by receipt number, part and the line's own purchase
                // order and line, so each receipt line gets only its lots.
                MysqlQuery cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                cdsTmp.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .eq("TBNo_", tbNo)
                        .eq("PartCode_", partCode)
                        .eq("OrdNo_", purNo)
                        .eq("OrdIt_", purIt)
                        .build();
                cdsTmp.openReadonly();
                if (cdsTmp.eof())
                    throw new DataQueryException(String.format(Lang.as("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"), entity.getDesc_(), entity.getSpec_()));
                while (cdsTmp.fetch()) {
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("sup_code_", headEntity.getSup_code_());
                    dataRow.setValue("part_code_", entity.getPart_code_());
                    dataRow.setValue("obj_code_", headEntity.getSup_code_());
                    dataRow.setValue("tb_", TBType.RN.name());
                    dataRow.setValue("src_no_", tbNo);
                    // For a lot row, the lot quantity is both the check quantity and the lot
                    // quantity.
                    dataRow.setValue("check_num_", cdsTmp.getDouble("Num_"));
                    dataRow.setValue("lot_no_", cdsTmp.getString("LotNo_"));
                    dataRow.setValue("lot_num_", cdsTmp.getDouble("Num_"));
                    dataRow.setValue("src_it_", entity.getIt_());
                    dataRow.setValue("inspect_type_", QCCheckRegisterHEntity.InspectTypeEnum.来料检验);
                    queueData.add(dataRow);
                }
            } else {
                DataRow dataRow = new DataRow();
                dataRow.setValue("sup_code_", headEntity.getSup_code_());
                dataRow.setValue("part_code_", entity.getPart_code_());
                dataRow.setValue("obj_code_", headEntity.getSup_code_());
                dataRow.setValue("tb_", TBType.RN.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", entity.getNum_());
                dataRow.setValue("src_it_", entity.getIt_());
                dataRow.setValue("inspect_type_", QCCheckRegisterHEntity.InspectTypeEnum.来料检验);
                queueData.add(dataRow);
            }
        }

        // 返回值
        ArrayList<GenerateQCData> list = new ArrayList<>();
        // Every row is wrapped in its own GenerateQCData with status 0, so each becomes a separate
        // request.
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            data.setDataIn(List.of(dataRow));
            data.setStatus(0);
            data.setType(type);
            list.add(data);
        }
        return list;
    }

    // 处理BC
    private List<GenerateQCData> handleBC(IHandle handle, String tbNo, QCCheckRegisterHEntity.QCCheckRegisterType type, List<Plugin_SvrTranQC_submission> pluginsList) throws DataException {
        Optional<Tranb1hEntity> head = EntityQuery.findOne(handle, Tranb1hEntity.class, tbNo);
        if (head.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        Set<Tranb1bEntity> body = EntityQuery.findMany(handle, Tranb1bEntity.class, tbNo);
        if (body.isEmpty())
            throw new DataQueryException(Lang.as("单身记录不允许为空"));
        Map<String, List<Tranb1bEntity>> tranb1bMap = body.stream().collect(Collectors.groupingBy(Tranb1bEntity::getPartCode_));

        Map<String, List<LotNoDetailEntity>> lotMap = EntityQuery.findMany(handle, LotNoDetailEntity.class, where -> where
                .in("PartCode_", tranb1bMap.keySet())
                .eq("TBNo_", tbNo)
                .eq("Final_", true)
        ).stream().collect(Collectors.groupingBy(LotNoDetailEntity::getPartCode_));

        // 数据加工处理
        var queueData = new ArrayList<DataRow>();
        for (String partCode : tranb1bMap.keySet()) {
            List<LotNoDetailEntity> list = lotMap.get(partCode);
            if (Utils.isEmpty(list)) {
                List<Tranb1bEntity> tranb1b = tranb1bMap.get(partCode);
                Double checkNum = tranb1b.stream().mapToDouble(item -> item.getNum_()).sum();
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", tranb1b.get(0).getPartCode_());
                dataRow.setValue("obj_code_", head.get().getCusCode_());
                dataRow.setValue("tb_", TBType.BC.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", checkNum);
                queueData.add(dataRow);
                continue;
            }
            for (LotNoDetailEntity entity : list) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", entity.getPartCode_());
                dataRow.setValue("obj_code_", head.get().getCusCode_());
                dataRow.setValue("tb_", TBType.BC.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", entity.getNum_());
                dataRow.setValue("lot_no_", entity.getLotNo_());
                dataRow.setValue("lot_num_", entity.getNum_());
                queueData.add(dataRow);
            }
        }

        // 返回值
        ArrayList<GenerateQCData> list = new ArrayList<>();
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            data.setDataIn(List.of(dataRow));
            data.setStatus(0);
            data.setType(type);
            list.add(data);
        }
        return list;
    }

    // 处理BO
    private List<GenerateQCData> handleBO(IHandle handle, String tbNo, QCCheckRegisterHEntity.QCCheckRegisterType type, List<Plugin_SvrTranQC_submission> pluginsList) throws DataException {
        Optional<Tranc2hEntity> head = EntityQuery.findOne(handle, Tranc2hEntity.class, tbNo);
        if (head.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        Set<Tranc2bEntity> body = EntityQuery.findMany(handle, Tranc2bEntity.class, tbNo);
        if (body.isEmpty())
            throw new DataQueryException(Lang.as("单身记录不允许为空"));
        Map<String, List<Tranc2bEntity>> tranc2bMap = body.stream().collect(Collectors.groupingBy(Tranc2bEntity::getPartCode_));

        Map<String, List<LotNoDetailEntity>> lotMap = EntityQuery.findMany(handle, LotNoDetailEntity.class, where -> where
                .in("PartCode_", tranc2bMap.keySet())
                .eq("TBNo_", tbNo)
                .eq("Final_", true)
        ).stream().collect(Collectors.groupingBy(LotNoDetailEntity::getPartCode_));

        // 数据加工处理
        var queueData = new ArrayList<DataRow>();
        for (String partCode : tranc2bMap.keySet()) {
            List<LotNoDetailEntity> list = lotMap.get(partCode);
            if (Utils.isEmpty(list)) {
                List<Tranc2bEntity> trana2b = tranc2bMap.get(partCode);
                Double checkNum = trana2b.stream().mapToDouble(item -> item.getNum_()).sum();
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", trana2b.get(0).getPartCode_());
                dataRow.setValue("obj_code_", head.get().getDeptCode_());
                dataRow.setValue("tb_", TBType.BO.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", checkNum);
                queueData.add(dataRow);
                continue;
            }
            for (LotNoDetailEntity entity : list) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", entity.getPartCode_());
                dataRow.setValue("obj_code_", head.get().getDeptCode_());
                dataRow.setValue("tb_", TBType.BO.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", entity.getNum_());
                dataRow.setValue("lot_no_", entity.getLotNo_());
                dataRow.setValue("lot_num_", entity.getNum_());
                queueData.add(dataRow);
            }
        }

        // 返回值
        ArrayList<GenerateQCData> list = new ArrayList<>();
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            data.setDataIn(List.of(dataRow));
            data.setStatus(0);
            data.setType(type);
            list.add(data);
        }
        return list;
    }

    // 处理AO
    private List<GenerateQCData> handleAO(IHandle handle, String tbNo, QCCheckRegisterHEntity.QCCheckRegisterType type, List<Plugin_SvrTranQC_submission> pluginsList) throws DataException {
        Optional<Tranc2hEntity> head = EntityQuery.findOne(handle, Tranc2hEntity.class, tbNo);
        if (head.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        Set<Tranc2bEntity> body = EntityQuery.findMany(handle, Tranc2bEntity.class, tbNo);
        if (body.isEmpty())
            throw new DataQueryException(Lang.as("单身记录不允许为空"));
        Map<String, List<Tranc2bEntity>> tranc2bMap = body.stream().collect(Collectors.groupingBy(Tranc2bEntity::getPartCode_));

        Map<String, List<LotNoDetailEntity>> lotMap = EntityQuery.findMany(handle, LotNoDetailEntity.class, where -> where
                .in("PartCode_", tranc2bMap.keySet())
                .eq("TBNo_", tbNo)
                .eq("Final_", true)
        ).stream().collect(Collectors.groupingBy(LotNoDetailEntity::getPartCode_));

        // 数据加工处理
        var queueData = new ArrayList<DataRow>();
        for (String partCode : tranc2bMap.keySet()) {
            List<LotNoDetailEntity> list = lotMap.get(partCode);
            if (Utils.isEmpty(list)) {
                List<Tranc2bEntity> trana2b = tranc2bMap.get(partCode);
                Double checkNum = trana2b.stream().mapToDouble(item -> item.getNum_()).sum();
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", trana2b.get(0).getPartCode_());
                dataRow.setValue("obj_code_", head.get().getDeptCode_());
                dataRow.setValue("tb_", TBType.AO.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", checkNum);
                queueData.add(dataRow);
                continue;
            }
            for (LotNoDetailEntity entity : list) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", entity.getPartCode_());
                dataRow.setValue("obj_code_", head.get().getDeptCode_());
                dataRow.setValue("tb_", TBType.AO.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", entity.getNum_());
                dataRow.setValue("lot_no_", entity.getLotNo_());
                dataRow.setValue("lot_num_", entity.getNum_());
                queueData.add(dataRow);
            }
        }

        // 返回值
        ArrayList<GenerateQCData> list = new ArrayList<>();
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            data.setDataIn(List.of(dataRow));
            data.setStatus(0);
            data.setType(type);
            list.add(data);
        }
        return list;
    }

    // 处理AB
    private List<GenerateQCData> handleAB(IHandle handle, String tbNo, QCCheckRegisterHEntity.QCCheckRegisterType type, List<Plugin_SvrTranQC_submission> pluginsList) throws DataException {
        Optional<Trana2h> head = EntityQuery.findOne(handle, Trana2h.class, tbNo);
        if (head.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        Set<Trana2b> body = EntityQuery.findMany(handle, Trana2b.class, tbNo);
        if (body.isEmpty())
            throw new DataQueryException(Lang.as("单身记录不允许为空"));
        // 数据加工处理
        var queueData = new ArrayList<DataRow>();
        if (!pluginsList.isEmpty()) { // 自定义处理AB逻辑或者追加数据
            for (Plugin_SvrTranQC_submission item : pluginsList) {
                item.handleAB_attachQueueData(handle, head, body, queueData);
            }
        } else {
            Map<String, List<Trana2b>> trana2bMap = body.stream().collect(Collectors.groupingBy(Trana2b::getPartCode_));
            Map<String, List<LotNoDetailEntity>> lotMap = EntityQuery.findMany(handle, LotNoDetailEntity.class, where -> where
                    .in("PartCode_", trana2bMap.keySet())
                    .eq("TBNo_", tbNo)
            ).stream().collect(Collectors.groupingBy(LotNoDetailEntity::getPartCode_));
            Optional<Plugin_SvrTranQC_handleAB> pluginsOne = PluginFactory.getPlugin(handle, Plugin_SvrTranQC_handleAB.class);
            for (String partCode : trana2bMap.keySet()) {
                List<LotNoDetailEntity> list = lotMap.get(partCode);
                List<Trana2b> trana2b = trana2bMap.get(partCode);
                if (pluginsOne.isPresent()) {
                    boolean isFilter = pluginsOne.get().filterDetail(handle, partCode);
                    if (isFilter) {
                        continue;
                    }
                }
                // Only the first line of a part's group decides exemption, and the same first line
                // supplies src_it_ below.
                if (trana2b.get(0).getQCType_() == QCType.免检) {//免检跳过
                    continue;
                }
                // A part without lots becomes one row with the summed line quantities.
                if (Utils.isEmpty(list)) {
                    Double checkNum = trana2b.stream().mapToDouble(item -> item.getNum_()).sum();
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("part_code_", trana2b.get(0).getPartCode_());
                    dataRow.setValue("obj_code_", head.get().getSupCode_());
                    dataRow.setValue("sup_code_", head.get().getSupCode_());
                    dataRow.setValue("tb_", TBType.AB.name());
                    dataRow.setValue("src_no_", tbNo);
                    dataRow.setValue("src_it_", trana2b.get(0).getIt_());
                    dataRow.setValue("check_num_", checkNum);
                    queueData.add(dataRow);
                    continue;
                }
                for (LotNoDetailEntity entity : list) {
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("part_code_", entity.getPartCode_());
                    dataRow.setValue("obj_code_", head.get().getSupCode_());
                    dataRow.setValue("sup_code_", head.get().getSupCode_());
                    dataRow.setValue("tb_", TBType.AB.name());
                    dataRow.setValue("src_no_", tbNo);
                    dataRow.setValue("src_it_", trana2b.get(0).getIt_());
                    dataRow.setValue("check_num_", entity.getNum_());
                    dataRow.setValue("lot_no_", entity.getLotNo_());
                    dataRow.setValue("lot_num_", entity.getNum_());
                    queueData.add(dataRow);
                }
            }
        }
        // 返回值
        ArrayList<GenerateQCData> list = new ArrayList<>();
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            data.setDataIn(List.of(dataRow));
            data.setStatus(0);
            data.setType(type);
            list.add(data);
        }
        return list;
    }

    /**
     * 判断商品是否启用批号管理
     */
    public static boolean isUseLotNo(IHandle handle, String partCode) throws DataException {
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).orElseThrow(() ->
                new DataQueryException(Lang.as("找不到商品编号：%s"), partCode)
        );
        return entity.getUseLotNumber_();
    }

    // 处理OP
    private List<GenerateQCData> handleOP(IHandle handle, String tbNo, QCCheckRegisterHEntity.QCCheckRegisterType type, List<Plugin_SvrTranQC_submission> pluginsList) throws DataQueryException {
        Optional<Prodayh> head = EntityQuery.findOne(handle, Prodayh.class, tbNo);
        if (head.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        Set<Prodayb> body = EntityQuery.findMany(handle, Prodayb.class, tbNo);
        if (body.isEmpty())
            throw new DataQueryException(Lang.as("单身记录不允许为空"));
        Map<String, List<Prodayb>> prodaybMap = body.stream().collect(Collectors.groupingBy(Prodayb::getPartCode_));

        var many = EntityMany.open(handle, Tranc2hEntity.class, where -> where
                .eq("TB_", TBType.AD.name())
                .eq("ManageNo_", tbNo)
                .eq("Status_", 1)
        );

        Set<String> tbNos = many.map(Tranc2hEntity::getTBNo_).keySet();
        Map<String, List<LotNoDetailEntity>> lotMap = new HashMap<>();
        // With no matching AD document the lot query is skipped and lotMap stays empty, so every
        // part takes the summed path.
        if (!Utils.isEmpty(tbNos))
            lotMap = EntityQuery.findMany(handle, LotNoDetailEntity.class, where -> where
                    .in("PartCode_", prodaybMap.keySet())
                    .in("TBNo_", tbNos)
                    .eq("Final_", true)
            ).stream().collect(Collectors.groupingBy(LotNoDetailEntity::getPartCode_));
        // 数据加工处理
        var queueData = new ArrayList<DataRow>();
        for (String partCode : prodaybMap.keySet()) {
            List<LotNoDetailEntity> list = lotMap.get(partCode);
            if (Utils.isEmpty(list)) {
                List<Prodayb> prodayb = prodaybMap.get(partCode);
                Double checkNum = prodayb.stream().mapToDouble(item -> item.getOutNum_()).sum();
                DataRow dataRow = new DataRow();
                dataRow.setValue("part_code_", prodayb.get(0).getPartCode_());
                dataRow.setValue("obj_code_", head.get().getDeptCode_());
                dataRow.setValue("tb_", TBType.OP.name());
                dataRow.setValue("src_no_", tbNo);
                dataRow.setValue("check_num_", checkNum);
                queueData.add(dataRow);
                continue;
            }
            // Unlike handleAB, plugins here only handle parts that have lots; parts without lots
            // were already handled above.
            if (!pluginsList.isEmpty()) {
                pluginsList.forEach(plugin -> {
                    plugin.handleOP_attachQueueData(list, partCode, head.get().getDeptCode_(), tbNo, queueData);
                });
            } else {
                for (LotNoDetailEntity entity : list) {
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("part_code_", entity.getPartCode_());
                    dataRow.setValue("obj_code_", head.get().getDeptCode_());
                    dataRow.setValue("tb_", TBType.OP.name());
                    dataRow.setValue("src_no_", tbNo);
                    dataRow.setValue("check_num_", entity.getNum_());
                    dataRow.setValue("lot_no_", entity.getLotNo_());
                    dataRow.setValue("lot_num_", entity.getNum_());
                    queueData.add(dataRow);
                }
            }
        }

        // 返回值
        ArrayList<GenerateQCData> list = new ArrayList<>();
        for (DataRow dataRow : queueData) {
            GenerateQCData data = new GenerateQCData();
            data.setDataIn(List.of(dataRow));
            data.setStatus(0);
            data.setType(type);
            list.add(data);
        }
        return list;
    }

    /**
     * Looks up customers, suppliers or departments by search text, chosen by obj_type_; any other
     * type is rejected.
     */
    public DataSet searchObj(IHandle handle, DataRow headIn) throws DataException {
        DataSet ds;
        QCCheckStandardEntity.QCCheckStandardObjType objType = headIn.getEnum("obj_type_", QCCheckStandardEntity.QCCheckStandardObjType.class);
        switch (objType) {
            case 客户 -> ds = this.queryCusInfo(handle, headIn);
            case 厂商 -> ds = this.querySupInfo(handle, headIn);
            case 部门 -> ds = this.queryDeptInfo(handle, headIn);
            default -> throw new DataValidateException(Lang.as("输入的对象类型有误"));
        }

        return ds.disableStorage().setOk();
    }

    /**
     * Finds enabled suppliers whose short name, name or mobile contains the text, then copies the
     * short name into Name_ so callers show the short form.
     */
    private DataSet querySupInfo(IHandle handle, DataRow headIn) {
        String searchText = headIn.getString("search_text_");
        var ds = EntityQuery.findDataSet(handle, SupInfoEntity.class, where -> where
                .eq("Disable_", false).AND().or()
                .like("ShortName_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("Name_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("Mobile_", searchText, SqlWhere.LinkOptionEnum.All)
        ).disableStorage();
        while (ds.fetch()) {
            ds.setValue("Name_", ds.getString("ShortName_"));
        }
        return ds;
    }

    /**
     * Finds enabled departments whose name or code contains the text; names are returned
     * unchanged.
     */
    private DataSet queryDeptInfo(IHandle handle, DataRow headIn) {
        String searchText = headIn.getString("search_text_");

        return EntityQuery.findDataSet(handle, DeptEntity.class, where -> where
                .eq("Disable_", false).AND().or()
                .like("Name_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("Code_", searchText, SqlWhere.LinkOptionEnum.All));
    }

    /**
     * Finds enabled customers by short name, name or code and, as for suppliers, puts the short
     * name into Name_.
     */
    private DataSet queryCusInfo(IHandle handle, DataRow headIn) {
        String searchText = headIn.getString("search_text_");
        var ds = EntityQuery.findDataSet(handle, CusInfoEntity.class, where -> where
                .eq("Disable_", false).AND().or()
                .like("ShortName_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("Name_", searchText, SqlWhere.LinkOptionEnum.All)
                .like("Code_", searchText, SqlWhere.LinkOptionEnum.All)).disableStorage();
        while (ds.fetch()) {
            ds.setValue("Name_", ds.getString("ShortName_"));
        }
        return ds;
    }

    /**
     * Creates a new document from an existing head by passing its fields to appendHead. The copy
     * gets a new number and status 0. Its standard is chosen again, and its lines are rebuilt from
     * the standard, so grades and measured values are not copied. The message appendHead returns
     * when line filling fails is discarded.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean copy(IHandle handle, DataRow headIn) throws DataException {
        var tbNo = headIn.getString("tb_no_");
        Optional<QCCheckRegisterHEntity> optional = EntityQuery.findOne(handle, QCCheckRegisterHEntity.class, tbNo);

        if (optional.isEmpty())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
        DataRow dataRow = new DataRow();
        dataRow.loadFromEntity(optional.get());
        this.appendHead(handle, dataRow);
        return true;
    }

    /**
     * Builds printable data from download, adding company name, English description and spec, unit
     * and the category's standard name. Each line's value_ JSON is spread into numbered value,
     * name and remark columns with a coefficient of variation, and missing equipment and method
     * are filled from the lines.
     */
    @Override
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        var app = new ReportOptions(handle);

        DataSet dataOut = this.download(handle, headIn);
        DataRow headOut = dataOut.head();

        var partCode = headOut.getString("part_code_");
        headOut.setValue("CorpName_", app.getCorpName());
        var partInfo = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                                  .orElseThrow(() -> new DataQueryException(Lang.as("找不到商品编号：%s"), partCode));
        headOut.setValue("EnDesc_", partInfo.getEnDesc_());
        headOut.setValue("EnSpec_", partInfo.getEnSpec_());
        headOut.setValue("Unit_", partInfo.getUnit_());
        var categoryCode = headOut.getString("category_code_");
        var categoryInfo = EntityQuery.findOne(handle, QCCategoryCodeEntity.class, categoryCode)
                                      .orElseThrow(() -> new DataQueryException(Lang.as("找不到品管类别：%s"), categoryCode));
        headOut.setValue("standard_", categoryInfo.getStandard_().name());

        // 判断检验设备，检验办法，有传的就不自己取值了，没传的就从单身取值，然后去重
        boolean equipmentFlag = false;
        boolean standardFlag = false;
        if (headOut.hasValue("check_equipment_")) {
            equipmentFlag = true;
        }
        if (headOut.hasValue("check_standard_")) {
            standardFlag = true;
        }

        // 预置检验值字段，便于直接按字段取数据
        dataOut.fields().add("value1");
        dataOut.fields().add("value2");
        dataOut.fields().add("value3");
        dataOut.fields().add("value4");
        dataOut.fields().add("value5");
        dataOut.fields().add("value6");
        dataOut.fields().add("value7");
        dataOut.fields().add("value8");
        dataOut.fields().add("value9");
        dataOut.fields().add("value10");
        dataOut.fields().add("value11");
        dataOut.fields().add("value12");
        dataOut.fields().add("cv%");
        dataOut.fields().add("result_");

        dataOut.first();

        Set<String> deviceSet = new HashSet<>();
        Set<String> standardSet = new HashSet<>();
        // JSON fields starting with "value" are renumbered in the order met: fields value2 and
        // value5 become columns value1 and value2, each with the name and remark of the same
        // suffix.
        while (dataOut.fetch()) {
            DataRow value = new DataRow().setJson(dataOut.getString("value_"));
            double sumOfSquares = 0;
            long count = 0;
            double avgValue = dataOut.getDouble("avg_value_");
            for (FieldMeta field : value.getFields()) {
                String code = field.code();
                if (code.startsWith("value")) {
                    count++;
                    String index = code.substring(5);
                    dataOut.setValue("value" + count, value.getString("value" + index));
                    dataOut.setValue("name" + count, userList.getName(value.getString("name" + index)));
                    dataOut.setValue("remark" + count, value.getString("remark" + index));
                    // Squared deviations use the stored average, and are only summed when that
                    // average is above 0.
                    if (avgValue > 0) {
                        sumOfSquares += Math.pow((value.getDouble(code) - avgValue), 2);
                    }
                }
            }
            // cv% is the sample standard deviation divided by the average, times 100, and needs an
            // average above 0 and at least two values. Readings 9 and 11 with average 10 give
            // (1+1)/(2-1)=2, sqrt about 1.4142, so cv% is about 14.142.
            if (avgValue > 0 && count > 1) {
                sumOfSquares = Math.sqrt(sumOfSquares / (count - 1));
                double coefficientOfVariation = sumOfSquares / avgValue * 100;
                dataOut.setValue("cv%", Utils.roundTo(coefficientOfVariation, -4));
            }
            if (!equipmentFlag && dataOut.current().hasValue("device_")) {
                deviceSet.add(dataOut.getString("device_"));
            }
            if (!standardFlag && dataOut.current().hasValue("standard_")) {
                standardSet.add(dataOut.getString("standard_"));
            }
        }
        // 检验设备，检验办法有传的就不自己取值了，没传的就从单身取值，然后去重
        if (!equipmentFlag) {
            // Gathered values are joined with ", "; they come from HashSets, so their order is not
            // fixed.
            headOut.setValue("check_equipment_", deviceSet.stream().collect(Collectors.joining(", ")));
        }
        if (!standardFlag) {
            headOut.setValue("check_standard_", standardSet.stream().collect(Collectors.joining(", ")));
        }

        return dataOut.setOk();
    }

    @Override
    @DataValidates({
            @DataValidate(value = "start_ym_", name = "单据编号"),
            @DataValidate(value = "end_ym_", name = "单据编号"),
    })
    public DataSet recount(IHandle handle, DataRow headIn) throws DataException {
        var startYm = headIn.getString("start_ym_");
        var endYm = headIn.getString("end_ym_");

        var ds = new MysqlQuery(handle);
        // Sums check, pass and fail quantities per yyyyMM month and part, over confirmed heads
        // between the start of the first month and the end of the last.
        ds.add("select date_format(tb_date_,'%Y%m') as ym_,part_code_,sum(check_num_) as check_num_,");
        ds.add("sum(pass_num_) as pass_num_,sum(fail_num_) as fail_num_");
        ds.add("from %s", "qc_check_registerh");
        ds.addWhere().eq("corp_no_", handle.getCorpNo())
                     .between("tb_date_", new Datetime(startYm).toMonthBof(), new Datetime(endYm).toMonthEof()).eq("status_", 1).build();
        ds.add("group by ym_,part_code_");
        ds.openReadonly();

        // 先清零，再累计求和
        EntityMany.open(handle, QCCheckTotalEntity.class, where -> where.between("ym_", startYm, endYm)).updateAll(i -> {
            i.setGood_num_(0d);
            i.setDefect_num_(0d);
            i.setReject_num_(0d);
        });

        while (ds.fetch()) {
            // Each month and part pair appears once in the grouped result, so adding to a zeroed
            // row sets it to the sum; for example pass quantities 90 and 95 in one month give
            // good_num_ 185.
            EntityOne.open(handle, QCCheckTotalEntity.class, ds.getString("ym_"), ds.getString("part_code_")).update(i -> {
                i.setGood_num_(i.getGood_num_() + ds.getDouble("pass_num_"));
                i.setDefect_num_(i.getDefect_num_() + ds.getDouble("fail_num_"));
            }).orElseInsert(i -> {
                i.setYm_(ds.getInt("ym_"));
                i.setPart_code_(ds.getString("part_code_"));
                i.setGood_num_(ds.getDouble("pass_num_"));
                i.setDefect_num_(ds.getDouble("fail_num_"));
            });
        }

        return new DataSet().setOk();
    }

    /**
     * Finds the QC type for a part. The standard from getCheckStanderd gives the category, and the
     * category's standard becomes the type: 免检 gives 免检, 全检 gives 全检, and any other value gives
     * 抽检. A missing category counts as 免检, and a Plugin_SvrTranQC may replace the result. The type
     * is returned as its ordinal in QCType_.
     */
    public DataSet getStanderdQCType(IHandle handle, @PathVariable("PartCode_") String partCode, @PathVariable("SrcTb_") String srcTb, @PathVariable("ObjCode_") String objCode) {
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        var partInfo = partList.get(partCode);
        if (partInfo.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("没有找到商品编号为：%s 的商品请确认!"), partCode));

        var checkStanderd = this.getCheckStanderd(handle, partCode, srcTb, objCode);
        if (checkStanderd.isFail())
            return new DataSet().setMessage(checkStanderd.message());

        var categoryList = EntityQuery.findBatch(handle, QCCategoryCodeEntity.class);
        var category = categoryList.get(checkStanderd.head().getString("category_code_"));

        var dataOut = new DataSet();
        QCCategoryCodeEntity.QCCategoryCodeStandard standard = category.isPresent() ? category.get().getStandard_() : QCCategoryCodeEntity.QCCategoryCodeStandard.免检;
        QCType type = standard == QCCategoryCodeEntity.QCCategoryCodeStandard.免检 ?
                QCType.免检 : standard == QCCategoryCodeEntity.QCCategoryCodeStandard.全检 ?
                QCType.全检 : QCType.抽检;
        // 提供扩展点
        Optional<Plugin_SvrTranQC> plugins = PluginFactory.getPlugin(handle, Plugin_SvrTranQC.class);
        if (plugins.isPresent()) {
            type = plugins.get().getStanderdQCType_partInfoQCType(handle, partCode, type);
        }
        dataOut.head().setValue("QCType_", type.ordinal());

        return dataOut.setOk();
    }

    /**
     * Picks the standard for a part, source document type and object. It reads enabled standards
     * for the part's first class and source type, ordered so that rows with part code and deeper
     * classes filled come first. It returns the first row whose filled columns all match, or a
     * message when none does.
     */
    public DataSet getCheckStanderd(IHandle handle, @PathVariable("PartCode_") String partCode, @PathVariable("SrcTb_") String srcTb, @PathVariable("ObjCode_") String objCode) {
        var partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        var partInfo = partList.get(partCode);
        if (partInfo.isEmpty()) {
            return new DataSet().setMessage(String.format(Lang.as("没有找到商品编号为：%s 的商品请确认!"), partCode));
        }
        String class1 = partInfo.get().getClass1_();
        String class2 = partInfo.get().getClass2_();
        String class3 = partInfo.get().getClass3_();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "qc_check_standard");
        ds.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("enable_", 1)
                .eq("class1_", class1)
                .eq("tb_", srcTb)
                .build();
        // 评估对象要么为空，要么与条件对象一致（在下方逐行筛选），优先级一样
        // 按优先级排序查询：1、商品>小类>中类>大类；2、小类>中类
        ds.add("order by part_code_ desc,class1_ desc,class2_ desc,class3_ desc,obj_code_ desc");
        ds.openReadonly();
        // No candidate row at all gives the same message as when no candidate matches below.
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有找到相对应的送检标准！"));
        }
        while (ds.fetch()) {
            // An empty column acts as a wildcard and a filled one must be equal. A row with only
            // class1_ "A" and class2_ "B" filled matches any part in A/B and any object.
            if ((!ds.current().hasValue("part_code_") || ds.getString("part_code_").equals(partCode))
                    && (!ds.current().hasValue("class3_") || ds.getString("class3_").equals(class3))
                    && (!ds.current().hasValue("class2_") || ds.getString("class2_").equals(class2))
                    && (!ds.current().hasValue("class1_") || ds.getString("class1_").equals(class1))
                    && (!ds.current().hasValue("obj_code_") || ds.getString("obj_code_").equals(objCode))) {
                DataSet dataOut = new DataSet();
                dataOut.head().copyValues(ds.current());
                return dataOut.setOk();
            }
        }
        
        return new DataSet().setMessage(Lang.as("没有找到相对应的送检标准！"));
    }

    /**
     * Totals body pass and fail quantities per check code over confirmed heads in a month range,
     * with optional class and inspection-category filters, and adds the check name to each row.
     */
    @Override
    public DataSet checkItemStatistics(IHandle handle, DataRow headIn) throws DataException {
        var startYm = headIn.getString("start_date_");
        var endYm = headIn.getString("end_date_");

        var ds = new MysqlQuery(handle);
        ds.add("select h.part_code_,p.Desc_,p.Spec_,p.Class1_,p.Class2_,p.Class3_,b.check_code_,");
        ds.add("sum(b.pass_num_) as pass_num_,sum(b.fail_num_) as fail_num_");
        ds.add("from %s h", "qc_check_registerh");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "qc_check_registerb");
        ds.add("inner join %s p on h.part_code_=p.Code_ and p.CorpNo_=h.corp_no_", "PartInfo");
        var where = ds.addWhere().eq("h.corp_no_", handle.getCorpNo())
                .between("h.tb_date_", new Datetime(startYm).toMonthBof(), new Datetime(endYm).toMonthEof()).eq("h.status_", 1);
        if (headIn.hasValue("Class1_"))
            where.eq("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            where.eq("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            where.eq("p.Class3_", headIn.getString("Class3_"));
        // Category types map to register types by ordinal: IQC to 入库检验, IPQC to 派工检验, OQC to 出库检验
        // and FQC to 完工检验.
        if (headIn.hasValue("type_")) {
            switch (headIn.getEnum("type_", QCCategoryCodeEntity.QCCategoryCodeType.class)) {
                case IQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.入库检验.ordinal());
                    break;
                case IPQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.派工检验.ordinal());
                    break;
                case OQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.出库检验.ordinal());
                    break;
                case FQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.完工检验.ordinal());
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: ");
            }
        }
        where.build();
        ds.add("group by b.check_code_");
        ds.openReadonly();

        var batchCache = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        while (ds.fetch()) {
            ds.setValue("checkName", batchCache.getOrDefault(QCCheckCodeEntity::getName_, ds.getString("check_code_")));
        }

        return ds.setOk();
    }

    /**
     * Lists the individual lines of one check code, given in key checkCode, over confirmed heads
     * in the month range, with the same filters as checkItemStatistics plus an optional part code.
     */
    @Override
    public DataSet checkItemStatisticsDetail(IHandle handle, DataRow headIn) throws DataException {
        var startYm = headIn.getString("start_date_");
        var endYm = headIn.getString("end_date_");

        var ds = new MysqlQuery(handle);
        ds.add("select h.part_code_,p.Desc_,p.Spec_,p.Class1_,p.Class2_,p.Class3_,");
        ds.add("b.check_code_,b.pass_num_,b.fail_num_,h.tb_date_,h.tb_no_,h.remark_");
        ds.add("from %s h", "qc_check_registerh");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "qc_check_registerb");
        ds.add("inner join %s p on h.part_code_=p.Code_ and p.CorpNo_=h.corp_no_", "PartInfo");
        var where = ds.addWhere().eq("h.corp_no_", handle.getCorpNo())
                .between("h.tb_date_", new Datetime(startYm).toMonthBof(), new Datetime(endYm).toMonthEof()).eq("h.status_", 1)
                .eq("check_code_", headIn.getString("checkCode"));
        if (headIn.hasValue("Class1_"))
            where.eq("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            where.eq("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            where.eq("p.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("part_code_"))
            where.eq("p.Code_", headIn.getString("part_code_"));
        // Same category-to-type mapping as in checkItemStatistics.
        if (headIn.hasValue("type_")) {
            switch (headIn.getEnum("type_", QCCategoryCodeEntity.QCCategoryCodeType.class)) {
                case IQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.入库检验.ordinal());
                    break;
                case IPQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.派工检验.ordinal());
                    break;
                case OQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.出库检验.ordinal());
                    break;
                case FQC:
                    where.eq("h.type_", QCCheckRegisterHEntity.QCCheckRegisterType.完工检验.ordinal());
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: ");
            }
        }
        where.build();
        ds.openReadonly();

        var batchCache = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        while (ds.fetch()) {
            ds.setValue("checkName", batchCache.getOrDefault(QCCheckCodeEntity::getName_, ds.getString("check_code_")));
        }

        return ds.setOk();
    }

    /**
     * Extension point for submission. handleAB_attachQueueData replaces the default AB row
     * building whenever any such plugin is registered. handleOP_attachQueueData builds the rows
     * only for OP parts that have lot details. Both append rows to the queueData list they
     * receive.
     */
    public interface Plugin_SvrTranQC_submission extends Plugin {
        // 处理AB自定义逻辑扩展
        void handleAB_attachQueueData(IHandle handle, Optional<Trana2h> head, Set<Trana2b> body, List<DataRow> queueData) throws DataException;

        // 处理OP自定义逻辑扩展
        void handleOP_attachQueueData(List<LotNoDetailEntity> list, String partCode, String deptCode, String tbNo, List<DataRow> queueData);
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; the service
     * methods do not call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranQC.class);
    }
}
