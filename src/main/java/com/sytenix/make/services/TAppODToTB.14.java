package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import com.sytenix.make.queue.QueueMakePlanAutoMRP;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    public boolean searchAnalysisDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(ordNo));

        ReportOptions app = new ReportOptions(this);
        // Cost figures are shown unless the unit price option is upHide; when hidden they are
        // zeroed per row below.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        boolean is194005 = "194005".equals(this.getCorpNo());

        MysqlQuery ds = new MysqlQuery(this);
        // Difference columns are need minus taken, e.g. need 10, taken 4, cost 2 gives DiffNum_ 6
        // and DiffAmount_ 12.
        ds.add("select mb.PartCode_,p.Desc_,p.Spec_,mb.NeedNum_,mb.TakeNum_,(mb.NeedNum_-mb.TakeNum_) as DiffNum_,");
        ds.add("(mb.NeedNum_*p.CostUP_) as CostAmount_,(mb.TakeNum_*p.CostUP_) as BAAmount_,p.CostUP_,");
        ds.add("((mb.NeedNum_-mb.TakeNum_)*p.CostUP_) as DiffAmount_,mb.OrdIt_");
        if (is194005)
            ds.add(",ob.Desc_ as PDesc,ob.Spec_ as PSpec,ob.PartCode_ as Code_");
        ds.add("from %s mb", "MakeListB");
        ds.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        if (is194005)
            ds.add("inner join %s ob on ob.CorpNo_=mb.CorpNo_ and ob.TBNo_=mb.OrdNo_", "OrdB");
        ds.add("where mb.CorpNo_='%s' and mb.OrdNo_='%s'", this.getCorpNo(), escapeString(ordNo));
        ds.open();

        // 当前库存
        var partStock = EntityQuery.findBatch(this, PartstockEntity.class);

        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current(), new String[] {});
            var stock = partStock.get(ds.getString("PartCode_"));
            // Parts with no stock record report a stock of 0.
            dataOut().setValue("Stock_", stock.isPresent() ? stock.get().getStock_() : 0d);
            if (!showInUP) {
                dataOut().setValue("CostUP_", 0);
                dataOut().setValue("CostAmount_", 0);
                dataOut().setValue("BAAmount_", 0);
                dataOut().setValue("DiffAmount_", 0);
            }
        }
        return true;
    }

    public boolean takeDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun(Lang.as("料号不允许为空！"), !headIn.hasValue("PartCode_"));

        String ordNo = headIn.getString("OrdNo_"), partCode = headIn.getString("PartCode_");
        int ordIt = headIn.getInt("OrdIt_");

        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s h", "TranC2H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");

        f.byField("h.CorpNo_", this.getCorpNo());
        // Only final BA and AM documents are listed.
        f.byParam(String.format("h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name()));
        f.byField("h.Final_", 1);
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.PartCode_", partCode);

        // The line filter applies only when the option is on and OrdIt_ is non-zero; otherwise
        // every line of the order with this part is returned.
        if (EnableMakelistbByIt.isOn(this) && ordIt != 0)
            f.byField("b.OrdIt_", ordIt);

        f.open();
        dataOut().appendDataSet(f.dataSet());
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    public boolean createMKByODIt() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ManageNo_,h.CusCode_,b.* from %s b", "OrdB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeString(tbNo));
        ds.open();

        // Fails early unless at least one line is marked ToMK_ = 1, so no transaction is opened
        // with nothing to do.
        var findToMK = ds.records().stream().filter(item -> item.getInt("ToMK_") == 1).findAny();
        if (findToMK.isEmpty())
            throw new DataQueryException(Lang.as("请先将需要排产的商品排产后再执行此操作！"));

        // 订单头
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), escapeString(tbNo));
        dsH.open();

        try (Transaction tx = new Transaction(this)) {

            // 引入月结功能
            UpdateManager um = new UpdateManager(this);
            // The book month comes from the first row's TBDate_; every row shares one order head,
            // so all rows carry the same date.
            um.setBookMonth(ds.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // 引入步进消息
            QueueMakePlanAutoMRP queue = SpringBean.get(QueueMakePlanAutoMRP.class);
            MessageGroup group = new MessageGroup(this, String.format("%s(%s)", Lang.as("MRP自动计算"), this.getCorpNo()));

            ds.first();
            while (ds.fetch()) {
                // 只处理需要排产的记录
                if (ds.getInt("ToMK_") != 1) {
                    continue;
                }
                // 转换单号
                String mkNo = ds.getString("TBNo_") + "-" + ds.getInt("It_");
                double num = -ds.getDouble("MakeNum_");
                // 生成生产单
                createMK(mkNo, ds.current());
                // 计算排产表
                group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", mkNo)));
                group.next();

                // MakeNum_ was read into num before this edit because the row's MakeNum_ is
                // cleared here; ODToMKNum_ gets the original amount back, e.g. MakeNum_ 10 gives
                // num -10 and ODToMKNum_ 10.
                ds.edit();
                ds.setValue("ToMK_", 2);
                ds.setValue("MakeNum_", 0);
                ds.setValue("MKNos_", mkNo);
                ds.setValue("ODToMKNum_", num * -1);
                ds.post();
                // 调整生产需求量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(ds.getFastDate("TBDate_"));
                data.setCwCode(ds.getString("CWCode_"));
                data.setPartCode(ds.getString("PartCode_"));
                // The negative num lowers the production demand by the amount just turned into a
                // production order, e.g. -10 for a line with MakeNum_ 10.
                data.setMakeNum(num);
            }

            // 提交变动
            um.execute();
            // 自动计算排产表
            group.start();

            // 根据 ToMK 结果更新单头
            CountRecord count = new CountRecord(ds).run(record -> record.getString("ToMK_"));
            dsH.edit();
            if (count.getCount("0") > 0)
                dsH.setValue("ToMK_", 0);
            else if (count.getCount("1") > 0)
                dsH.setValue("ToMK_", 1);
            else
                dsH.setValue("ToMK_", 2);
            dsH.post();
            tx.commit();
        }
        return true;
    }

    public boolean proProcessPrintTimes() throws DataQueryException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeString(ordNo),
                escapeString(ordIt));
        ds.open();

        // An unknown order line fails instead of silently counting nothing.
        if (ds.eof())
            throw new DataQueryException(
                    String.format(Lang.as("订单 %s 订序 %s 记录不存在，更新打印次数失败！"), ordNo, ordIt));
        ds.edit();
        ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
        ds.post();
        return true;
    }

    public boolean copyItem() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("报工单号不允许为空"), !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun(Lang.as("单序不允许为空"), !headIn.hasValue("It_"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        try (Transaction tx = new Transaction(this)) {
            // 原记录
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeString(tbNo));
            ds.add("and It_='%s'", it);
            ds.open();
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), ds.eof());
            // 后续记录
            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "ProDayB");
            items.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeString(tbNo));
            items.add("and It_>'%s'", it);
            // Rows are renumbered from the highest It_ down, so each row moves into a number
            // already vacated; ascending order would briefly give two rows the same It_. Example:
            // copying line 3 with lines 4 and 5 moves 5 to 6, then 4 to 5, and the copy becomes 4.
            items.add("order by It_ desc");
            items.open();
            while (items.fetch()) {
                items.edit();
                items.setValue("It_", items.getInt("It_") + 1);
                items.post();
            }
            // The source row is captured before append, because append moves the cursor to the new
            // row.
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem, new String[] {});
            ds.setValue("It_", it + 1);
            ds.post();
            tx.commit();
        }
        return true;
    }

    public boolean createBA() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("报工单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        MysqlQuery dsBA = new MysqlQuery(this);
        dsBA.add("select TBNo_ from %s", "TranC2H");
        // Any BA with Status_ above -1 that references this report number blocks a second one.
        dsBA.add("where CorpNo_='%s' and ManageNo_='%s' and TB_='%s' and Status_>-1", this.getCorpNo(),
                escapeString(tbNo), TBType.BA.name());
        dsBA.openReadonly();
        DataValidateException.stopRun(Lang.as("此报工单已存在有效的领料单，不允许生成！"), !dsBA.eof());

        String deptCode = cdsTranH.getString("DeptCode_");
        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        // A DeptCode_ passed in overrides the department from the report head.
        deptCode = headIn.hasValue("DeptCode_") ? headIn.getString("DeptCode_") : deptCode;
        dataRow.setValue("deptCode", deptCode);
        dataRow.setValue("class1", "");
        dataRow.setValue("toFinal", false);
        dataRow.setValue("tbDate", cdsTranH.getFastDate("TBDate_"));

        String baNo = appendBA(dataRow, cdsTranB);
        dataOut().head().setValue("BANo_", baNo);
        return true;
    }

    // 生成生产单
    private void createMK(String mkNo, DataRow record) throws DataException {
        // 判断当前生产单号是否已被使用
        MysqlQuery dsMK = new MysqlQuery(this);
        // Rows with Status_ -1 do not count, so only an existing order with a higher status blocks
        // reuse of the same number.
        dsMK.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Status_>-1", "OrdH",
                this.getCorpNo(), escapeString(mkNo));
        dsMK.open();
        if (!dsMK.eof()) {
            throw new DataQueryException(String.format(Lang.as("%s 已存在有效生产单，不允许重复生成！"), mkNo));
        }
        // 生产单数据
        DataSet dataIn = new DataSet();
        // 创建单头
        createMKH(dataIn, mkNo, record);
        // 创建单身
        createMKB(dataIn, mkNo, record);
        // 生成生产单
        TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn).isOkElseThrow();
        // 生产单需要特殊处理
        TradeServices.TAppTranOD_updateStatus1.execute.callLocal(this, DataRow.of("TBNo_", mkNo, "NoMRP", true))
                .isOkElseThrow();
    }

    // 创建生产单头
    private void createMKH(DataSet dataIn, String mkNo, DataRow record)
            throws CusNotFindException, ServiceExecuteException {
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();
        head.setValue("TBNo_", mkNo);
        head.setValue("TB_", TBType.MK.name());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("Final_", false);
        head.setValue("ManageNo_", record.getString("ManageNo_"));
        head.setValue("CusCode_", record.getString("CusCode_"));
        head.setValue("RecCode_", record.getString("CusCode_"));
        // The expected output date is set three days after today.
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产订单"))).getHeadOutElseThrow();
        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        head.setValue("SalesCode_", this.getUserCode());

        // 读取客户信息的业务员替换单头中的生产业务员
        if (SalesValueByCusInfo.isOn(this)) {
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            // A customer code with no matching customer record throws CusNotFindException; an
            // empty sales code on the customer keeps the current user.
            String code = cus.get(head.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(head.getString("CusCode_"))).getSalesCode_();
            if (!Utils.isEmpty(code))
                head.setValue("SalesCode_", code);
        }
    }

    // 创建生产单身
    private void createMKB(DataSet dataIn, String mkNo, DataRow record) {
        final String[] tranBtr = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_", "MakeNum_"};
        final String[] tranATr = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "UPControl_", "Rate1_", "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_",
                "MakeNum_"};
        dataIn.append();
        // Fields are copied by position from the first list to the second, so the order's TBNo_
        // and It_ land in CusPurNo_ and CusPurIt_ before TBNo_ is overwritten with the production
        // number.
        dataIn.copyRecord(record, tranBtr, tranATr);
        dataIn.setValue("TBNo_", mkNo);
        dataIn.setValue("SpareNum_", 0);
        dataIn.setValue("Discount_", 1);
        dataIn.setValue("OriAmount_", 0);
        dataIn.setValue("GoodUP_", 0);
        dataIn.setValue("OriUP_", 0);
        dataIn.setValue("InNum_", 0);
        // Only one row is appended, so It_ is always 1.
        dataIn.setValue("It_", dataIn.recNo());
        dataIn.setValue("Final_", false);
        dataIn.setValue("IsFree_", false);
    }

    // 获取工序单价
    private double getProcUP(String partCode, String stepCode) {
        BuildQuery f = new BuildQuery(this);
        // Takes the single newest final, enabled price, ordered by document date and then update
        // time; returns 0 when none exists.
        f.setMaximum(1);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.StepCode_", stepCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        f.byField("b.Disable_", false);
        f.add("select OriUP_ from %s h", "stepdeputeh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.open();
        return f.dataSet().eof() ? 0 : f.dataSet().getDouble("OriUP_");
    }

    // 验证制程是否录入
    protected void validateProcCode(DataSet cdsTranB) throws DataValidateException {
        cdsTranB.first();
        // Stops at the first line without a process code and reports its line number.
        while (cdsTranB.fetch()) {
            String msg = String.format(Lang.as("序 %d 制程代码不允许为空！"), cdsTranB.getInt("It_"));
            DataValidateException.stopRun(msg, cdsTranB.isNull("ProcCode_"));
        }
    }

    private String getBADate(String ordNo, int ordIt) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select min(h.TBDate_) as TBDate_ from %s b", "TranC2B");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
        query.add("where h.CorpNo_='%s' and h.TB_='%s'", this.getCorpNo(), TBType.BA.name());
        query.add("and b.OrdNo_='%s' and b.OrdIt_=%d and h.Final_=1", escapeString(ordNo), ordIt);
        query.openReadonly();
        // Gives the earliest final BA date for the order line, or an empty string when there is
        // none.
        return query.eof() ? "" : query.getString("TBDate_");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again, e.g. O'Neil becomes O\'Neil. Null passes through unchanged.
     */
    private static String escapeString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
