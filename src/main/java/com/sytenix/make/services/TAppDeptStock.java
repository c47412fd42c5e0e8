/*
 * Imports production-floor stock counts and queries department, process and line-side stock.
 * importExcel runs one transaction that creates and confirms a stock-prep order (MK) from the
 * imported rows, creates an adjustment order (AE) from their BOM children, then a material-issue
 * order (BA) from the MK lines, and finally marks the MK lines finished and posts negative make
 * quantities to the stock books. The AE and BA headers carry the MK number in ManageNo_, so
 * createMK must run before the other steps. exportBom expands BOMs for both the AE and the BA.
 * download, searchProcStockDetail, searchProcStock and searchLineStock are read-only queries that
 * add department or process names from batch caches.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DeptStockDefCWCode;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Registered as a Spring component and exposed as a service through IService, so its public
 * methods take a session handle plus a head row or data set and return a DataSet.
 */
@Component
public class TAppDeptStock implements IService {

    /**
     * Shared by all instances; importExcel uses it to record the DataException that aborted an
     * import.
     */
    private static Logger log = LoggerFactory.getLogger(TAppDeptStock.class);

    /**
     * Lists DeptStock rows for second-level departments under oneDeptCode, joined with part info,
     * and adds each row's department name. It returns early with a message when oneDeptCode is
     * missing or when the chosen DeptCode_ is not such a sub-department.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("oneDeptCode")) {
            return new DataSet().setMessage(Lang.as("请设置生产部门"));
        }
        DataSet dataOut = new DataSet();
        BuildQuery query = new BuildQuery(handle);
        if (headIn.hasValue("YM_")) {
            query.byField("ds.YM_", headIn.getInt("YM_"));
        } else {
            // Without YM_ the current year-month string from FastDate is parsed to an int, so the
            // query always targets exactly one month.
            query.byField("ds.YM_", Integer.parseInt(new FastDate().getYearMonth()));
        }
        if (headIn.hasValue("DeptCode_")) {
            String deptCode = headIn.getString("DeptCode_");
            query.byField("ds.DeptCode_", deptCode);
            // A valid choice is exactly 12 characters long and starts with oneDeptCode, which are
            // the same two conditions applied to every row further down.
            if (deptCode.length() != 12 || !deptCode.startsWith(headIn.getString("oneDeptCode"))) {
                return new DataSet().setMessage(Lang.as("您选择的不是生产部门的二级部门，请重新选择！"));
            }
        }
        if (headIn.hasValue("PartCode_")) {
            query.byField("ds.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");//不要替换空格
            // A space switches to whole-phrase matching: each space becomes a % wildcard, so "red
            // 10mm" becomes like '%red%10mm%'. The words must then appear in that order within
            // Desc_+Spec_ or PYCode_+Spec_.
            if (Utils.pos(" ", searchText) > 0) {//空格全匹配
                // The text is escaped before it is formatted into the raw SQL fragment, because
                // byParam inserts it as written.
                String safeText = escapeSql(searchText);
                String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "pi.Desc_", "pi.Spec_", Utils.replace(safeText, " ", "%"));
                SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "pi.Spec_", Utils.replace(safeText, " ", "%"));
                query.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
            } else {//单独一个关键字半匹配
                // A single keyword is passed to byLink, which matches it against part code,
                // description and spec.
                query.byLink(new String[]{"ds.PartCode_", "pi.Desc_", "pi.Spec_"}, searchText);
            }
        }
        query.byField("ds.CorpNo_", handle.getCorpNo());
        // These three conditions limit the result to 12-character department codes under the
        // production department, even when no DeptCode_ was given.
        query.byParam(String.format("ds.DeptCode_ like '%s%%'", escapeSql(headIn.getString("oneDeptCode"))));
        query.byParam("length(ds.DeptCode_)=12");
        query.add("select ds.PartCode_,ds.DeptCode_,ds.Init_,ds.InNum_,ds.OutNum_,ds.SrcapNum_,ds.Stock_,ds.UpdateDate_,");
        query.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_ ");
        query.add("from %s ds ", "DeptStock");
        query.add("inner join %s pi on ds.CorpNo_=pi.CorpNo_ and ds.PartCode_=pi.Code_", "PartInfo");
        DataSet cdsTmp = query.open();
        // Department names come from one batch cache that is built once and reused for every row
        // in the loop, instead of one lookup per row.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }
        return dataOut.setOk();
    }

    // 转义单引号与反斜杠，防止拼接SQL时注入
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 导入盘点数据，依次生成备货单、调整单、领料单
     * 发用料仓：在系统参数中设置的默认在制库存调整盘点仓库
     *
     * @param dataIn  Excel导入后的数据源
     * @return DataSet
     */
    public DataSet importExcel(IHandle handle, DataSet dataIn) {
        // The cursor is expected to sit on the first imported row, because createMK reads
        // DeptCode_ from the current record before it loops.
        if (dataIn.eof()) {
            return new DataSet().setMessage(Lang.as("传入数据为空，请确认！"));
        }
        // The default warehouse from system options is used as the MK header warehouse, the AE
        // line warehouse and the BA issue warehouse. If it is empty, nothing is created.
        String defCWCode = Application.getBean(DeptStockDefCWCode.class).getValue(handle);
        if (Utils.isEmpty(defCWCode)) {
            return new DataSet().setMessage(Lang.as("在制库存调整默认盘点、领料仓别为空，请先到系统参数进行设置"));
        }
        // All four documents and the finish step share this transaction. If any step throws a
        // DataException, commit is skipped, the transaction is closed by try-with-resources, and
        // the error message is returned.
        try (Transaction tx = new Transaction(handle)) {
            String mkNo = createMK(handle, dataIn, defCWCode);
            createAE(handle, mkNo, dataIn, defCWCode);
            // exportBom inside createAE leaves the cursor past the last row, so it is rewound here
            // to read the first row's DeptCode_ for the BA header.
            dataIn.first();
            createBA(handle, mkNo, defCWCode, dataIn.getString("DeptCode_"));
            finishMK(handle, mkNo);
            tx.commit();
            return new DataSet().setOk();
        } catch (DataException e) {
            log.error(e.getMessage(), e);
            return new DataSet().setMessage(e.getMessage());
        }
    }

    /**
     * Closes every line of the MK order. Each line gets MKFinish_ = 2 and today's finish date, and
     * an MrpNumStockData entry with the negated make quantity is queued. All queued entries are
     * applied together by um.execute() for the current book month.
     */
    private void finishMK(IHandle handle, String mkNo) throws DataException {
        UpdateManager um = new UpdateManager(handle);
        // StockTotalBook is registered before any data is added, so the stock-total book processes
        // every MrpNumStockData entry queued in the loop.
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdB", handle.getCorpNo(), mkNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("MKFinish_", 2);
            ds.setValue("FinishDate_", new FastDate());
            ds.post();
            MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(ds.getString("PartCode_"));
            data.setCwCode(ds.getString("CWCode_"));
            // The make quantity is negated, so a line with MakeNum_ 50 reduces the planned make
            // quantity by 50.
            data.setMakeNum(ds.getDouble("MakeNum_") * -1);
        }
        um.execute();
    }

    /**
     * 生成领料单的方法（普通的领料单）
     */
    private void createBA(IHandle handle, String mkNo, String defCWCode, String deptCode) throws DataException {
        // 根据备货单号获取明细
        MysqlQuery ds = new MysqlQuery(handle);
        // Reads the MK lines that were just confirmed; exportBom takes their MakeNum_, TBNo_ and
        // It_ values from here.
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdB", handle.getCorpNo(), mkNo);
        DataSet data = ds.open();
        // 获取母子bom表
        DataSet dataSet = new DataSet();
        // With toBA set to true, each MK line is expanded using MakeNum_. Every child row is kept
        // separately and tagged with the MK number and line, so the same part can appear more than
        // once.
        exportBom(handle, data, dataSet, true);
        DataSet dataIn = new DataSet();
        // 处理BA单头部信息
        createBAH(handle, dataIn, mkNo, defCWCode, deptCode);
        // 处理BA单明细信息
        createBAB(handle, dataIn, dataSet, defCWCode);
        // 生成并提交数据
        String baNo = ManufactureServices.TAppTranBA_append.execute.callLocal(handle, dataIn).getHeadOutElseThrow().getString("TBNo_");
        ManufactureServices.TAppTranBA.update_status.callLocal(handle, DataRow.of(
                "TBNo_", baNo, "Status_", 1
        )).isOkElseThrow();
    }

    /**
     * 处理BA:单的明细信息
     *
     * @param handle:  会话
     * @param dataIn:  待处理数据
     * @param dataSet: 母子Bom表
     * @param defCWCode:系统配置默认仓库
     */
    private void createBAB(IHandle handle, DataSet dataIn, DataSet dataSet, String defCWCode) {
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_")); //料号
            dataIn.setValue("Desc_", dataSet.getString("Desc_")); //品名
            dataIn.setValue("Spec_", dataSet.getString("Spec_")); //规格
            dataIn.setValue("Unit_", dataSet.getString("Unit_")); //单位
            dataIn.setValue("CWCode_", defCWCode); //库别
            dataIn.setValue("Num_", dataSet.getDouble("Num_")); //数量
            dataIn.setValue("SpareNum_", 0); //备品量
            dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_")); //原币单价
            // A box quantity of 0 falls back to a rate of 1, which keeps the division on the next
            // line from dividing by zero. For example, Num_ 24 with BoxNum_ 12 gives Num1_ 2,
            // while BoxNum_ 0 gives Num1_ 24.
            dataIn.setValue("Rate1_", dataSet.getDouble("BoxNum_") == 0 ? 1 : dataSet.getDouble("BoxNum_")); //转换率
            dataIn.setValue("Num1_", dataSet.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            dataIn.setValue("CostUP_", dataSet.getDouble("OriUP_"));
            // Stock is read for this part in the default warehouse only, which differs from the MK
            // lines, where total stock is used.
            dataIn.setValue("CurStock_", GetStockDetail.getStockNum(handle, dataSet.getString("PartCode_"), defCWCode)); //库存量
            // The amount is rounded to two decimals, so an OriUP_ of 3.333 with Num_ 3 gives
            // 10.00.
            dataIn.setValue("OriAmount_", Utils.roundTo((dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_")), -2)); //原币金额
            dataIn.setValue("OrdNo_", dataSet.getString("OrdNo_"));//工单号
            dataIn.setValue("OrdIt_", dataSet.getInt("OrdIt_"));//工单行号
            dataIn.setValue("Final_", false);
        }
    }

    /**
     * Fills the BA header: the department from the first imported row, CNY at rate 1 and status 0,
     * with the MK number in ManageNo_ to link it to the stock-prep order.
     */
    private void createBAH(IHandle handle, DataSet dataIn, String mkNo, String defCWCode, String deptCode) {
        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("CorpNo_", handle.getCorpNo());
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("TB_", TBType.BA.name());
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("TOriAmount_", 0); //原币总金额
        headIn.setValue("Tax_", 0);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        headIn.setValue("PayType_", 1); //收款方式
        headIn.setValue("CashAmount_", 0); //汇入金额
        headIn.setValue("WHCode_", defCWCode);
        headIn.setValue("ManageNo_", mkNo);
        headIn.setValue("Remark_", Lang.as("由在制库存调整导入生成"));
    }

    /**
     * 生成调整单（创建调整依据）
     */
    private void createAE(IHandle handle, String mkNo, DataSet data, String defCWCode) throws DataException {
        //------ 生成调整单 ------ //
        DataSet dataSet = new DataSet();

        // Rewinds the imported rows, because createMK's loop left the cursor at the end. The
        // header department is taken from the first row.
        data.first();
        String deptCode = data.getString("DeptCode_");

        // With toBA set to false, each imported part is expanded by its counted Num_. Repeated
        // child parts are merged into one row with the quantities summed.
        exportBom(handle, data, dataSet, false);

        DataSet dataIn = new DataSet();
        createAEH(handle, dataIn, mkNo, defCWCode, deptCode);

        createAEB(dataIn, dataSet, defCWCode);

        String aeNo = StockServices.TAppTranAE.append.callLocal(handle, dataIn).getHeadOutElseThrow().getString("TBNo_");

        // The status call passes AdjustDeptStock = true, which the AE service receives along with
        // the order number when it confirms the adjustment.
        StockServices.TAppTranAE.updateStatus1.callLocal(handle, DataRow.of("TBNo_", aeNo, "AdjustDeptStock", true)).isOkElseThrow();
    }

    /**
     * Builds one AE line per merged BOM child. The adjustment quantity and the resulting stock
     * both equal the BOM quantity, and the current stock is set to 0.
     */
    private void createAEB(DataSet dataIn, DataSet dataSet, String defCWCode) {
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_");
            dataIn.setValue("NewStock_", dataSet.getDouble("Num_"));  //调整后数量
            dataIn.setValue("CWCode_", defCWCode);  //仓别
            dataIn.setValue("CurStock_", 0);  //库存数量
            dataIn.setValue("Num_", dataSet.getDouble("Num_"));  //调整数量
            // The copied unit price is replaced by a fixed 0.01, so a line of 200 units gets an
            // amount of 2.0 on the next line.
            dataIn.setValue("OriUP_", 0.01);  //原币单价
            dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));  //原币金额
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CostUP_", 0);  //成本单价
            dataIn.setValue("SpareNum_", 0);  //备品数量
            dataIn.setValue("Final_", false);
        }
    }

    /**
     * Fills the AE header: the counting department, the current user as salesperson, the default
     * warehouse and the MK number in ManageNo_.
     */
    private void createAEH(IHandle handle, DataSet dataIn, String mkNo, String defCWCode, String deptCode) {
        DataRow head = dataIn.head();
        head.setValue("TB_", TBType.AE.name()); //单据类型
        head.setValue("DeptCode_", deptCode);   //盘点部门
        head.setValue("SalesCode_", handle.getUserCode());  //业务员
        head.setValue("WHCode_", defCWCode); //仓库位置
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("TOriAmount_", 0);        //原币金额
        head.setValue("ExRate_", 1);          //汇率
        head.setValue("Tax_", 0);         //税额
        head.setValue("Status_", 0);       //状态
        head.setValue("PayType_", 1);       //收款方式
        head.setValue("Type_", 0);        //盘库性质
        head.setValue("Final_", false);
        head.setValue("ManageNo_", mkNo);     //备货单号
        head.setValue("Remark_", Lang.as("由在制库存调整导入生成"));
    }

    /**
     * 创建备货单并确认
     */
    private String createMK(IHandle handle, DataSet dataSet, String cwCode) throws DataException {

        // The header must be filled before the lines, because createMKB copies the header's
        // WHCode_ into every line's CWCode_.
        DataSet dataIn = new DataSet();

        // 生成备货单头部
        createMKH(handle, dataIn, cwCode, dataSet.getString("DeptCode_"));

        // 生成备货单明细
        createMKB(handle, dataIn, dataSet);

        // The MK order is appended and then confirmed. Its number is returned so that the AE, the
        // BA and finishMK can refer to it.
        String mkNo = ManufactureServices.TAppTranMK_append.execute.callLocal(handle, dataIn).getHeadOutElseThrow().getString("TBNo_");

        ManufactureServices.TAppTranMK_updateStatus1.execute.callLocal(handle, DataRow.of(
                "TBNo_", mkNo
        )).isOkElseThrow();
        return mkNo;
    }

    /**
     * 生成备货单明细信息
     *
     * @param handle:  会话
     * @param dataIn:  待处理的备货单数据
     * @param items:   初始单据明细数据
     */
    private void createMKB(IHandle handle, DataSet dataIn, DataSet items) {
        // The map is keyed by part code and holds quantity and remark joined by a backtick, for
        // example "5.0`urgent". A part listed twice keeps only its last row.
        Map<String, String> partCodes = new HashMap<>();
        items.first();
        while (items.fetch()) {
            partCodes.put(items.getString("PartCode_"),
                    items.getDouble("Num_") + "`" + items.getString("Remark_"));
        }

        BuildQuery query = new BuildQuery(handle);
        query.byField("pi.CorpNo_", handle.getCorpNo());
        query.byParam("pi.Used_<2");
        // Only the imported part codes are queried, passed as a range built from the map's keys.
        query.byRange("pi.Code_", partCodes.keySet().toArray(new String[0]));
        query.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");
        query.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        query.add("pi.ListUP_,pi.SupCode_,pi.CWCode_,");
        query.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        query.add("from %s pi", "PartInfo");
        query.setOrderText("order by convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        DataSet ds = query.open();
        String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        ds.first();
        while (ds.fetch()) {
            dataIn.append();
            dataIn.copyRecord(ds.current(), sourceFields, targetFields);
            dataIn.setValue("MakeNum_", partCodes.get(ds.getString("Code_")).split("`")[0]);
            // The remark is set only when something follows the backtick. String.split drops
            // trailing empty pieces, so "5.0`" yields one element and Remark_ stays unset.
            if (partCodes.get(ds.getString("Code_")).split("`").length > 1) {
                dataIn.setValue("Remark_", partCodes.get(ds.getString("Code_")).split("`")[1]);
            }
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1); //折扣率
            dataIn.setValue("OriAmount_", 0); //原币金额
            dataIn.setValue("InNum_", 0); //入库量
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
            // Each line's out date is three days from now, matching the header.
            dataIn.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
            // CurStock_ is the part's total stock for the company, not the stock of one warehouse.
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(handle, handle.getCorpNo(), ds.getString("Code_")));
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("GoodUP_", 0);
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
        }
    }

    /**
     * 生成备货单头部
     */
    private void createMKH(IHandle handle, DataSet dataIn, String whCode, String deptCode) throws WorkingException {
        DataRow head = dataIn.head();

        //生产或研发用的订单客户是生产客户
        TAppCusInfo objCus = Application.getBean(handle, TAppCusInfo.class);
        objCus.dataIn().head().setValue("CusName_", Lang.as("生产客户"));
        //获取默认的生产客户
        objCus.CusMKDefault();
        String cusCode = objCus.dataOut().head().getString("CusCode_");
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
        head.setValue("DeptCode_", deptCode);
        head.setValue("SalesCode_", handle.getUserCode()); //业务员
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1); //付款方式
        head.setValue("ExRate_", 1); //汇率
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);
        head.setValue("MakeToMK_", false);
        head.setValue("AutoMRP_", false);
        head.setValue("Remark_", Lang.as("由在制库存调整导入生成"));
        // CreateByDept and the disabled MakeToMK_ and AutoMRP_ flags are passed to the MK append
        // service together with the header.
        head.setValue("CreateByDept", true);
    }

    /**
     * 导出母子bom表
     *
     * @param handle       :会话
     * @param data:存储的是盘点的数据源
     * @param dataSet:返回的母子bom拆分表
     * @param toBA:如果是BA单类的则用 MakeNum_的数目,否则用 Num_的数目
     */
    private void exportBom(IHandle handle, DataSet data, DataSet dataSet, boolean toBA) throws ServiceExecuteException, WorkingException {
        StringBuilder str = new StringBuilder();
        data.first();
        while (data.fetch()) {
            String partCode = data.getString("PartCode_");
            double num = data.getDouble("Num_");
            if (toBA) {
                num = data.getDouble("MakeNum_");
            }
            DataSet detail = PdmServices.SvrExportBOM.execute.callLocal(handle, DataRow.of(
                    "product", partCode,
                    "makeNum", num,
                    "cusCode", ""
            )).elseThrow();
            if (detail.size() == 0) {
                str.append(String.format(Lang.as("料号 %s BOM表不存在，不允许执行"), partCode));
            }
            detail.first();
            while (detail.fetch()) {
                // Merging happens only for AE (toBA false). For BA every child row is appended, so
                // each one keeps its own MK number and line. For example, if two products yield 4
                // and 6 of the same child, AE gets one row of 10, while BA gets two rows.
                if (dataSet.locate("PartCode_", detail.getString("PartCode_")) && !toBA) {
                    dataSet.edit();
                    dataSet.setValue("Num_", dataSet.getDouble("Num_") + detail.getDouble("Num_"));

                } else {
                    dataSet.append();
                    dataSet.setValue("PartCode_", detail.getString("PartCode_")); //料号
                    dataSet.setValue("Desc_", detail.getString("Desc_")); //品名
                    dataSet.setValue("Spec_", detail.getString("Spec_")); //规格
                    dataSet.setValue("Unit_", detail.getString("Unit_")); //单位
                    dataSet.setValue("Num_", detail.getDouble("Num_")); //领料数量
                    dataSet.setValue("OriUP_", detail.getDouble("OriUP_")); //单价
                    dataSet.setValue("BoxNum_", detail.getDouble("BoxNum_")); //箱规
                    //标记来自工单的领料
                    if (toBA) {
                        dataSet.setValue("OrdNo_", data.getString("TBNo_")); //工单号
                        dataSet.setValue("OrdIt_", data.getString("It_")); //工单行号
                    }
                }
            }
        }
        if (!Utils.isEmpty(str.toString())) {
            throw new WorkingException(str.toString());
        }
    }

    /**
     * 查询生产库存明细功能
     */
    @DataValidates({
            @DataValidate(value = "DateFrom_", message = "起始日期不允许为空"),
            @DataValidate(value = "DateTo_", message = "截止日期不允许为空"),
            @DataValidate(value = "PartCode_", message = "商品编号不允许为空"),
            @DataValidate(value = "DeptCode_", message = "部门代码不允许为空"),
            @DataValidate(value = "ProcCode_", message = "制程代码不允许为空")
    })
    public DataSet searchProcStockDetail(IHandle handle, DataRow headIn) {
        //------ 领用明细 ------
        MysqlQuery ds = new MysqlQuery(handle);
        // On issue lines the product's MakeNum_ is exposed as InNum_, so issues count as inflow to
        // the process.
        ds.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.ProductCode_ as PartCode_,b.MakeNum_ as InNum_,b.Remark_,");
        ds.add("pi.Desc_,pi.Spec_,pi.Unit_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.ProductCode_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        where.AND().eq("h.TB_", TBType.BA.name()).or().eq("h.TB_", TBType.AM.name());
        where.eq("b.ProductCode_", headIn.getString("PartCode_")).eq("b.Final_", true);
        where.eq("b.ProcCode_", headIn.getString("ProcCode_")).build();
        DataSet dataOut = ds.openReadonly();
        //------ 转出转入 ------
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.PartCode_,b.OutNum_,b.Remark_,p.Desc_,p.Spec_,p.Unit_,");
        cdsTmp.add("h.ProcCode_,h.TransferProc_ from %s h", "transferh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transferb");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere cdsWhere = cdsTmp.addWhere();
        cdsWhere.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"))
                .eq("b.PartCode_", headIn.getString("PartCode_")).eq("b.Final_", true);
        // A transfer is selected when the process is either its source (ProcCode_) or its target
        // (TransferProc_). The loop below decides the direction.
        cdsWhere.AND().eq("h.ProcCode_", headIn.getString("ProcCode_")).or().eq("h.TransferProc_", headIn.getString("ProcCode_"));
        cdsWhere.build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            dataOut.append().copyRecord(cdsTmp.current());
            // When TransferProc_ matches the requested process, the quantity stays in OutNum_ and
            // InNum_ is 0. When ProcCode_ matches, the quantity moves to InNum_. For example, with
            // process P1, a transfer where ProcCode_ is P2 and TransferProc_ is P1 is listed as 0
            // in and the full quantity out.
            if (headIn.getString("ProcCode_").equals(dataOut.getString("TransferProc_"))) {
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_"));
                dataOut.setValue("InNum_", 0);
            } else if (headIn.getString("ProcCode_").equals(dataOut.getString("ProcCode_"))) {
                dataOut.setValue("InNum_", dataOut.getDouble("OutNum_"));
                dataOut.setValue("OutNum_", 0);
            } else {
                dataOut.setValue("OutNum_", 0);
                dataOut.setValue("InNum_", 0);
            }
        }
        //------ 生产入库 ------
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select h.TBDate_,h.TB_,b.TBNo_,b.It_,b.PartCode_,b.OutNum_,b.Remark_,p.Desc_,p.Spec_,p.Unit_");
        dsH.add("from %s h", "ProDayH");
        dsH.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        dsH.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere dsHWhere = dsH.addWhere();
        dsHWhere.eq("h.CorpNo_", handle.getCorpNo()).between("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"))
                .eq("b.PartCode_", headIn.getString("PartCode_")).eq("b.Final_", true);
        dsHWhere.eq("h.WorkType_", 2).eq("b.ProcCode_", headIn.getString("ProcCode_"));
        dsHWhere.build();
        dsH.openReadonly();
        // Production records are appended unchanged, so their OutNum_ remains as selected and no
        // InNum_ is set for them.
        dataOut.appendDataSet(dsH);
        return dataOut.setState(1);
    }

    /**
     * 查询制程在制库存（一个月份，可限部门及其线别、商品）
     */
    public DataSet searchProcStock(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ps.*,p.Desc_,p.Spec_,p.Unit_ from %s ps", "procstock");
        query.add("inner join %s p on ps.CorpNo_=p.CorpNo_ and ps.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.YM_", headIn.getInt("YM_"));
        if (headIn.hasValue("DeptCode_"))
            where.like("ps.DeptCode_", headIn.getString("DeptCode_"), SqlWhere.LinkOptionEnum.Right);
        if (headIn.hasValue("SearchText_"))
            where.like("ps.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by ps.DeptCode_,ps.ProcCode_,ps.PartCode_");
        query.openReadonly();
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // Names are set directly on the fetched query rows, and the query itself is returned as
        // the result.
        while (query.fetch()) {
            query.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_")));
            query.setValue("ProcName_", procList.getOrDefault(BomProcessEntity::getName_, query.getString("ProcCode_")));
        }
        return query.setOk();
    }

    /**
     * 查询线边仓
     */
    public DataSet searchLineStock(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l.*,p.Desc_,p.Spec_ from %s l", "linestock");
        query.add("inner join %s p on l.corp_no_=p.CorpNo_ and l.part_code_=p.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("l.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("start_date_")) {
            where.between("l.date_", headIn.getFastDate("start_date_").toDayStart(), headIn.getFastDate("end_date_").toDayEnd());
        }
        if (headIn.hasValue("dept_code_")) {
            where.eq("l.dept_code_", headIn.getString("dept_code_"));
        }
        if (headIn.hasValue("line_code_")) {
            where.eq("l.line_code_", headIn.getString("line_code_"));
        }
        if (headIn.hasValue("search_text_")) {
            where.like("part_code_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // No sort option sorts by part description and spec. Option 1 sorts by date. Any other
        // value sorts by line code. Each ordering ends with document number and line so the order
        // is repeatable.
        int sortOption = headIn.getInt("sort_option_");
        if (!headIn.hasValue("sort_option_")) {
            query.add("order by p.Desc_,p.Spec_,l.line_code_,l.tb_no_,l.tb_it_");
        } else if (sortOption == 1) {
            query.add("order by l.date_,l.line_code_,l.tb_no_,l.tb_it_");
        } else {
            query.add("order by l.line_code_,l.line_code_,l.tb_no_,l.tb_it_");
        }
        query.openReadonly();
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        while (query.fetch()) {
            String deptCode = query.getString("dept_code_");
            query.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            String lineCode = query.getString("line_code_");
            // Line names are looked up in the same department cache as departments, using the line
            // code as the key.
            query.setValue("line_name_", deptList.getOrDefault(DeptEntity::getName_, lineCode));
        }
        return query.setOk();
    }
}
