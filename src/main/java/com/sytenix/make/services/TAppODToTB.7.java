package com.sytenix.make.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.stock.services.MakeInfo;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.person.entity.PhrEntity;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    public interface Plugin_TAppODToTB_searchProPassRate extends Plugin {
        void searchProPassRate_attachCondition(BuildQuery condition);
    }

    public DataSet searchProPassRate(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");

        // Both dates are required, and the range may be at most 365 days. For example, Jan 1 to
        // Dec 31 of a leap year is exactly 365 days and passes.
        DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"),
                dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        List<Plugin_TAppODToTB_searchProPassRate> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppODToTB_searchProPassRate.class);

        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("ph.TBDate_", dateFrom, dateTo);
        }

        if (headIn.hasValue("TBNo_")) {
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            query.byField("ph.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("StaffCode_")) {
            query.byField("pb.StaffCodes_", "*" + headIn.getString("StaffCode_") + "*");
        }

        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                query.byRange("b.PartCode_", items.toArray(new String[]{}));
            } else {

                String searchText = headIn.getString("SearchText_");
                // With a space, each word must appear in order. For example, "red 10mm" becomes
                // like '%red%10mm%' against description+spec or pinyin code+spec.
                if (Utils.pos(" ", searchText) > 0) {
                    // 转义引号与反斜杠，避免拼接进SQL
                    String safeText = searchText.replace("\\", "\\\\").replace("'", "''");
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_",
                            Utils.replace(safeText, " ", "%"));

                    SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_",
                            Utils.replace(safeText, " ", "%"));

                    query.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));

                } else // 否则按一般情况执行
                    query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"},
                            searchText);
            }
        }
        if (headIn.hasValue("Desc_")) {
            query.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_")) {
            query.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("ManageNo")) {
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
        }

        if (headIn.hasValue("Status_")) {
            // A value of -2 or lower means no single status is chosen, and only statuses above -1
            // are kept.
            if (headIn.getInt("Status_") > -2) {
                query.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                query.byParam("h.Status_>-1");
            }
        }

        // Without MaxRecord_, at most 100 rows are returned.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }

        // 完工状态
        if (headIn.hasValue("MKFinish_")) {
            // A value of 3 means both 0 and 1. Any other value is matched exactly.
            if (headIn.getInt("MKFinish_") == 3) {
                query.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                query.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        if (headIn.hasValue("Class1_")) {
            query.byField("pi.Class1_", headIn.getString("Class1_"));
        }

        if (headIn.hasValue("Class2_")) {
            query.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            query.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        query.byField("b.Final_", true);
        query.byField("h.Final_", true);
        query.byField("ph.Final_", true);
        query.byField("pb.Final_", true);
        query.byNull("pb.WPNo_", true);

        // Plugins run after the built-in conditions and before the SQL text is added, so they can
        // only add conditions.
        pluginsList.forEach(item -> item.searchProPassRate_attachCondition(query));// 执行插件内容

        // 开始编辑sql语句
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_ as Num_,");
        query.add("b.MKFinish_,h.TBDate_,h.ManageNo_,h.CusCode_,pb.WPNo_,pb.ProcCode_,");
        query.add("pb.StaffCodes_,pb.TBNo_ as PBNo,pb.OutNum_,ph.DeptCode_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        query.add("inner join %s pb on b.CorpNo_=pb.CorpNo_ and b.TBNo_=pb.OrdNo_ and b.It_=pb.OrdIt_",
                "ProDayB");

        query.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and pb.TBNo_=ph.TBNo_", "ProDayH");

        // The inner join drops order lines whose part has no PartInfo row.
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        query.setOrderText("order by h.OutDate_,h.TBNo_,b.It_,pb.TBNo_");
        MysqlQuery cdsTmp = query.openReadonly();

        // 准备部门信息
        var deptList = EntityQuery.findBatch(this, DeptEntity.class);

        // 准备客户信息
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 准备工艺信息
        var bomProList = EntityQuery.findBatch(this, BomProcessEntity.class);

        // 准备人事信息
        var hrList = EntityQuery.findBatch(this, PhrEntity.class);

        // 准备工作计划信息
        Set<String> wpnolist = new HashSet<>();

        // 准备派工单信息
        Set<String> pblist = new HashSet<>();
        // Work plan and dispatch numbers are collected once and deduplicated, so the two lookups
        // below run as single range queries instead of one query per row.
        for (DataRow row : cdsTmp) {
            wpnolist.add(row.getString("WPNo_"));
            pblist.add(row.getString("PBNo"));
        }

        // 准备工作计划信息
        BuildQuery workPlanQuery = new BuildQuery(this);
        workPlanQuery.byField("CorpNo_", this.getCorpNo());
        workPlanQuery.byRange("TBNo_", wpnolist.toArray(new String[wpnolist.size()]));
        workPlanQuery.add("select TBNo_,Num_ from %s", "WorkPlan");
        MysqlQuery workplan = workPlanQuery.openReadonly();

        // 准备派工单不良明细信息
        BuildQuery detailQuery = new BuildQuery(this);
        detailQuery.byField("CorpNo_", this.getCorpNo());
        detailQuery.byRange("TBNo_", pblist.toArray(new String[pblist.size()]));
        // This gives one row per dispatch number and reject code, with the quantities summed.
        detailQuery.add("select TBNo_,Reject_,sum(Num_) as num");
        detailQuery.add("from %s", "t_proday_detail");
        detailQuery.setGroup("group by TBNo_,Reject_");
        SqlQuery detailTtmp = detailQuery.openReadonly();

        // 处理派工单信息
        Map<String, List<DataRow>> detailMap = detailTtmp.records().stream()
                .collect(Collectors.groupingBy(record -> record.getString("TBNo_")));

        DataRow headOut = cdsTmp.head();
        Set<String> set = new LinkedHashSet<>();
        // The cursor is reset because the loop above has already walked the dataset.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 工艺名称
            if (!Utils.isEmpty(cdsTmp.getString("ProcCode_"))) {
                // Name_ is set only here and is read again further down when the procedure set is
                // built.
                String bomProName = bomProList.getOrDefault(BomProcessEntity::getName_, cdsTmp.getString("ProcCode_"));
                cdsTmp.setValue("Name_", bomProName);
            }

            // 处理工作计划信息
            if (workplan.locate("TBNo_", cdsTmp.getString("WPNo_"))) {
                cdsTmp.setValue("PlanNum_", workplan.getString("Num_"));
            }

            // 部门名称
            if (!Utils.isEmpty(cdsTmp.getString("DeptCode_"))) {
                String deptName = deptList.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                cdsTmp.setValue("DeptName_", deptName);
            }

            // 拼接人员信息
            String staffCode = cdsTmp.getString("StaffCodes_");
            if (!Utils.isEmpty(staffCode)) {
                String[] staffCodes = staffCode.split(",");
                StringBuffer staffCodeName = new StringBuffer();
                // All codes except the last get a trailing comma. The last one is added
                // separately, so "c1,c2" becomes "name1,name2". Codes with no name are skipped.
                for (int i = 0; i < staffCodes.length - 1; i++) {
                    String name = hrList.getOrDefault(PhrEntity::getName_, staffCodes[i]);
                    if (!Utils.isEmpty(name)) {
                        staffCodeName.append(name).append(",");
                    }

                }
                // 最后一个code单独做
                String lname = hrList.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length - 1]);
                if (!Utils.isEmpty(lname)) {
                    staffCodeName.append(lname);
                }
                cdsTmp.setValue("StaffCodesName_", staffCodeName.toString());
            }

            // 客户名称
            if (!Utils.isEmpty(cdsTmp.getString("CusCode_"))) {
                String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
                cdsTmp.setValue("CusName_", cusName);
            }
            // This turns procedures into columns. The output quantity is stored under a column
            // named after the procedure code.
            String field = cdsTmp.getString("ProcCode_");
            double val = cdsTmp.getDouble("OutNum_");
            cdsTmp.setValue(field, val);
            if (!Utils.isEmpty(field)) {
                // This records each procedure as code`name, in first-seen order, so the caller can
                // build the dynamic columns.
                set.add(field + "`" + cdsTmp.getString("Name_"));
            }

            // 防止不良明细为空
            if (detailMap.containsKey(cdsTmp.getString("PBNo"))) {
                List<DataRow> list = detailMap.get(cdsTmp.getString("PBNo"));

                double total = 0;
                for (DataRow row : list) {
                    double num = row.getDouble("num");
                    total += num;

                    // Each reject code becomes its own column, Reject_<code>, holding that code's
                    // total.
                    cdsTmp.setValue("Reject_" + row.getString("Reject_"), num);
                }
                // A total of zero would divide by zero, so in that case no pass rate is set.
                if (total != 0) {
                    // The pass rate is Reject_1's share of all detail quantity, as a percent with
                    // 2 decimals. For example, 45 of 50 gives 90.0.
                    double result = Utils.roundTo(cdsTmp.getDouble("Reject_1") / total * 100, -2);
                    cdsTmp.setValue("Passrate", result);
                }
            }
        }
        // The procedure list goes back in the head under the key "set".
        headOut.setValue("set", set);
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * 结合用户指定的程序，生成对应的生产派工
     */
    public boolean Append() throws DataValidateException, DataQueryException {
        // 开始事务控制
        try (Transaction tx = new Transaction(this)) {
            // 接收校验资料
            DataRow headIn = this.dataIn().head();
            // The limit of 30 characters is what the message calls 6 levels. The empty check comes
            // later, so an empty code passes this test.
            DataValidateException.stopRun(Lang.as("部门代码层次太深，最多只允许6层"), headIn.getString("DeptCode_").length() > 30);
            boolean getPrice = headIn.hasValue("GetPrice");
            String deptCode = headIn.getString("DeptCode_");
            // 产生一个新的生产派工单号
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.OP);

            // 禁止重复添加
            BuildQuery headQuery = new BuildQuery(this);
            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", tbNo);
            headQuery.setMaximum(1);
            headQuery.add("select * from %s", "ProDayH");
            // This query does two jobs. It checks the number, and since it comes back empty it is
            // reused below as the dataset the new header row is appended to.
            headQuery.open();
            if (!headQuery.dataSet().eof()) {
                throw new DataQueryException(String.format(Lang.as("单据编号 %s 已存在，不允许重复添加！"), tbNo));
            }
            // 确认该仓别是否停用
            boolean disable = getWHCodeDisable(headIn.getString("WHCode_"));
            if (disable) {
                throw new DataValidateException(String.format(Lang.as("当前仓别 %s 已被停用，请您更换仓别后再继续作业！"), headIn.getString("WHCode_")));
            }
            if ("".equals(headIn.getString("DeptCode_"))) {
                throw new DataValidateException(Lang.as("报工部门不允许为空！"));
            }

            // 构建表头内容
            headQuery.dataSet().append();
            // Only fields that ProDayH also has are copied from the input head. The fields set
            // next then override whatever the input sent.
            headQuery.dataSet().copyRecord(this.dataIn().head(), headQuery.dataSet().fields());

            // 自动完工入库参数
            boolean autoInStock = headIn.getInt("WorkType_") == 2;
            headQuery.dataSet().setValue("AutoInStock_", autoInStock);
            headQuery.dataSet().setValue("TBNo_", tbNo);
            headQuery.dataSet().setValue("AppUser_", this.getUserCode());
            headQuery.dataSet().setValue("AppDate_", new Datetime());
            headQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
            headQuery.dataSet().setValue("UpdateDate_", new Datetime());
            headQuery.dataSet().post();

            // 准备表身数据
            BuildQuery bodyQuery = new BuildQuery(this);
            // A maximum of 0 opens an empty dataset. It is used only for its ProDayB structure and
            // as the target for new lines.
            bodyQuery.setMaximum(0);
            bodyQuery.byField("CorpNo_", this.getCorpNo());
            bodyQuery.add("select * from %s", "ProDayB");
            bodyQuery.open();

            // 指定帐套按品名规格排序
            if ("164003".equals(this.getCorpNo())) {
                dataIn().setSort("Desc_", "Spec_");
            }

            // 生成表身资料内容
            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            MakeInfo mi = new MakeInfo(this);
            // The header was already posted, but the limit is checked before any line is written.
            // Everything is committed only at the end of the try block.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);

            // Only input columns that ProDayB also has are copied, so extra input fields are
            // ignored.
            FieldDefs fields = new FieldDefs();
            this.dataIn().fields().forEach(item -> {
                if (bodyQuery.dataSet().exists(item.code())) {
                    fields.add(item);
                }
            });
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                bodyQuery.dataSet().append();
                bodyQuery.dataSet().copyRecord(this.dataIn().current(), fields);

                // An empty unit price is stored as 0 rather than left blank.
                if ("".equals(bodyQuery.dataSet().getString("OriUP_")))
                    bodyQuery.dataSet().setValue("OriUP_", 0);
                bodyQuery.dataSet().setValue("TBNo_", tbNo);
                // 当前的工序是否启用派工单价
                if (getPrice) {
                    // The price depends on the department, procedure, part and the make quantity
                    // of the source order line.
                    double oriUP = withNum.getProcDeputeUP1(this, deptCode, this.dataIn().getString("ProcCode_"),
                            this.dataIn().getString("PartCode_"),
                            mi.getMakeNum(this.dataIn().getString("OrdNo_"), this.dataIn().getInt("OrdIt_")), 0.0);
                    if (oriUP == 0) {
                        // 取不到单价时，改按部门代码前8位再取一次
                        oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), this.dataIn().getString("ProcCode_"),
                                this.dataIn().getString("PartCode_"),
                                mi.getMakeNum(this.dataIn().getString("OrdNo_"), this.dataIn().getInt("OrdIt_")), 0.0);
                    }
                    bodyQuery.dataSet().setValue("OriUP_", oriUP);
                }
                // Every new line starts as not received.
                bodyQuery.dataSet().setValue("IsReceive_", false);
                bodyQuery.dataSet().post();
            }

            // The output carries the saved header and all inserted lines.
            dataOut().head().copyValues(headQuery.dataSet().current());
            this.dataOut().appendDataSet(bodyQuery.dataSet());
            // 提交保存
            tx.commit();
        }
        // These flushes run only after the try block has ended normally. When an exception is
        // thrown, none of them run.
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);
        return true;
    }

}
