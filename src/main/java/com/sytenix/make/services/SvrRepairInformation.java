/*
 * Serves the rework hand-over settlement document: a head row in RepairInformationEntity.TABLE
 * keyed by corp_no_ and re_no_, and numbered lines in ProcessDetailsEntity.TABLE keyed by re_no_
 * and it_. search lists heads, append creates a draft head, and download returns the head followed
 * by its lines. modify, appendBody and deleteBody each check that status_ is 0 before writing.
 * updateStatus moves the document between draft, effect, void and back, and sets each line's
 * final_ to match. searchBody hands lines to piece work and can skip those already in workpiece.
 * Part, staff, step and process names come from batch entity caches.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.ProcessDetailsEntity;
import com.sytenix.make.entity.RepairInformationEntity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.person.entity.PhrEntity;

/**
 * 返工返修交接结算表: the head in t_repair_information, its process lines in t_process_details. Only a
 * draft (status 0) is edited; taking effect marks its lines final_ so piece work can pick them up.
 */
@Component
public class SvrRepairInformation implements IService {

    /**
     * Turns the create_user_ and update_user_ codes into names in download.
     */
    @Autowired
    private UserList userList;

    /**
     * Both dates are required, and tb_date_ is filtered between them.
     */
    @DataValidates({ @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期") })
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", RepairInformationEntity.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.between("tb_date_", headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"));
        // Number and lot take a partial match, while the part code needs an exact one.
        if (headIn.hasValue("re_no_"))
            where.like("re_no_", headIn.getString("re_no_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("part_code_"))
            where.eq("part_code_", headIn.getString("part_code_"));
        if (headIn.hasValue("lot_no_"))
            where.like("lot_no_", headIn.getString("lot_no_"), SqlWhere.LinkOptionEnum.All);
        // -2 (or nothing) lists every status
        if (headIn.hasValue("status_") && headIn.getInt("status_") != -2)
            where.eq("status_", headIn.getInt("status_"));
        where.build();
        query.add("order by re_no_ desc");
        DataSet dataSet = query.openReadonly();

        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // Rows are copied into a new data set and desc_ and spec_ are added there; a part code
        // with no cache entry gets empty text.
        DataSet dataOut = new DataSet().appendDataSet(dataSet);
        while (dataOut.fetch()) {
            Optional<PartinfoEntity> part = partList.get(dataOut.getString("part_code_"));
            dataOut.setValue("desc_", part.map(PartinfoEntity::getDesc_).orElse(""));
            dataOut.setValue("spec_", part.map(PartinfoEntity::getSpec_).orElse(""));
        }
        return dataOut.setOk();
    }

    /** re_no_ may be left empty: it is then numbered year-month plus a 4-digit sequence. */
    @DataValidate(value = "part_code_", name = "商品名称")
    public DataSet append(IHandle handle, DataRow headIn) {
        // A given number is refused if a head already has it, while a blank one is generated
        // rather than checked.
        String reNo = headIn.getString("re_no_");
        if (Utils.isEmpty(reNo))
            reNo = nextReNo(handle);
        else if (find(handle, reNo).isPresent())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 已存在"), reNo));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", RepairInformationEntity.TABLE);
        // No rows are loaded; the query only provides the table's fields for appending the new
        // head.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("re_no_", reNo);
        // The document date is always today here, and only modify can set another tb_date_. Status
        // 0 makes the head a draft, and version_ starts at 0.
        query.setValue("tb_date_", new FastDate());
        query.setValue("part_code_", headIn.getString("part_code_"));
        query.setValue("lot_no_", headIn.getString("lot_no_"));
        query.setValue("color_", headIn.getString("color_"));
        query.setValue("num_", headIn.getDouble("num_"));
        query.setValue("material_cost_", headIn.getDouble("material_cost_"));
        query.setValue("lab_cost_", headIn.getDouble("lab_cost_"));
        query.setValue("freight_cost_", headIn.getDouble("freight_cost_"));
        query.setValue("amount_", headIn.getDouble("amount_"));
        query.setValue("remark_", headIn.getString("remark_"));
        query.setValue("status_", 0);
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.setValue("update_user_", handle.getUserCode());
        query.setValue("update_time_", new Datetime());
        query.setValue("version_", 0);
        query.post();

        DataSet dataOut = new DataSet();
        // Returns the number actually used, which differs from the input when it was generated.
        dataOut.head().setValue("re_no_", reNo);
        return dataOut.setOk();
    }

    /** The head (with old_re_no_, names and part) and its lines ordered by it_. */
    @DataValidate(value = "re_no_", name = "返修单号")
    public DataSet download(IHandle handle, DataRow headIn) {
        String reNo = headIn.getString("re_no_");
        Optional<DataRow> head = find(handle, reNo);
        if (head.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 不存在"), reNo));

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.get());
        // old_re_no_ carries the stored number back, so modify can still find the head after
        // re_no_ is edited.
        dataOut.head().setValue("old_re_no_", reNo);
        Optional<PartinfoEntity> part = EntityQuery.findOne(handle, PartinfoEntity.class,
                head.get().getString("part_code_"));
        // part_name_ and desc_ both take the part's Desc_; an unknown part leaves all three fields
        // empty.
        dataOut.head().setValue("part_name_", part.map(PartinfoEntity::getDesc_).orElse(""));
        dataOut.head().setValue("desc_", part.map(PartinfoEntity::getDesc_).orElse(""));
        dataOut.head().setValue("spec_", part.map(PartinfoEntity::getSpec_).orElse(""));
        dataOut.head().setValue("create_name_", userList.getName(head.get().getString("create_user_")));
        dataOut.head().setValue("update_name_", userList.getName(head.get().getString("update_user_")));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", ProcessDetailsEntity.TABLE);
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", reNo).build();
        body.add("order by it_");
        body.openReadonly();
        // The lines follow the head in the same data set, in it_ order, and fillNames then adds
        // names to each line.
        dataOut.appendDataSet(body);
        fillNames(handle, dataOut);
        return dataOut.setOk();
    }

    /** The document as download gives it, for the prints. */
    @DataValidate(value = "re_no_", name = "返修单号")
    public DataSet searchAll(IHandle handle, DataRow headIn) {
        return download(handle, headIn);
    }

    /**
     * Saves a draft: the head is found by old_re_no_ (re_no_ may be renamed) and each posted line by
     * its it_.
     */
    @DataValidates({ @DataValidate(value = "old_re_no_", name = "旧返修单号"),
            @DataValidate(value = "re_no_", name = "返修单号") })
    public DataSet modify(IHandle handle, DataSet dataIn) {
        // Three checks run before any write: the head under oldReNo exists, it is a draft, and a
        // changed re_no_ is not used by another head.
        DataRow headIn = dataIn.head();
        String oldReNo = headIn.getString("old_re_no_");
        String reNo = headIn.getString("re_no_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", RepairInformationEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", oldReNo).build();
        query.open();
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 不存在"), oldReNo));
        if (query.getInt("status_") != 0)
            return new DataSet().setMessage(Lang.as("只有草稿状态的单据才允许修改"));
        if (!reNo.equals(oldReNo) && find(handle, reNo).isPresent())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 已存在"), reNo));

        // Head and lines are written in one transaction and committed together at tx.commit.
        try (Transaction tx = new Transaction(handle)) {
            query.edit();
            query.setValue("re_no_", reNo);
            // Only tb_date_ is kept when it is absent from the input; every other head field here
            // is set from the input on each save.
            if (headIn.hasValue("tb_date_"))
                query.setValue("tb_date_", headIn.getFastDate("tb_date_"));
            query.setValue("part_code_", headIn.getString("part_code_"));
            query.setValue("lot_no_", headIn.getString("lot_no_"));
            query.setValue("color_", headIn.getString("color_"));
            query.setValue("num_", headIn.getDouble("num_"));
            query.setValue("material_cost_", headIn.getDouble("material_cost_"));
            query.setValue("lab_cost_", headIn.getDouble("lab_cost_"));
            query.setValue("freight_cost_", headIn.getDouble("freight_cost_"));
            query.setValue("amount_", headIn.getDouble("amount_"));
            query.setValue("remark_", headIn.getString("remark_"));
            query.setValue("update_user_", handle.getUserCode());
            query.setValue("update_time_", new Datetime());
            // version_ goes up by one on every save, e.g. 3 becomes 4.
            query.setValue("version_", query.getInt("version_") + 1);
            query.post();

            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", ProcessDetailsEntity.TABLE);
            // The lines are still stored under oldReNo at this point, so they are found by it and
            // moved to the new number one by one.
            body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", oldReNo).build();
            body.open();
            while (body.fetch()) {
                body.edit();
                body.setValue("re_no_", reNo);
                // A stored line missing from the input keeps its values but is still renamed and
                // stamped; an input line whose it_ is not stored is ignored, since nothing is
                // appended here.
                DataRow line = dataIn.lookup("it_", body.getString("it_"));
                if (line != null) {
                    body.setValue("part_name_", line.getString("part_name_"));
                    body.setValue("work_code_", line.getString("work_code_"));
                    body.setValue("work_name_", line.getString("work_name_"));
                    body.setValue("operator_", line.getString("operator_"));
                    body.setValue("num_", line.getDouble("num_"));
                    body.setValue("ori_up_", line.getDouble("ori_up_"));
                    body.setValue("amount_", line.getDouble("amount_"));
                    body.setValue("assignee_", line.getString("assignee_"));
                    body.setValue("remark_", line.getString("remark_"));
                }
                body.setValue("update_user_", handle.getUserCode());
                body.setValue("update_time_", new Datetime());
                body.post();
            }
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("re_no_", reNo);
        return dataOut.setOk();
    }

    /** Adds an empty line numbered after the last one, named after the document's product. */
    @DataValidate(value = "re_no_", name = "返修单号")
    public DataSet appendBody(IHandle handle, DataRow headIn) {
        String reNo = headIn.getString("re_no_");
        Optional<DataRow> head = find(handle, reNo);
        if (head.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 不存在"), reNo));
        if (head.get().getInt("status_") != 0)
            return new DataSet().setMessage(Lang.as("只有草稿状态的单据才允许新增明细"));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", ProcessDetailsEntity.TABLE);
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", reNo).build();
        body.open();
        int it = 0;
        while (body.fetch())
            it = Math.max(it, body.getInt("it_"));
        String partName = EntityQuery.findOne(handle, PartinfoEntity.class, head.get().getString("part_code_"))
                .map(PartinfoEntity::getDesc_).orElse("");
        body.append();
        body.setValue("corp_no_", handle.getCorpNo());
        body.setValue("re_no_", reNo);
        body.setValue("it_", it + 1);
        body.setValue("part_name_", partName);
        // A new line starts non-final, because its document is a draft.
        body.setValue("final_", false);
        body.setValue("create_user_", handle.getUserCode());
        body.setValue("create_time_", new Datetime());
        body.setValue("update_user_", handle.getUserCode());
        body.setValue("update_time_", new Datetime());
        body.setValue("version_", 0);
        body.post();

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("re_no_", reNo).setValue("it_", it + 1);
        return dataOut.setOk();
    }

    @DataValidates({ @DataValidate(value = "re_no_", name = "返修单号"), @DataValidate(value = "it_", name = "序") })
    public DataSet deleteBody(IHandle handle, DataRow headIn) {
        String reNo = headIn.getString("re_no_");
        Optional<DataRow> head = find(handle, reNo);
        if (head.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 不存在"), reNo));
        if (head.get().getInt("status_") != 0)
            return new DataSet().setMessage(Lang.as("只有草稿状态的单据才允许删除明细"));

        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", ProcessDetailsEntity.TABLE);
        // Only the line with this it_ is opened and deleted; the other lines keep their numbers.
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", reNo).eq("it_", headIn.getInt("it_")).build();
        body.open();
        if (body.eof())
            return new DataSet().setMessage(String.format(Lang.as("明细 %s 不存在"), headIn.getString("it_")));
        body.delete();
        return new DataSet().setOk();
    }

    /**
     * 1 takes a draft into effect and -1 voids a draft; 0 (or 2 on a document being signed) takes an
     * effective or signing document back to draft. The lines are final_ while the document is in effect.
     */
    @DataValidate(value = "re_no_", name = "返修单号")
    public DataSet updateStatus(IHandle handle, DataRow headIn) {
        String reNo = headIn.getString("re_no_");
        int status = headIn.getInt("status_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", RepairInformationEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", reNo).build();
        query.open();
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("返修单号 %s 不存在"), reNo));
        int current = query.getInt("status_");
        int target;
        // The allowed moves are from 0 to 1 or -1, and from 1 or 2 back to 0 when 0 or 2 is asked.
        // For example, current 1 with status 2 gives target 0, while status 1 on a current 1 is
        // refused.
        if (status == 1 || status == -1) {
            if (current != 0)
                return new DataSet().setMessage(Lang.as("只有草稿状态的单据才允许生效或作废"));
            target = status;
        } else if (status == 0 || status == 2) {
            if (current != 1 && current != 2)
                return new DataSet().setMessage(Lang.as("只有生效或签核中的单据才允许撤销"));
            target = 0;
        } else
            return new DataSet().setMessage(String.format(Lang.as("不支持的单据状态 %s"), status));

        // The head status and the line flags change in one transaction.
        try (Transaction tx = new Transaction(handle)) {
            query.edit();
            query.setValue("status_", target);
            query.setValue("update_user_", handle.getUserCode());
            query.setValue("update_time_", new Datetime());
            query.setValue("version_", query.getInt("version_") + 1);
            query.post();

            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", ProcessDetailsEntity.TABLE);
            body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", reNo).build();
            body.open();
            while (body.fetch()) {
                body.edit();
                // Only target 1 sets final_; voiding and going back to draft both clear it.
                body.setValue("final_", target == 1);
                body.post();
            }
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("re_no_", reNo).setValue("status_", target);
        return dataOut.setOk();
    }

    /**
     * Lines for piece work: by document date, final_, process (ProcCode_), step (stepCode), operator
     * (workCode) and text; show_ leaves out the lines already counted (a workpiece row of that
     * document and line).
     */
    @DataValidates({ @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期") })
    public DataSet searchBody(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Each line carries its head's tb_date_ and part_code_ from the join.
        query.add("select b.*,h.tb_date_,h.part_code_ from %s b", ProcessDetailsEntity.TABLE);
        query.add("inner join %s h on h.corp_no_=b.corp_no_ and h.re_no_=b.re_no_", RepairInformationEntity.TABLE);
        SqlWhere where = query.addWhere();
        where.eq("b.corp_no_", handle.getCorpNo());
        where.between("h.tb_date_", headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"));
        // final_ filters only when it is given; otherwise lines in both states are listed.
        if (headIn.hasValue("final_"))
            where.eq("b.final_", headIn.getBoolean("final_"));
        if (headIn.hasValue("stepCode"))
            where.eq("b.work_code_", headIn.getString("stepCode"));
        if (headIn.hasValue("workCode"))
            where.eq("b.operator_", headIn.getString("workCode"));
        // The text matches the number, the part name or the work name, and this OR group is ANDed
        // with the other conditions.
        if (headIn.hasValue("search_text_")) {
            String text = headIn.getString("search_text_");
            where.AND().or().like("b.re_no_", text, SqlWhere.LinkOptionEnum.All)
                    .like("b.part_name_", text, SqlWhere.LinkOptionEnum.All)
                    .like("b.work_name_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by b.re_no_,b.it_");
        query.openReadonly();

        Set<String> counted = new HashSet<>();
        // workpiece is read only when show_ is set and lines were found, which also keeps the in()
        // list from being empty.
        if (headIn.getBoolean("show_") && !query.eof()) {
            Set<String> reNos = new HashSet<>();
            query.forEach(row -> reNos.add(row.getString("re_no_")));
            MysqlQuery pieces = new MysqlQuery(handle);
            pieces.add("select TBNo_,It_ from %s", "workpiece");
            pieces.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", reNos).build();
            pieces.openReadonly();
            // Keys join document and line with a backquote, e.g. TBNo_ X and It_ 3 give X`3, and
            // are matched below against re_no_ and it_.
            pieces.forEach(row -> counted.add(row.getString("TBNo_") + "`" + row.getString("It_")));
        }

        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        String procCode = headIn.getString("ProcCode_");
        DataSet dataOut = new DataSet();
        // Moves the cursor back to the start before the fetch loop, after the forEach passes
        // above.
        query.first();
        while (query.fetch()) {
            if (counted.contains(query.getString("re_no_") + "`" + query.getString("it_")))
                continue;
            // With ProcCode_ given, a line stays only when the process code of its work_code_
            // step, looked up in the step cache, equals it.
            if (!Utils.isEmpty(procCode)
                    && !procCode.equals(stepList.getOrDefault(WorkStepEntity::getProcCode_, query.getString("work_code_"))))
                continue;
            dataOut.append().current().copyValues(query.current());
            // re_it_ joins number and line with a hyphen, e.g. X and 3 give X-3.
            dataOut.setValue("re_it_", query.getString("re_no_") + "-" + query.getString("it_"));
        }
        fillNames(handle, dataOut);
        return dataOut.setOk();
    }

    private Optional<DataRow> find(IHandle handle, String reNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", RepairInformationEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("re_no_", reNo).build();
        query.openReadonly();
        // Returns the head row, or empty when this corporation has no head under that number.
        return query.eof() ? Optional.empty() : Optional.of(query.current());
    }

    /** Same numbering as the repair orders: year-month and a 4-digit sequence. */
    private String nextReNo(IHandle handle) {
        // year holds the year-month text that begins every generated number.
        String year = new Datetime().getYearMonth();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select re_no_ from %s", RepairInformationEntity.TABLE);
        // Reads every number of this corporation that starts with that prefix.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).like("re_no_", year, SqlWhere.LinkOptionEnum.Right).build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            String suffix = query.getString("re_no_").substring(year.length());
            // Only a suffix of 1 to 9 digits counts, which keeps parseInt within int range and
            // skips suffixes that contain other characters.
            if (suffix.matches("\\d{1,9}"))
                max = Math.max(max, Integer.parseInt(suffix));
        }
        // With ym0007 and ym0012 present the next number is ym0013, and with none it is ym0001;
        // %04d only pads, so past 9999 the suffix grows to five digits.
        return year + String.format("%04d", max + 1);
    }

    /** Operator, assignee (staff) and process names of the lines. */
    private void fillNames(IHandle handle, DataSet dataSet) {
        // The three caches are loaded once per call and shared by all rows.
        BatchCache<PhrEntity> staffList = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        dataSet.first();
        while (dataSet.fetch()) {
            dataSet.setValue("operator_name_", name(staffList, dataSet.getString("operator_")));
            dataSet.setValue("assignee_name_", name(staffList, dataSet.getString("assignee_")));
            // The process name takes two lookups: work_code_ to the step's ProcCode_, then that
            // code to the process Name_. A missing step or process gives an empty name.
            String procCode = stepList.get(dataSet.getString("work_code_")).map(WorkStepEntity::getProcCode_).orElse("");
            dataSet.setValue("ProcName_", procList.get(procCode).map(BomProcessEntity::getName_).orElse(""));
        }
        // Leaves the cursor back at the first row for the caller.
        dataSet.first();
    }

    private static String name(BatchCache<PhrEntity> staffList, String code) {
        // An empty staff code gives an empty name without a cache lookup.
        return Utils.isEmpty(code) ? "" : staffList.getOrDefault(PhrEntity::getName_, code);
    }
}
