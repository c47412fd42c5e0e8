/*
 * Reports piece-work wage records from the WorkPiece table at three levels: totals per worker
 * (optionally per day), totals per order line, and the single records behind one order line or one
 * worker's dates. Each public method reads its filters from the request head, builds a MySQL query
 * limited to the current corporation and to finalized rows (Final_), and appends the result to the
 * output. It then walks the output rows and fills in display names from batch caches of workers,
 * departments, processes and work steps. For one corporation number, rows are also limited to
 * those entered by the current user unless the ShowAllMake option is on.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.text.ParseException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.options.user.ShowAllMake;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.person.entity.PhrEntity;

/**
 * 计件工资统计
 */
@Component
@Scope("prototype")
public class SvrCountPiece extends CustomService {

  /**
   * Returns one row per worker, or per date and worker, with summed quantity, amount and work
   * hours. The date range applies only when both DateFrom_ and DateTo_ are given. With FnlDate
   * set, it filters on UpdateDate_, widened to the start of the first day and the end of the last.
   */
  public boolean search() {
    DataRow headIn = dataIn().head();
    List<Plugin_SvrCountPiece_search> pluginsList = PluginFactory.getPlugins(this, Plugin_SvrCountPiece_search.class);

    BuildQuery f = new BuildQuery(this);
    f.byField("wp.CorpNo_", getCorpNo());
    f.byField("wp.Final_", true);
    if (headIn.hasValue("WorkerCode_"))
      f.byField("wp.HCode_", headIn.getString("WorkerCode_"));
    if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
      if (headIn.hasValue("FnlDate"))
        f.byBetween("wp.UpdateDate_", headIn.getDatetime("DateFrom_").toDayStart(),
            headIn.getDatetime("DateTo_").toDayEnd());
      else
        f.byBetween("wp.WorkDate_", headIn.getDatetime("DateFrom_"), headIn.getDatetime("DateTo_"));
    }
    if (headIn.hasValue("DeptCode_"))
      f.byField("hr.DeptCode_", headIn.getString("DeptCode_"));
    // Unless the ShowAllMake option is on, users of this one corporation see only the pieces they
    // entered themselves.
    if ("184021".equals(getCorpNo()) && !ShowAllMake.isOn(this)) {
      f.byField("wp.AppUser_", getUserCode());
    }
    if (headIn.hasValue("ProcCode_")) {
      f.byField("wp.ProcCode_", headIn.getString("ProcCode_"));
    }
    f.add("select wp.WorkDate_,wp.HCode_,sum(wp.Num_) as Num_,sum(wp.Amount_) as Amount_,hr.DeptCode_,");
    f.add("date_format(wp.UpdateDate_,'%Y-%m-%d') as FnlDate,sum(wp.WorkHour_) as WorkHour_");
    // Text a plugin adds comes straight after WorkHour_ and before the FROM clause, so it becomes
    // part of the select list.
    pluginsList.forEach(p -> p.search_attachField(f));
    f.add("from %s wp", "WorkPiece");
    f.add("inner join %s hr on wp.CorpNo_=hr.CorpNo_ and wp.HCode_=hr.Code_", "p_hr");
    // With no WorkDate_ in the head, the result is one total per worker. Otherwise rows are
    // grouped by date as well. For example, with WorkDate_ and FnlDate both set, the grouping is
    // "group by FnlDate,wp.HCode_".
    if (!headIn.hasValue("WorkDate_"))
      f.setOrderText("group by wp.HCode_ order by wp.HCode_");
    else
      if (headIn.hasValue("FnlDate"))
        f.setOrderText("group by FnlDate,wp.HCode_ order by wp.WorkDate_,wp.HCode_");
      else
        f.setOrderText("group by wp.WorkDate_,wp.HCode_ order by wp.WorkDate_,wp.HCode_");

    MysqlQuery cdsPiece = f.open();
    DataSet dataSet = dataOut().appendDataSet(cdsPiece);
    // Names are looked up through batch caches keyed by code, not through a join. The inner join
    // on p_hr only supplies DeptCode_.
    BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
    BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
    while (dataSet.fetch()) {
      String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("DeptCode_"));
      dataSet.setValue("WorkerName_", phrBatch.getOrDefault(PhrEntity::getName_, dataSet.getString("HCode_")));
      dataSet.setValue("DeptName_", deptName);
    }
    return true;
  }

  /**
   * Totals finalized pieces per order line (TBNo_ plus It_), joined to OrdB for part code,
   * description, spec and make quantity. The date filter depends only on DateFrom_ being present,
   * with DateTo_ used as the upper bound. The inner join on p_hr leaves out pieces whose worker
   * code has no row in that table.
   */
  public boolean searchByOrder() {
    DataRow headIn = dataIn().head();

    BuildQuery f = new BuildQuery(this);
    f.byField("w.CorpNo_", getCorpNo());
    if (headIn.hasValue("DateFrom_"))
      f.byBetween("w.WorkDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
    f.byField("w.Final_", true);
    // byLink matches SearchText_ against the description, spec, part code and order number columns
    // together.
    if (headIn.hasValue("SearchText_"))
      f.byLink(new String[] { "b.Desc_", "b.Spec_", "w.PartCode_", "w.TBNo_" },
          headIn.getString("SearchText_"));
    if ("184021".equals(getCorpNo()) && !ShowAllMake.isOn(this)) {
      f.byField("w.AppUser_", getUserCode());
    }
    f.add("select w.TBNo_,w.It_,w.ProcCode_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,");
    f.add("sum(w.Num_) as Num_,sum(w.Amount_) as Amount_,sum(w.WorkHour_) as WorkHour_");
    f.add("from %s w", "WorkPiece");
    f.add("inner join %s b on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_", "OrdB");
    f.add("inner join %s hr on w.CorpNo_=hr.CorpNo_ and w.HCode_=hr.Code_", "p_hr");
    f.setOrderText("group by w.TBNo_,w.It_");
    f.open();

    DataSet dataOut = dataOut().appendDataSet(f.dataSet());
    BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
    dataOut.first();
    while (dataOut.fetch()) {
      // 工序
      String procCode = dataOut.getString("ProcCode_");
      String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
      dataOut.setValue("ProcName_", procName);
    }

    return true;
  }

  /**
   * Lists the raw finalized records of one order line within a date range. The SQL is written by
   * hand, so values are put into the text with String.format patterns. The order number is passed
   * through escapeSqlText, and It_ is written with %d so that only an integer can appear.
   */
  public boolean searchByOrderDetail() throws DataValidateException {
    DataRow headIn = dataIn().head();

    String tbNo = headIn.getString("TBNo_");
    // An empty TBNo_ stops the call with a validation message before any query runs.
    DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

    MysqlQuery ds = new MysqlQuery(this);
    ds.add("select * from %s", "WorkPiece");
    ds.add("where CorpNo_='%s' and WorkDate_ between '%s' and '%s'",
        getCorpNo(), headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
    ds.add("and TBNo_='%s' and It_=%d and Final_=1", escapeSqlText(tbNo), headIn.getInt("It_"));
    if ("184021".equals(getCorpNo()) && !ShowAllMake.isOn(this)) {
      ds.add("and AppUser_='%s'", getUserCode());
    }
    ds.open();

    DataSet dataOut = dataOut().appendDataSet(ds);
    BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
    BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
    BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

    dataOut.first();
    while (dataOut.fetch()) {
      // 工序
      String procCode = dataOut.getString("ProcCode_");
      String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
      dataOut.setValue("ProcName_", procName);

      // 用户名稱
      dataOut.setValue("WorkderName_",
          phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));

      // 分項
      dataOut.setValue("StepName_",
          workBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("StepCode_")));

    }
    return true;
  }

  /**
   * Lists one worker's individual finalized pieces, together with order-line details when they
   * exist. WorkDate_ and WorkerCode_ are both required. The date range applies only when
   * WorkDateTo_ is also given.
   */
  public boolean detail() throws DataValidateException, ParseException {
    DataRow headIn = dataIn().head();
    String workDate = headIn.getString("WorkDate_");
    DataValidateException.stopRun(Lang.as("日期不能为空"), "".equals(workDate));
    String workerCode = headIn.getString("WorkerCode_");
    DataValidateException.stopRun(Lang.as("用户不能为空"), "".equals(workerCode));

    BuildQuery f = new BuildQuery(this);
    f.byField("w.CorpNo_", getCorpNo());
    f.byField("w.Final_", true);
    f.byField("w.HCode_", workerCode);
    if (headIn.hasValue("WorkDate_") && headIn.hasValue("WorkDateTo_")) {
      // With FnlDate set, the range runs on the update date, from the moment WorkDate_ parses to
      // the end of the WorkDateTo_ day. Otherwise it compares WorkDate_ with the two strings
      // exactly as they were received.
      if (headIn.hasValue("FnlDate"))
        f.byBetween("w.UpDateDate_", new Datetime(workDate), headIn.getDatetime("WorkDateTo_").toDayEnd());
      else
        f.byBetween("w.WorkDate_", workDate, headIn.getString("WorkDateTo_"));
    }
    if ("184021".equals(getCorpNo()) && !ShowAllMake.isOn(this)) {
      f.byField("w.AppUser_", getUserCode());
    }
    f.add("select w.ProcCode_,w.StepCode_,w.WorkDate_,w.TBNo_,w.It_,date_format(w.UpdateDate_,'%Y-%m-%d') as FnlDate,");
    f.add("w.Num_,w.WorkHour_,w.StepWage_,w.Amount_,w.Remark_,w.StepTimes_,b.PartCode_,b.Desc_,b.Spec_,b.Remark_ as RemarkB");
    f.add("from %s w", "WorkPiece");
    // A left join keeps pieces that have no matching OrdB line. Their part code, description, spec
    // and RemarkB stay empty.
    f.add("left join %s b on b.CorpNo_='%s' and w.CorpNo_=b.CorpNo_ and w.TBNo_=b.TBNo_ and w.It_=b.It_",
        "OrdB", getCorpNo());
    f.add("and w.CorpNo_='%s'", getCorpNo());

    MysqlQuery cdsPiece = f.open();
    DataSet dataSet = dataOut().appendDataSet(cdsPiece);
    BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
    BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
    BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);

    dataSet.first();
    while (dataSet.fetch()) {
      // 工序
      String procCode = dataSet.getString("ProcCode_");
      String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
      dataSet.setValue("ProcName_", procName);

      // 分項
      dataSet.setValue("StepName_",
          workBatch.getOrDefault(WorkStepEntity::getStepName_, dataSet.getString("StepCode_")));

      // 用戶
      String workerName = phrBatch.getOrDefault(PhrEntity::getName_, workerCode);
      dataSet.setValue("WorkerName_", workerName);
    }
    return true;
  }

  /**
   * Makes text usable inside single quotes in SQL: null becomes empty, each backslash is doubled,
   * then each single quote is doubled. For example, a'b\c becomes a''b\\c.
   */
  private static String escapeSqlText(String value) {
    if (value == null)
      return "";
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Extension point for search. Each registered implementation receives the query builder while
   * the select list is still open.
   */
  public interface Plugin_SvrCountPiece_search extends Plugin {
    void search_attachField(BuildQuery f);
  }

}
