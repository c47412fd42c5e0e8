/*
 * Manages piece-work tickets kept in three tables that share the keys CorpNo_ and TBNo_: the
 * header workpieceh, the item lines workpieceb and the worker rows workpiecehr, each read for the
 * current corp through openH, openB and openHR. append creates a draft header and its lines, and
 * modify later edits the lines and keeps header Amount_ equal to their summed OriAmount_. appendHR
 * and modifyHR do the same for workers and header THour_. updateStatus moves a ticket between
 * draft 0, effective 1 and void -1; the effective step recomputes every amount and splits the
 * ticket total across workers by their share of THour_. The unit price comes from getLastStepWage,
 * then from the work step's standard wage, and appendToOP groups chosen lines into a report
 * document and stamps them with its number.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.GetPartInfo;

@Component
@Scope("prototype")
public class SvrNewWorkPiece extends CustomService {

    /**
     * Turns the user codes in AppUser_ and UpdateUser_ into display names for the AppName_ and
     * UpdateName_ output fields.
     */
    @Autowired
    private UserList userList;

    /**
     * Lists ticket headers for the current corp, adding each optional filter only when its input
     * field has a value. The date range is applied when DateFrom_ is present, and DateTo_ is read
     * alongside it without its own check. A Status_ of -2 or lower becomes the condition
     * Status_>-1, so a request with -5 returns drafts (0) and effective tickets (1) but leaves out
     * voided ones (-1).
     */
    @Description("员工计件新")
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("wh.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("wh.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DateFrom_")) {
            f.byBetween("wh.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }
        if (headIn.hasValue("Shift_")) {
            f.byField("wh.Shift_", headIn.getString("Shift_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("wh.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // Status_小于等于-2时，查出所有未作废的单据
            if (status > -2) {
                f.byField("wh.Status_", status);
            } else {
                f.byParam("wh.Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // The text search spans line columns and the header remark, so it only works together
            // with the join to workpieceb added below.
            f.byLink(new String[]{"wb.Desc_", "wb.Spec_", "wb.PartCode_", "wb.OrdNo_", "wh.Remark_"}, headIn.getString("SearchText_"));
        }

        f.add("select");
        if (headIn.hasValue("SearchText_")) {
            // The inner join yields one row per matching line, so a header with three matching
            // lines would come back three times without distinct.
            f.add("distinct");
        }
        f.add("wh.* from %s wh", "workpieceh");
        if (headIn.hasValue("SearchText_")) {
            f.add("inner join %s wb on wh.CorpNo_=wb.CorpNo_ and wh.TBNo_=wb.TBNo_", "workpieceb");
        }
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        // Runs after the rows are copied into dataOut, so the added AppName_ is set on the output
        // rows and not on cdsTmp.
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName_", userList.getName(appUser));
        }
        return true;
    }

    // 员工计件，根据工号查询费用
    public boolean searchHRData() {

        // Totals coefficient hours and wages per worker over effective worker rows. The inner
        // query f1 joins worker rows to header and lines and carries every filter. The outer query
        // f2 wraps it as derived table s and sums by HCode_.
        DataRow headIn = dataIn().head();

        // 根据工号，日期等条件分组汇总
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("wph.CorpNo_", getCorpNo());
        f1.byField("wph.Final_", true); // 此处只能查出状态为已生效的数据
        if (headIn.hasValue("WorkerCode_")) {
            f1.byField("wph.HCode_", headIn.getString("WorkerCode_"));
        }
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            f1.byBetween("h.TBDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            // A ProcCode_ filter keeps a worker row when any line of its ticket has that process,
            // because the line table is only joined and never selected.
            f1.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }

        // The join to workpieceb repeats each worker row once per line of its ticket. Distinct on
        // TBNo_ and It_ folds these back to one row per worker row before summing. For a ticket
        // with three lines and a worker row with Wage_ 50, the join gives three identical rows,
        // distinct leaves one, and the total is 50 rather than 150.
        f1.add("select distinct wph.TBNo_,wph.It_,wph.HCode_,wph.CoeffHour_,wph.Wage_,hr.DeptCode_");
        f1.add("from %s wph", "workpiecehr");
        f1.add("inner join %s h on wph.CorpNo_=h.CorpNo_ and wph.TBNo_=h.TBNo_", "workpieceh");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceb");
        f1.add("inner join %s hr on wph.CorpNo_=hr.CorpNo_ and wph.HCode_=hr.Code_", "p_hr");
        // 因为可能出现同一张单据有多名相同ID的员工进行作业，所以需要子查询来分组汇总
        BuildQuery f2 = new BuildQuery(this);
        f2.add("select HCode_,sum(CoeffHour_) as CoeffHour_,sum(Wage_) as Wage_,DeptCode_ from (");
        f2.add(f1.getCommandText());
        f2.add(") s");
        // The grouping text is placed after the closing parenthesis of the derived table, so it
        // groups the outer result and not f1.
        f2.setOrderText("group by HCode_ order by HCode_");
        f2.open();
        DataSet dataSet = dataOut().appendDataSet(f2.dataSet());

        // The batch caches resolve department and worker names by code for every result row, using
        // the codes stored in DeptCode_ and HCode_.
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataSet.fetch()) {
            // 查询部门名称
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("DeptCode_"));
            dataSet.setValue("DeptName_", deptName);

            String workerName = phrBatch.getOrDefault(PhrEntity::getName_, dataSet.getString("HCode_"));
            dataSet.setValue("WorkerName_", workerName);
        }

        return true;
    }

    // 员工计件，根据工号查询明细
    public boolean searchHRDetail() throws DataValidateException {
        // Returns one row per effective worker row of the given worker, with that ticket's header
        // totals. An empty HCode_ stops the call before any query is built. The query joins no
        // lines, so each worker row appears once.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("员工不允许为空！"), "".equals(headIn.getString("HCode_")));

        BuildQuery f = new BuildQuery(this);
        f.byField("wph.CorpNo_", getCorpNo());
        f.byField("wph.HCode_", headIn.getString("HCode_"));
        f.byField("wph.Final_", true); // 此处只能查出状态为已生效的数据
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            f.byBetween("h.TBDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_"));
        }
        f.add("select h.TBNo_,h.Amount_,h.THour_,h.TBDate_,wph.WorkHour_,wph.Coefficient_,wph.CoeffHour_,wph.Wage_");
        f.add("from %s wph", "workpiecehr");
        f.add("inner join %s h on wph.CorpNo_=h.CorpNo_ and wph.TBNo_=h.TBNo_", "workpieceh");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    // 员工计件，根据日期，订单号和订序等查询分录
    public boolean searchWPDetail() {
        // Lists ticket lines with their header date, filtered by date range, order, process, text,
        // status, report flag ToOP_ and worker. ProcName_ and StepName_ are then filled from the
        // batch caches.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Status_")) {
            f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("ToOP_")) {
            f.byField("b.ToOP_", headIn.getInt("ToOP_"));
        }
        if (headIn.hasValue("WorkerCode_")) {
            // The worker filter is on the left-joined worker table, so when WorkerCode_ is given
            // only lines of tickets that bind that worker remain.
            f.byField("wph.HCode_", headIn.getString("WorkerCode_"));
        }

        // Distinct is needed because the left join repeats each line once per worker row of its
        // ticket. With two workers bound, every line would appear twice.
        f.add("select distinct h.TBDate_,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.ProcCode_,b.StepCode_,b.Num_,");
        f.add("b.SrcapNum_,b.OriUP_,b.OriAmount_,b.OrdNo_,b.OrdIt_,b.ToOP_");
        f.add("from %s b", "workpieceb");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceh");
        // 使用left join，没有绑定员工的计件数据也能查出来
        f.add("left join %s wph on h.CorpNo_=wph.CorpNo_ and h.TBNo_=wph.TBNo_", "workpiecehr");
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        while (dataOut().fetch()) {
            // 查询制程名称
            String procCode = dataOut().getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut().setValue("ProcName_", procName);
            // 查询工序名称
            dataOut().setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut().getString("StepCode_")));
        }

        return true;
    }

    // 导入Excel数据批量修改工价
    public boolean batchUpdateOriUP() throws DataValidateException {
        // Reprices imported lines identified by TBNo_ and It_, then recomputes the totals of every
        // ticket touched. The price is the latest subcontract step rate only (getLastUP false),
        // falling back to the step's standard wage. For example Num_ 100, OriUP_ 0.5,
        // FinishPartRate_ 1 and StepTimes_ 2 give OriAmount_ 100.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("数据为空，无法生成报工单！"), dataIn.eof());

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        MysqlQuery ds = new MysqlQuery(this);

        // 存放员工计件单号 <单号>
        Set<String> tbNos = new HashSet<>();
        // Rewinds the input so the fetch loop visits every imported row from the start.
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");
            // The set holds each ticket number once, so a ticket hit by many imported rows has its
            // totals recomputed only once in the second loop.
            tbNos.add(tbNo);

            // 将每个导入记录的单价直接赋值给数据库
            ds.clear();
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_=%s",
                    "workpieceb", getCorpNo(), escapeText(tbNo), it);
            ds.open();

            double oriUP = getLastStepWage(ds.getString("PartCode_"), ds.getString("StepCode_"), ds.getDouble("Rate1_"), false);
            if (oriUP == 0) {
                // 取标准工价
                WorkStepEntity entity = workBatch.get(ds.getString("StepCode_")).get();
                if (entity != null) {
                    oriUP = entity.getStepWage_();
                }
            }
            ds.edit();
            ds.setValue("OriUP_", oriUP);
            ds.setValue("OriAmount_", Utils.formatFloat("0.##",
                    ds.getDouble("Num_") * oriUP * ds.getDouble("FinishPartRate_") * ds.getInt("StepTimes_")));
            ds.post();
        }

        // 更新账款和比例
        for (String tbNo : tbNos) {
            MysqlQuery dsH = openH(tbNo);
            MysqlQuery dsB = openB(tbNo);
            MysqlQuery dsHr = openHR(tbNo);

            // 单据总金额
            double oriAmount = 0;
            dsB.first();
            while (dsB.fetch()) {
                oriAmount += dsB.getDouble("OriAmount_");
            }
            dsH.edit();
            dsH.setValue("Amount_", oriAmount);
            dsH.post();

            // 按单据总台时比例分摊总工价做为员工所得计件工资
            // 员工参考工价=计件单据总金额/单据总台时*本人台时
            double tHour = dsH.getDouble("THour_");
            dsHr.first();
            while (dsHr.fetch()) {
                dsHr.edit();
                // 工作台时为0，避免产生不是0的金额
                if (dsHr.getDouble("CoeffHour_") == 0) {
                    dsHr.setValue("Wage_", 0);
                } else {
                    dsHr.setValue("Wage_", Utils.roundTo(oriAmount / tHour * dsHr.getDouble("CoeffHour_"), -2));
                }
                dsHr.post();
            }
        }
        return true;
    }

    /**
     * Creates a draft ticket and one line per input row, then returns the new number in the output
     * head. The number is taken before the transaction opens. A failed validation throws before
     * commit, so the header and lines are not committed.
     */
    public boolean append() throws DataValidateException {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.WP);
        // 更新数据库
        try (Transaction tx = new Transaction(this)) {
            //提交表头
            MysqlQuery cdsTmpH = new MysqlQuery(this);
            // Reading at most zero rows leaves an empty result that serves only as the target for
            // the append below.
            cdsTmpH.setMaximum(0);
            cdsTmpH.add("select * from %s where CorpNo_='%s'", "workpieceh", getCorpNo());
            cdsTmpH.open();
            cdsTmpH.append();
            cdsTmpH.setValue("CorpNo_", getCorpNo());
            //164003#单独做特殊处理  单据日期取前一天
            if ("164003".equals(getCorpNo())) {
                cdsTmpH.setValue("TBDate_", new FastDate().inc(Datetime.DateType.Day, -1));
            } else {
                cdsTmpH.setValue("TBDate_", new FastDate());
            }
            cdsTmpH.setValue("TBNo_", tbNo);
            cdsTmpH.setValue("Shift_", 0);
            cdsTmpH.setValue("Amount_", 0);
            cdsTmpH.setValue("Status_", 0);
            cdsTmpH.setValue("Final_", false);
            cdsTmpH.setValue("AppUser_", getUserCode());
            cdsTmpH.setValue("AppDate_", new Datetime());
            cdsTmpH.setValue("UpdateUser_", getUserCode());
            cdsTmpH.setValue("UpdateDate_", new Datetime());
            cdsTmpH.post();
            //提交表身
            MysqlQuery cdsTmpB = new MysqlQuery(this);
            cdsTmpB.add("select * from %s where CorpNo_='%s'", "workpieceb", getCorpNo());
            cdsTmpB.setMaximum(0);
            cdsTmpB.open();
            MysqlQuery cdsTmpPart = new MysqlQuery(this);
            DataSet dataIn = this.dataIn();
            while (dataIn.fetch()) {
                //判断商品料号是否为空
                String partCode = dataIn.getString("PartCode_");
                // The part code, order number and order item are each checked per row, so one bad
                // row stops the whole call inside the transaction.
                DataValidateException.stopRun(Lang.as("商品料号不允许为空"), "".equals(partCode));
                //获取商品详细信息
                cdsTmpPart.clear();
                cdsTmpPart.add("select Desc_,Spec_,Unit_ from %s where CorpNo_='%s'", "PartInfo", getCorpNo());
                cdsTmpPart.add("and Code_='%s'", escapeText(partCode));
                // The part query fills Desc_, Spec_ and Unit_ on the new line; it is cleared first
                // because the same object serves every input row.
                cdsTmpPart.open();
                //订单号不为空
                String ordNo = dataIn.getString("OrdNo_");
                DataValidateException.stopRun(Lang.as("订单单号不允许为空"), "".equals(ordNo));
                //订单单序不为空
                String ordIt = dataIn.getString("OrdIt_");
                DataValidateException.stopRun(Lang.as("订单单序不允许为空"), "".equals(ordIt));
                cdsTmpB.append();
                //公司别
                cdsTmpB.setValue("CorpNo_", getCorpNo());
                //单据编号
                cdsTmpB.setValue("TBNo_", tbNo);
                //项次
                cdsTmpB.setValue("It_", dataIn.recNo());
                //料号
                cdsTmpB.setValue("PartCode_", partCode);
                //品名
                cdsTmpB.setValue("Desc_", cdsTmpPart.getString("Desc_"));
                //规格
                cdsTmpB.setValue("Spec_", cdsTmpPart.getString("Spec_"));
                //单位
                cdsTmpB.setValue("Unit_", cdsTmpPart.getString("Unit_"));
                //制程代号
                cdsTmpB.setValue("ProcCode_", dataIn.getString("ProcCode_"));
                //计价数量
                cdsTmpB.setValue("Num_", 1);
                //工序数量
                cdsTmpB.setValue("StepTimes_", 1);
                //成品比例
                cdsTmpB.setValue("FinishPartRate_", 1);
                //原计件工价
                cdsTmpB.setValue("OriUP_", 0);
                //原计件总价
                cdsTmpB.setValue("OriAmount_", 0);
                //状态为待录入
                cdsTmpB.setValue("Final_", false);
                //关联订单号
                cdsTmpB.setValue("OrdNo_", ordNo);
                //关联订单单序
                cdsTmpB.setValue("OrdIt_", ordIt);
                cdsTmpB.post();
            }
            tx.commit();
        }
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    /**
     * Adds workers to an existing ticket and raises header THour_ by their coefficient hours.
     * Existing CoeffHour_ values are summed first so that the new header total covers old and new
     * rows. For example, if existing rows hold 20 hours and a worker with coefficient 1.2 is
     * added, CoeffHour_ is 12 and THour_ becomes 32.
     */
    public boolean appendHR() throws DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), !headIn.hasValue("TBNo_"));

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsHr = openHR(tbNo);
        double tHour = 0;
        dsHr.first();
        while (dsHr.fetch()) {
            tHour += dsHr.getDouble("CoeffHour_");
        }
        // 填入数据
        dataIn.first();
        while (dataIn.fetch()) {
            // The search covers rows already on the ticket and rows appended earlier in this loop,
            // so a code repeated within the same input is rejected too. Rows posted before the
            // throw remain posted.
            if (dsHr.locate("HCode_", dataIn.getString("HCode_"))) {
                throw new WorkingException(String.format(Lang.as("员工 %s 已存在"), dataIn.getString("HCode_")));
            }

            dsHr.append();
            dsHr.setValue("CorpNo_", getCorpNo());
            dsHr.setValue("TBNo_", tbNo);
            // The item number is the new row's position in the query, so with two existing rows
            // the first added worker gets It_ 3.
            dsHr.setValue("It_", dsHr.recNo());
            dsHr.setValue("HCode_", dataIn.getString("HCode_"));
            // 默认工时为10
            dsHr.setValue("WorkHour_", 10);
            // The coefficient comes from the employee record and is 0 when no record matches the
            // code, which makes CoeffHour_ 0.
            dsHr.setValue("Coefficient_", getCoefficient(dataIn.getString("HCode_")));
            dsHr.setValue("CoeffHour_", Utils.formatFloat("0.##",
                    dsHr.getDouble("WorkHour_") * dsHr.getDouble("Coefficient_")));
            dsHr.setValue("Final_", false);
            dsHr.post();

            tHour += dsHr.getDouble("CoeffHour_");
        }
        // 更新表头总台时
        MysqlQuery dsH = openH(tbNo);
        dsH.edit();
        dsH.setValue("THour_", tHour);
        dsH.post();

        return true;
    }

    /**
     * Returns one ticket: the header with creator and last-editor names in the head, and its lines
     * with process and step names added. An empty TBNo_ stops the call.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("单号不允许为空"), !headIn.hasValue("TBNo_"));
        // 1.提取表头
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmpH = openH(tbNo);
        //返回
        dataOut().head().copyValues(cdsTmpH.current());
        // 2.查出最后修改人
        String updateUser = cdsTmpH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", userList.getName(updateUser));

        // 3.查出单据制单人
        String appUser = cdsTmpH.getString("AppUser_");
        dataOut().head().setValue("AppName_", userList.getName(appUser));

        // 4.提出分录
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        MysqlQuery cdsTmpB = openB(tbNo);
        while (cdsTmpB.fetch()) {
            // 查询制程名称
            String procCode = cdsTmpB.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            cdsTmpB.setValue("ProcName_", procName);
            // 查询工序名称
            if (!"".equals(cdsTmpB.getString("StepCode_"))) {
                cdsTmpB.setValue("StepName_",
                        workBatch.getOrDefault(WorkStepEntity::getStepName_, cdsTmpB.getString("StepCode_")));
            } else {
                cdsTmpB.setValue("StepName_", "");
            }
        }
        dataOut().appendDataSet(cdsTmpB);
        return true;
    }

    // 查询员工
    public boolean downloadHR() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("单号不允许为空"), !headIn.hasValue("TBNo_"));
        // 1.提取表头
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmpH = openH(tbNo);
        //返回
        dataOut().head().copyValues(cdsTmpH.current());
        // 2.查出最后修改人
        String updateUser = cdsTmpH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", userList.getName(updateUser));

        // 3.查出单据制单人
        String appUser = cdsTmpH.getString("AppUser_");
        dataOut().head().setValue("AppName_", userList.getName(appUser));

        //提出分录数据
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        MysqlQuery cdsTmpHr = openHR(tbNo);
        while (cdsTmpHr.fetch()) {
            //查询单据员工名称
            String workerName = phrBatch.getOrDefault(PhrEntity::getName_, cdsTmpHr.getString("HCode_"));
            cdsTmpHr.setValue("WorkderName_", workerName);
        }
        dataOut().appendDataSet(cdsTmpHr);

        return true;
    }

    /**
     * Saves a ticket edit in one transaction. It updates the header fields, deletes lines the
     * client no longer sends and edits or adds each sent line by It_. It then recomputes header
     * Amount_ and renumbers the lines. The header and lines as saved are copied back to the
     * output.
     */
    public boolean modify() throws DataValidateException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn().head();
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), !headIn.hasValue("TBNo_"));

            String tbNo = headIn.getString("TBNo_");

            MysqlQuery cdsTranH = openH(tbNo);
            // An eof result means no header matched the number for this corp, so nothing is
            // edited.
            DataValidateException.stopRun(Lang.as("找不到要修改的记录，请重试！"), cdsTranH.eof());
            cdsTranH.edit();
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            cdsTranH.setValue("Shift_", headIn.getString("Shift_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.post();

            MysqlQuery cdsTranB = openB(tbNo);

            // 删除客户端没有上传的数据
            cdsTranB.first();
            // Delete leaves the cursor on the following record, so next() is only called when a
            // row is kept. Otherwise the record after each deleted one would be skipped.
            while (!cdsTranB.eof()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }

            // 更新保存的数据
            GetPartInfo part = new GetPartInfo(this);
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // 根据前端项次更新明细
                int it = dataIn.getInt("It_");
                // Rows are matched by the client's It_, so a sent item number that is not stored
                // yet becomes a new line. A new line's part, order and description fields are only
                // set on creation and are left as stored for existing lines.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // 更新料号信息
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    // lookup fills description, specification and unit from the part file; the
                    // method declares PartNotFindException for a code that has no part.
                    PartinfoEntity item = part.lookup(cdsTranB.getString("PartCode_"));
                    cdsTranB.setValue("Desc_", item.getDesc_());
                    cdsTranB.setValue("Spec_", item.getSpec_());
                    cdsTranB.setValue("Unit_", item.getUnit_());
                    cdsTranB.setValue("Final_", false);
                    cdsTranB.setValue("OrdNo_", dataIn.getString("OrdNo_"));
                    cdsTranB.setValue("OrdIt_", dataIn.getString("OrdIt_"));
                }
                // 更新值
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SrcapNum_", dataIn.getDouble("SrcapNum_"));
                cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                cdsTranB.setValue("FinishPartRate_", dataIn.getDouble("FinishPartRate_"));
                cdsTranB.setValue("StepTimes_", dataIn.getInt("StepTimes_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                // The line amount is quantity × unit price × finished ratio × step count, kept to
                // at most two decimals. For example 40 × 1.25 × 1 × 2 gives 100.
                cdsTranB.setValue("OriAmount_", Utils.formatFloat("0.##",
                        dataIn.getDouble("Num_")
                                * dataIn.getDouble("OriUP_")
                                * dataIn.getDouble("FinishPartRate_")
                                * dataIn.getInt("StepTimes_")));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                //判断前端传过来是否有该字段数据
                if (dataIn.current().hasValue("ProcCode_")) {
                    cdsTranB.setValue("ProcCode_", dataIn.getString("ProcCode_"));
                }
                //判断前端传过来是否有该字段数据
                if (dataIn.current().hasValue("StepCode_")) {
                    cdsTranB.setValue("StepCode_", dataIn.getString("StepCode_"));
                }
                cdsTranB.post();
                // The total is read back from the posted row, so it sums the two-decimal values
                // that were stored.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            // 更新表头的总额
            cdsTranH.edit();
            cdsTranH.setValue("Amount_", totalAmount);
            cdsTranH.post();

            this.setBodyReindex(cdsTranB);

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * Worker counterpart of modify: it deletes workers not sent, edits or adds the rest by It_ and
     * recomputes CoeffHour_ = WorkHour_ × Coefficient_. It sets header THour_ to their sum and
     * renumbers the rows, all inside one transaction. Wage_ is not recalculated here.
     */
    public boolean modifyHR() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn().head();
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), !headIn.hasValue("TBNo_"));

            String tbNo = headIn.getString("TBNo_");

            MysqlQuery cdsTranH = openH(tbNo);
            DataValidateException.stopRun(Lang.as("找不到要修改的记录，请重试！"), cdsTranH.eof());

            MysqlQuery cdsTranHR = openHR(tbNo);

            // 删除客户端没有上传的数据
            cdsTranHR.first();
            while (!cdsTranHR.eof()) {
                if (!dataIn.locate("It_", cdsTranHR.getInt("It_"))) {
                    cdsTranHR.delete();
                } else {
                    cdsTranHR.next();
                }
            }

            // 更新保存的数据
            double tHour = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // 根据前端项次更新明细
                int it = dataIn.getInt("It_");
                // HCode_ is written only when a row is added, so an existing worker row keeps its
                // employee and only its hours and coefficient change.
                if (cdsTranHR.locate("It_", it)) {
                    cdsTranHR.edit();
                } else {
                    cdsTranHR.append();
                    cdsTranHR.setValue("It_", it);
                    cdsTranHR.setValue("CorpNo_", getCorpNo());
                    cdsTranHR.setValue("TBNo_", tbNo);
                    // 更新员工信息
                    cdsTranHR.setValue("HCode_", dataIn.getString("HCode_"));
                    cdsTranHR.setValue("Final_", false);
                }
                // 更新值
                cdsTranHR.setValue("WorkHour_", dataIn.getDouble("WorkHour_"));
                cdsTranHR.setValue("Coefficient_", dataIn.getDouble("Coefficient_"));
                cdsTranHR.setValue("CoeffHour_", Utils.formatFloat("0.##",
                        cdsTranHR.getDouble("WorkHour_") * cdsTranHR.getDouble("Coefficient_")));
                cdsTranHR.post();

                tHour += cdsTranHR.getDouble("CoeffHour_");
            }

            // 更新表头的总台时
            cdsTranH.edit();
            cdsTranH.setValue("THour_", tHour);
            cdsTranH.post();

            this.setBodyReindex(cdsTranHR);

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranHR);
            tx.commit();
        }
        return true;
    }

    public boolean getStepWage() throws DataValidateException {
        // Suggests a unit price for one part and step. getLastUP is true, so after the subcontract
        // step rates the latest effective piece-work line with the same part, step and Rate1_ is
        // also tried. The step's standard wage is the last fallback. The result goes to StepWage_
        // in the output head.
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String stepCode = headIn.getString("StepCode_");
        double rate1 = headIn.getDouble("Rate1_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        DataValidateException.stopRun(Lang.as("工序代码不允许为空！"), "".equals(stepCode));

        double stepWage = this.getLastStepWage(partCode, stepCode, rate1, true);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        if (stepWage == 0) {
            // 取标准工价
            WorkStepEntity entity = workBatch.get(stepCode).get();
            if (entity != null) {
                stepWage = entity.getStepWage_();
            }
        }
        dataOut().head().setValue("StepWage_", stepWage);
        return true;
    }

    public boolean updateOriUP() throws DataValidateException {
        // Reprices every line of one ticket from subcontract step rates or the standard wage. A
        // line whose lookup yields 0 keeps its current OriUP_ and OriAmount_. Only line fields
        // change here; header Amount_ and worker Wage_ keep their stored values until
        // updateStatus1 or batchUpdateOriUP recompute them.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("更新失败，单据编号不允许为空！"), "".equals(tbNo));

        MysqlQuery dsB = openB(tbNo);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            String stepCode = dsB.getString("StepCode_");

            // 取上一次的最后工价
            double rate1 = dsB.getDouble("Rate1_");
            double stepWage = this.getLastStepWage(partCode, stepCode, rate1, false);
            if (stepWage == 0) {
                // 取标准工价
                WorkStepEntity entity = workBatch.get(stepCode).get();
                if (entity != null) {
                    stepWage = entity.getStepWage_();
                }
            }
            if (stepWage != 0) {
                dsB.edit();
                dsB.setValue("OriUP_", stepWage);
                dsB.setValue("OriAmount_", Utils.formatFloat("0.##",
                        dsB.getDouble("Num_") * stepWage
                                * dsB.getDouble("FinishPartRate_") * dsB.getInt("StepTimes_")));
                dsB.post();
            }
        }
        return true;
    }

    /**
     * 更新单据状态
     *
     * @return boolean
     */
    public boolean updateStatus() throws DataValidateException, WorkingException {
        // 提交更新
        try (Transaction tx = new Transaction(this)) {
            //获取传入数据
            DataRow headIn = dataIn().head();
            // The requested status picks the handler: 0 reverts to draft, 1 makes the ticket
            // effective and -1 voids it. Any other value throws before anything is written. Each
            // handler either returns true or throws, and the commit only runs on a true result.
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            boolean result;
            switch (status) {
                case 0: // 以草稿状态写回
                    result = updateStatus0(tbNo);
                    break;
                case 1: // 以生效状态写回
                    result = updateStatus1(tbNo);
                    break;
                case -1: // -1 作废
                    result = updateStatus3(tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }
        return true;
    }

    // 以草稿状态写回
    private boolean updateStatus0(String tbNo) throws DataValidateException {
        // Reverting needs the cancel right on make.plan.manage. It clears Final_ on workers, lines
        // and header, sets Status_ 0 and logs a one-year history entry. It does not look at the
        // current status, and amounts and wages keep their values.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun(Lang.as("您没有员工计件撤销权限，不允许撤销！"), !ps.isCancel());
        MysqlQuery cdsTranH = openH(tbNo);
        MysqlQuery cdsTranB = openB(tbNo);
        MysqlQuery cdsTranHR = openHR(tbNo);

        // 1.更新员工
        cdsTranHR.first();
        while (cdsTranHR.fetch()) {
            cdsTranHR.edit();
            cdsTranHR.setValue("Final_", false);
            cdsTranHR.post();
        }

        // 2.更新分录
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 3.更新抬头
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 添加记录
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的员工计件 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    // 以生效状态写回
    private boolean updateStatus1(String tbNo) throws DataValidateException {
        // Making a ticket effective needs the finish right and is refused for voided tickets. It
        // recomputes each line amount and sums Amount_ and TNum_, then recomputes worker
        // CoeffHour_ and THour_, then splits Amount_ into wages. Final_ is set everywhere along
        // the way.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun(Lang.as("您没有员工计件生效权限，不允许生效！"), !ps.isFinish());

        MysqlQuery cdsTranH = openH(tbNo);
        DataValidateException.stopRun(Lang.as("已作废的单据不允许生效！"), cdsTranH.getInt("Status_") == -1);
        MysqlQuery cdsTranB = openB(tbNo);
        MysqlQuery cdsTranHR = openHR(tbNo);
        double amount = 0;
        double tNum = 0;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("OriAmount_", Utils.formatFloat("0.##",
                    cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")
                            * cdsTranB.getDouble("FinishPartRate_") * cdsTranB.getInt("StepTimes_")));
            cdsTranB.post();
            amount += cdsTranB.getDouble("OriAmount_");
            tNum += cdsTranB.getDouble("Num_");
        }

        // 员工计时：台时=工时*系数
        double tHour = 0;
        // This first worker pass must finish before any wage is computed, because each share
        // divides by the complete THour_.
        cdsTranHR.first();
        while (cdsTranHR.fetch()) {
            cdsTranHR.edit();
            cdsTranHR.setValue("Final_", true);
            cdsTranHR.setValue("CoeffHour_", Utils.formatFloat("0.##",
                    cdsTranHR.getDouble("WorkHour_") * cdsTranHR.getDouble("Coefficient_")));
            cdsTranHR.post();
            tHour += cdsTranHR.getDouble("CoeffHour_");
        }

        // 单据总台时比例分摊总工价（工资=计件单据总金额/单据总台时*本人台时）
        cdsTranHR.first();
        while (cdsTranHR.fetch()) {
            cdsTranHR.edit();
            // 工作台时为0，避免产生不是0的金额
            if (cdsTranHR.getDouble("CoeffHour_") == 0) {
                cdsTranHR.setValue("Wage_", 0);
            } else {
                cdsTranHR.setValue("Wage_", Utils.roundTo(amount / tHour * cdsTranHR.getDouble("CoeffHour_"), -2));
            }
            cdsTranHR.post();
        }

        cdsTranH.edit();
        cdsTranH.setValue("Amount_", amount);
        cdsTranH.setValue("TNum_", tNum);
        cdsTranH.setValue("THour_", tHour);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 添加记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的员工计件 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 作废
    private boolean updateStatus3(String tbNo) throws DataValidateException, WorkingException {
        // Voiding needs the recycle right and is refused for tickets that are already void or
        // effective (Final_ true). Only header Status_ and the update stamp change; lines and
        // workers are left as they are.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        DataValidateException.stopRun(Lang.as("您没有员工计件作废权限，不允许作废！"), !ps.isRecycle());

        MysqlQuery cdsTranH = openH(tbNo);
        // 查校单据是否可以作废
        if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 添加记录
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的员工计件 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    //报工开单
    public boolean appendToOP() throws DataException {
        // Builds a report document from the chosen lines of one ticket. Header fields are checked
        // first, and the transfer department is only required when WorkType_ is not "2". The input
        // It_ values are then checked against the stored lines and the matching lines are grouped
        // into one report line per order, order item and process. The document is created through
        // ManufactureServices.TAppODToTB.Append, and every chosen line gets ToOP_ 1 and the
        // returned OPNo_.
        DataRow headIn = dataIn().head();
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("数据为空，无法生成报工单！"), dataIn.eof());
        String deptCode = headIn.getString("DeptCode_");
        String takeDept = headIn.getString("TakeDept_");
        String workType = headIn.getString("WorkType_");
        String whCode = headIn.getString("WHCode_");
        String tbDate = headIn.getString("TBDate_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("计件单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("报工日期不允许为空！"), "".equals(tbDate));
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));
        DataValidateException.stopRun(Lang.as("非最终制程，转出部门不允许为空！"), !"2".equals(workType) && "".equals(takeDept));
        DataValidateException.stopRun(Lang.as("仓别不允许为空！"), "".equals(whCode));

        // 判断是否已生成报工单
        List<String> its = new ArrayList<>();
        MysqlQuery ds = this.openB(tbNo);
        dataIn.first();
        ds.first();
        while (dataIn.fetch()) {
            // Input item numbers with no stored line are skipped, so they neither enter the list
            // nor get marked later. ToOP_ 1 means already reported and 2 means marked as not to
            // report; either one stops the whole call.
            if (ds.locate("It_", dataIn.getString("It_"))) {
                its.add(dataIn.getString("It_"));
                if (ds.getInt("ToOP_") == 1) {
                    throw new WorkingException(String.format(Lang.as("订单号 %s，序 %s，制程 %s 已生成报工单，不允许重复生成！"),
                            tbNo, ds.getInt("It_"), ds.getString("ProcCode_")));
                }
                if (ds.getInt("ToOP_") == 2) {
                    throw new WorkingException(String.format(Lang.as("订单号 %s，序 %s，制程 %s 已标识为不需生成报工单，不允许生成！"),
                            tbNo, ds.getInt("It_"), ds.getString("ProcCode_")));
                }
            }
        }

        // 获取分组生成报工单的明细信息
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", getCorpNo());
        f1.byField("b.TBNo_", tbNo);
        // Restricting to the collected items means only checked, existing lines are grouped.
        // Rate1_ comes from the part's BoxNum_.
        f1.byRange("b.It_", its.toArray(new String[]{}));
        f1.add("select b.OrdNo_,b.OrdIt_,b.PartCode_,b.ProcCode_,sum(b.Num_) as Num_,sum(b.SrcapNum_) as SrcapNum_,");
        f1.add("pi.BoxNum_ as Rate1_ from %s b ", "workpieceb");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f1.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");
        MysqlQuery ds1 = f1.open();
        try (Transaction tx = new Transaction(this)) {
            // 填充OP报工单上的主体信息
            DataSet dataSet = new DataSet();
            appendOPH(dataSet, deptCode, takeDept, workType, whCode, tbDate, tbNo);
            // 填充OP报工单上的分录信息
            appendOPB(ds1, dataSet, deptCode);

            // 生成报工
            String opNo = ManufactureServices.TAppODToTB.Append.callLocal(this, dataSet)
                    .getHeadOutElseThrow()
                    .getString("TBNo_");
            dataOut().head().setValue("TBNo_", opNo);

            // 更新计件ToOP和OPNo字段状态
            ds.first();
            dataIn.first();
            while (dataIn.fetch()) {
                if (ds.locate("It_", dataIn.getString("It_"))) {
                    ds.edit();
                    ds.setValue("ToOP_", 1);
                    ds.setValue("OPNo_", opNo);
                    ds.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    // 插入OP单据的H信息
    private void appendOPH(DataSet dataSet, String deptCode, String takeDept,
                           String workType, String whCode, String tbDate, String manageNo) {
        // Fills the report header: type OP, draft status, zero totals, the given department,
        // warehouse and date. ManageNo_ is set to the piece-work ticket number to link the two
        // documents.
        DataRow headIn = dataSet.head();
        headIn.setValue("TB_", TBType.OP.name()); // 报工类型
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        headIn.setValue("PlanNum_", 0);
        headIn.setValue("WorkNum_", 0);
        headIn.setValue("PrintTimes_", 0);
        headIn.setValue("WorkTime_", 0);
        headIn.setValue("TAmount_", 0);
        headIn.setValue("WorkType_", workType);
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("TakeDept_", takeDept);
        headIn.setValue("ManageNo_", manageNo);
    }

    // 插入OP单据的B信息
    private void appendOPB(MysqlQuery ds1, DataSet dataSet, String deptCode) {
        // One report line per grouped row. Num_ is good quantity plus scrap and Num1_ is Num_
        // divided by Rate1_. For example 95 good and 5 scrap with BoxNum_ 20 give Num_ 100 and
        // Num1_ 5, and a price of 0.3 gives Amount_ 30.
        ds1.first();
        while (ds1.fetch()) {
            dataSet.append();
            dataSet.setValue("CorpNo_", getCorpNo());
            dataSet.setValue("It_", ds1.recNo());
            dataSet.setValue("OrdNo_", ds1.getString("OrdNo_"));
            dataSet.setValue("OrdIt_", ds1.getInt("OrdIt_"));
            dataSet.setValue("ProcCode_", ds1.getString("ProcCode_"));
            dataSet.setValue("PartCode_", ds1.getString("PartCode_"));
            // 若Rate1_为0，这里置为1
            if (ds1.getDouble("Rate1_") == 0) {
                dataSet.setValue("Rate1_", 1);
            } else {
                dataSet.setValue("Rate1_", ds1.getDouble("Rate1_"));
            }
            dataSet.setValue("OutNum_", ds1.getDouble("Num_"));
            dataSet.setValue("SrcapNum_", ds1.getDouble("SrcapNum_"));
            dataSet.setValue("Num_", dataSet.getDouble("OutNum_") + dataSet.getDouble("SrcapNum_"));
            dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            dataSet.setValue("Final_", false);
            // The price lookup gets the summed good quantity without scrap, and that quantity
            // decides the price band when quotation grading is on.
            dataSet.setValue("OriUP_", this.getOriUP(deptCode, ds1.getString("PartCode_"),
                    ds1.getString("ProcCode_"), ds1.getDouble("Num_")));
            dataSet.setValue("Amount_", dataSet.getDouble("Num_") * dataSet.getDouble("OriUP_"));
        }
    }

    // 获取原始单价
    private double getOriUP(String deptCode, String partCode, String procCode, double num) {
        // 1.从BOM中取制程工价
        MysqlQuery ds1 = new MysqlQuery(this);
        // Price order: the first effective BOM process price is the default. For the one special
        // corp, the latest effective daily-output price for this part, process and department
        // returns at once when present. Otherwise the latest effective subcontract quote for
        // department, process and part replaces the default. 0 is returned when none of these
        // match.
        ds1.add("select l2.MakeUP_ from %s l2 ", "BOML2");
        ds1.add("inner join %s b on l2.CorpNo_=b.CorpNo_ and l2.TBNo_=b.TBNo_", "BOMB");
        ds1.add("where l2.CorpNo_='%s' and l2.ProcCode_='%s' and l2.Final_=1", getCorpNo(), escapeText(procCode));
        ds1.add("and (l2.BomType_='' or l2.BomType_='%s') and b.PartCode_='%s' and b.Final_=1", "MBOM",
                escapeText(partCode));
        ds1.open();
        double oriUP = ds1.eof() ? 0D : ds1.getDouble("MakeUP_");

        //164003#单独处理 根据日期就近查找日产量工价
        if ("164003".equals(getCorpNo())) {
            MysqlQuery dsOP = new MysqlQuery(this);
            dsOP.setMaximum(1);//查询一条
            dsOP.add("select b.OriUP_ from %s b ", "ProDayB");
            dsOP.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "ProDayH");
            dsOP.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.ProcCode_='%s' ", getCorpNo(),
                    escapeText(partCode), escapeText(procCode));
            dsOP.add("and b.Final_=1 and h.DeptCode_='%s' ", escapeText(deptCode));
            dsOP.add("order by h.TBDate_ desc ");
            dsOP.open();
            //如果存在就替换并且返回,否则再取其他的
            if (!dsOP.eof()) {
                return dsOP.getDouble("OriUP_");
            }
        }

        // 若委外报价存在则替换，启用供应商报价分级时按数量区间取价
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.DeptCode_", deptCode);
        f.byField("h.ProcCode_", procCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);

        // With grading on and a positive quantity, only quote rows whose MinNum_ to MaxNum_ band
        // holds the quantity qualify. A quantity of 150 prints as 150.000000 and picks a 101–500
        // band over a 1–100 one.
        if (num > 0 && SupplyQuotationGrade.isOn(this)) {
            f.byParam(String.format("%f between MinNum_ and MaxNum_", num)); // 供应商报价分级
        }

        f.add("select OriUP_ from %s h", "ProcDeputeH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        f.setOrderText("order by h.TBDate_ desc");
        f.open();
        if (!f.dataSet().eof()) {
            oriUP = f.dataSet().getDouble("OriUP_");
        }
        return oriUP;
    }

    // 获取上次最后计件工价
    private double getLastStepWage(String partCode, String stepCode, double rate1, boolean getLastUP) {
        // Returns the unit price from the latest effective, enabled subcontract step line for the
        // part and step. When getLastUP is true and that gives 0, it uses the latest effective
        // piece-work line with the same step, part and Rate1_ and a nonzero price. A result of 0
        // means nothing was found, and a stored price of 0 also counts as not found. Callers then
        // fall back to the standard wage.
        double result = 0;

        // 1.根据料号取出最近的工费率
        MysqlQuery dsStep = new MysqlQuery(this);
        dsStep.add("select b.OriUP_ from %s b", "stepdeputeb");
        dsStep.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeh");
        dsStep.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.StepCode_='%s' and b.Final_=1 and b.Disable_=0",
                getCorpNo(), escapeText(partCode), escapeText(stepCode));
        dsStep.add("order by h.TBDate_ desc");
        dsStep.setMaximum(1);
        dsStep.open();
        if (!dsStep.eof()) {
            result = dsStep.getDouble("OriUP_");
        }

        if (getLastUP) {
            // 2.以上仍然为空时，才取上次计件的工价
            if (result == 0) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.setMaximum(1);
                ds.add("select b.OriUP_ from %s b", "workpieceb");
                ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "workpieceh");
                ds.add("where b.CorpNo_='%s' and b.StepCode_='%s' ", getCorpNo(), escapeText(stepCode));
                ds.add("and b.PartCode_='%s' and b.Rate1_='%s' and b.OriUP_<>0 and b.Final_=1", escapeText(partCode),
                        rate1);
                ds.add("order by h.TBDate_ desc");
                ds.open();
                if (!ds.eof()) {
                    result = ds.getDouble("OriUP_");
                }
            }
        }
        return result;
    }

    // 从新保正Item项序
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Renumbers It_ from 1 upward in the query's current row order and posts each row.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // 更新序号
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Reads every column of one ticket's header for the current corp; callers rely on it holding
     * at most one row and edit it in place. openB and openHR below do the same for lines and
     * workers.
     */
    private MysqlQuery openH(String tbNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "workpieceh", getCorpNo(), escapeText(tbNo));
        cdsTmp.open();
        return cdsTmp;
    }

    private MysqlQuery openB(String tbNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "workpieceb", getCorpNo(), escapeText(tbNo));
        cdsTmp.open();
        return cdsTmp;
    }

    private MysqlQuery openHR(String tbNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "workpiecehr", getCorpNo(), escapeText(tbNo));
        cdsTmp.open();
        return cdsTmp;
    }

    // 转义SQL字符串字面量中的特殊字符
    private static String escapeText(String value) {
        // Doubles each backslash and each single quote before a value is placed inside quotes in
        // SQL text, so a'b becomes a''b. Null passes through unchanged.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 通过员工档案查询出系数
    private double getCoefficient(String code) {
        // Loads the employee by code and returns its coefficient as a double. When no employee
        // matches, the result is 0 and the entity is not read.
        EntityOne<PhrEntity> cdsTmp = EntityOne.open(this, PhrEntity.class, code);
        PhrEntity entity = cdsTmp.get();
        return cdsTmp.isEmpty() ? 0d : entity.getCoefficient_().doubleValue();
    }
}
