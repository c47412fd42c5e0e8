/*
 * Searches dispatch work plans joined to their order lines and order headers, then enriches and
 * merges the rows for display or printing. SearchWPProcess builds the filtered query and splits
 * the dispatch numbers into chunks for parallel ProProcessTaskWP tasks. It merges their transfer,
 * rework and daily-report results, drops rows whose part or customer is not allowed, and folds
 * rows sharing order, line and lot into one. getCusMap and checkPart supply the customer and part
 * maps used both as SQL filters and as row filters. getDetailPlan lists the plan rows of one
 * dispatch number, and updateRemark writes remarks back to WorkPlan.
 */
package com.sytenix.make.services;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.pdm.utils.PdmTools;

@Component
public class SvrWPProcess implements IService {

    /**
     * Returns an empty OK DataSet when the class filters match no part or the query finds nothing;
     * otherwise it returns one row per order, line and lot, with process quantities as extra
     * columns.
     */
    public DataSet SearchWPProcess(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        // The span is counted in days, so a 365-day span passes and a 366-day span is rejected.
        stopRun(Lang.as("时间查询范围不允许超过1年"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        BuildQuery query = new BuildQuery(handle);
        query.byField("wp.CorpNo_", handle.getCorpNo());
        // This is always true here, because the stopRun above already rejected an empty
        // TBDate_From.
        if (headIn.hasValue("TBDate_From"))
            query.byBetween("wp.TBDate_", dateFrom, dateTo);
        // A management number limits the search to orders of type MK.
        if (headIn.hasValue("ManageNo_")) {
            query.byField("h.TB_", TBType.MK.name());
        }
        query.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBNo_")) {
            query.byField("wp.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("OutDate_From"))
            query.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        // The customer map is loaded even when CusCode_ is given, because the fetch loop later
        // keeps only rows whose customer is a key of this map.
        var cusMap = getCusMap(handle);
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        } else {
            // Without an explicit customer, and only when user accreditation is on, the SQL is
            // narrowed to the permitted customer codes; an empty map adds no range, but every row
            // is then deleted in the fetch loop.
            if (!cusMap.isEmpty() && PdmTools.enableUserAccredit(handle)) {
                query.byRange("h.CusCode_", cusMap.keySet().toArray(new String[0]));
            }
        }
        if (headIn.hasValue("DeptCode_"))
            query.byField("wp.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            // A text that parses into a list is treated as exact part codes; any other text
            // becomes a free-text search.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                query.byRange("b.PartCode_", items.toArray(new String[]{}));
            } else {
                String searchText = headIn.getString("SearchText_");
                // Spaces become wildcards, so "red bolt" matches any concatenated Desc_ and Spec_
                // containing "red", then anything, then "bolt".
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%')", "b.Desc_", "b.Spec_",
                            Utils.replace(escapeSqlText(searchText), " ", "%"));
                    query.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, searchText);
                }
            }
        }

        if (headIn.hasValue("Desc_"))
            query.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSqlText(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            query.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSqlText(headIn.getString("Spec_"))));
        if (headIn.hasValue("ManageNo"))
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
        // Any value above -2 matches exactly; -2 or lower means every status above -1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                query.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                query.byParam("h.Status_>-1");
            }
        }

        // Without MaxRecord_ the query returns at most 100 rows.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }

        if (headIn.hasValue("MKFinish_")) {
            // The value 3 selects both 0 and 1 of MKFinish_.
            if (headIn.getInt("MKFinish_") == 3) {
                query.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                query.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }
        var partMap = new HashMap<String, DataRow>(); // 后期要使用这个分类信息，因此保存到Map以待后用
        // With a class filter, only parts found in PartInfo may appear; if none match, no order
        // query runs at all.
        if (headIn.hasValue("Class1_") || headIn.hasValue("Class2_") || headIn.hasValue("Class3_")) {
            checkPart(handle, headIn, partMap, DitengCommon.stringAsList(headIn.getString("SearchText_")));
            if (partMap.isEmpty()) {
                return new DataSet().setOk();
            }
            query.byRange("b.PartCode_", partMap.keySet().toArray(new String[]{}));
        }

        if (headIn.hasValue("FinishDate_From"))
            query.byBetween("h.TBDate_", headIn.getFastDate("FinishDate_From"), headIn.getFastDate("FinishDate_To"));

        if (headIn.hasValue("AppUser_")) {
            query.byField("wp.AppUser_", headIn.getString("AppUser_"));
        }

        if (headIn.hasValue("OrdNo_"))
            query.byField("h.TBNo_", headIn.getString("OrdNo_"));

        // Only final order lines and final headers with a nonzero MakeNum_ are listed.
        query.byField("b.Final_", true);
        query.byField("h.Final_", true);
        query.byParam("b.MakeNum_<>0");
        query.add("select wp.TBNo_,b.TBNo_ as OrdNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,");
        query.add("b.MakeNum_ as Num_,h.TBDate_,wp.DeptCode_,h.ManageNo_,b.OutNum_,b.CusPurIt_,h.OutDate_,b.PrintTimes_,");
        query.add("h.CusCode_,h.Remark_ as RemarkH_,wp.Remark_,b.MKFinish_,h.MakeDate_,b.FinishDate_,wp.LotNo_,");
        // Grouping by order, line and dispatch number collapses repeated WorkPlan rows into one,
        // and the smallest wp.Num_ becomes PlanNum_.
        query.add("min(wp.Num_) as PlanNum_,b.CusPurNo_,b.PlanNum_ as FHNum_,");
        query.add("wp.ProcCode_");
        query.add("from %s wp", "WorkPlan");
        query.add("inner join %s b on b.CorpNo_=wp.CorpNo_ and b.TBNo_=wp.OrdNo_ and b.It_=wp.OrdIt_", "OrdB");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        query.setOrderText("order by h.OutDate_,h.TBNo_,b.It_,wp.TBNo_");
        query.setGroup("group by OrdNo_,It_,wp.TBNo_");
        MysqlQuery cdsTmp = query.openReadonly();
        if (cdsTmp.eof()) {
            return cdsTmp.setOk();
        }

        DataSet baData = new DataSet();
        Map<String, ProProcessTaskWP.WKData> wkData = new HashMap<>();
        DataSet proDay = new DataSet();
        // The pool has at least one thread, because an empty result returned earlier. The chunk
        // size is the row count divided by that thread count. For example, 12 rows give 5 threads
        // and chunks of 2, so 6 tasks are queued on 5 threads; 3 rows give 3 threads and chunks of
        // 1.
        int threadCount = Math.min(5, cdsTmp.size());
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            //拆分数据
            List<List<String>> groupData = new ArrayList<>();
            int partitionSize = Math.max(1, cdsTmp.size() / threadCount);
            for (int i = 0; i < cdsTmp.size(); i += partitionSize) {
                int endIndex = Math.min(i + partitionSize, cdsTmp.size());
                List<String> list = cdsTmp.records().subList(i, endIndex).stream().map(row -> row.getString("TBNo_")).toList();
                groupData.add(list);
            }
            List<Future<ProProcessTaskWP.ProProcessDataWP>> futures = new ArrayList<>();
            for (List<String> item : groupData) {
                futures.add(executor.submit(new ProProcessTaskWP(handle, item)));
            }
            // 合并结果
            for (Future<ProProcessTaskWP.ProProcessDataWP> future : futures) {
                // get blocks in submission order. Any task failure or interruption reaches the
                // catch and surfaces only as the generic query-error message.
                var result = future.get();
                baData.appendDataSet(result.baList());
                result.wkData().forEach((key, value) -> {
                    // When two chunks return the same key, the later value is kept, but its scrap,
                    // rework and AD numbers are replaced by the earlier ones.
                    wkData.merge(key, value, (oldValue, newValue) ->{
                        newValue.setSrcapNum(oldValue.getSrcapNum());
                        newValue.setReworkNum(oldValue.getReworkNum());
                        newValue.setAdNum(oldValue.getAdNum());
                        return newValue;
                    });
                });

                result.proDay().forEach(proRow -> {
                    proDay.append().copyRecord(proRow);
                });
            }
        } catch (Exception e) {
            throw new DataValidateException(Lang.as("查询有误，请重新查询！"));
        } finally {
            // Shutting down in finally ends the pool threads on success and on failure alike.
            executor.shutdown();
        }

        // 部门信息
        var deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        List<String> partCodes = cdsTmp.records().stream().map(row -> row.getString("PartCode_")).toList();
        // Without a class filter, partMap is still empty here. It is now filled with PartInfo rows
        // for the part codes found, so the permission check below has something to match. The list
        // is never empty, since the result has rows.
        if (partMap.isEmpty()) {
            checkPart(handle, new DataRow(), partMap, partCodes);
        }

        // 按工序汇总派工日报数量
        Map<String, Double> procNumMap = proDay.records().stream().collect(Collectors.groupingBy(row -> {
                    return String.format("%s,%s,%s,%s", row.getString("ProcCode_"),
                            row.getString("OrdNo_"), row.getString("OrdIt_"), row.getString("LotNo_"));
                },
                Collectors.summingDouble(row -> row.getDouble("Num_"))));

        // 查询库存信息与制程名称
        var findStockBatch = EntityQuery.findBatch(handle, PartstockEntity.class);
        var findProcBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);

        double srcapNum = 0;
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cusCode = cdsTmp.getString("CusCode_");
            //如果局部变量中（服务）没有符合条件的值，或者客户信息不符合权限，则删除行
            // 应用权限判断，注意Map中有没有 CusCode_ 即可
            if (partMap.containsKey(partCode) && cusMap.containsKey(cdsTmp.getString("CusCode_"))) {
                // Copies the PartInfo columns Code_, Volume_, EnDesc_ and EnSpec_ onto the order
                // row.
                cdsTmp.current().copyValues(partMap.get(partCode));
                cdsTmp.setValue("CusName_", cusMap.get(cusCode).getShortName_());
                findStockBatch.get(partCode).ifPresent(s -> cdsTmp.setValue("Stock_", s.getStock_()));
                // The process name is looked up in the cached BomProcess entities by the row's
                // ProcCode_.
                cdsTmp.setValue("ProcName", findProcBatch.getOrDefault(BomProcessEntity::getName_, cdsTmp.getString("ProcCode_")));
                cdsTmp.setValue("RecNo", cdsTmp.recNo());
                //4.部门
                final String tbNo = cdsTmp.getString("OrdNo_");
                final int it = cdsTmp.getInt("It_");
                final String deptCode = cdsTmp.getString("DeptCode_");
                // Rows with an empty order number get no department name and no transfer date.
                if (!"".equals(tbNo)) {
                    String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
                    cdsTmp.setValue("DeptName_", deptName);
                    //BA调拨
                    if (baData.locate("OrdNo_;OrdIt_", tbNo, it)) {
                        cdsTmp.setValue("BADate_", baData.getString("TBDate_"));
                    }
                }

                // 返工维修报废
                final String wpNo = cdsTmp.getString("TBNo_");
                // The rework data is keyed by the dispatch number, not by the order number.
                if (wkData.containsKey(wpNo)) {
                    cdsTmp.setValue("SrcapNum_", wkData.get(wpNo).getSrcapNum());
                    cdsTmp.setValue("ReworkNum_", wkData.get(wpNo).getReworkNum());
                    cdsTmp.setValue("ADNum_", wkData.get(wpNo).getAdNum());
                    cdsTmp.setValue("OutNum_", wkData.get(wpNo).getOutNum());
                }

                // 累计工时
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select sum(h.WorkTime_) WorkTime_ from %s h", "ProDayH");
                ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
                ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.OrdNo_", tbNo).eq("b.OrdIt_", it).eq("h.Status_", 1).build();
                ds.openReadonly();
                if (!ds.eof()) {
                    cdsTmp.setValue("WorkTime_", ds.getDouble("WorkTime_"));
                }
            } else {
                cdsTmp.delete();
            }
        }

        // 最后一个步骤打印（内容合并）： 按订单号+行号在一行展示，数量进行累计
        // 定位表头，填充供应商信息
        DataRow headOut = cdsTmp.head();

        cdsTmp.first();
        // For printing, only the first row's DeptCode_ is checked; a code starting with "S" is
        // looked up as a supplier, and its name, fax, contact and report remark go into the head.
        if (headIn.hasValue("_printMK_")) {
            if (cdsTmp.getString("DeptCode_").startsWith("S")) {
                String supCode = cdsTmp.getString("DeptCode_");
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select Name_,Fax_,ReportRemark_,Contact_ from %s", "supinfo");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
                ds.openReadonly();
                if (!ds.eof()) {
                    headOut.setValue("SupName_", ds.getString("Name_"));
                    headOut.setValue("SupFax_", ds.getString("Fax_"));
                    headOut.setValue("SupContact_", ds.getString("Contact_"));
                    headOut.setValue("SupReportRemark_", ds.getString("ReportRemark_"));
                }
            }
        }
        // Rows with the same order, line and lot, and a process code, are merged into one output
        // row. The smaller PlanNum_ is kept, and ADNum_ is summed, rounded to four decimals.
        // NotFNum is recomputed after every input row. For example, PlanNum_ 100 and 80 with
        // ADNum_ 30 and 25 give 80, 55 and NotFNum 25.
        DataSet dataOut = new DataSet();
        cdsTmp.first();
        dataOut.head().copyValues(cdsTmp.head());
        while (cdsTmp.fetch()) {
            if (dataOut.locate("OrdNo_;It_;LotNo_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("It_"), cdsTmp.getString("LotNo_"))
                    && !Utils.isEmpty(cdsTmp.getString("ProcCode_"))) {
                if (dataOut.getDouble("PlanNum_") > cdsTmp.getDouble("PlanNum_")) {
                    dataOut.setValue("PlanNum_", cdsTmp.getDouble("PlanNum_"));
                }
                dataOut.setValue("ADNum_", Utils.roundTo(cdsTmp.getDouble("ADNum_") + dataOut.getDouble("ADNum_"),-4));
            } else {
                dataOut.append().copyRecord(cdsTmp.current());
            }
            dataOut.setValue("NotFNum", Utils.roundTo(dataOut.getDouble("PlanNum_") - dataOut.getDouble("ADNum_"),-4));
        }

        // 工序代码与工序名称，如：代码`名称
        Set<String> set = new LinkedHashSet<String>();


        //累计相同订单的派工数量
        List<String> list = new ArrayList<>();
        // Each summed daily-report quantity is added to the matching output row, in a column named
        // after its process code.
        procNumMap.forEach((key, value) -> {
            // The limit of -1 keeps empty trailing parts, so a blank lot number still yields four
            // entries.
            String[] keys = key.split(",", -1);
            String procCode = keys[0];
            String ordNo = keys[1];
            String itNo = keys[2];
            String lotNo = keys[3];
            String fields = "OrdNo_;It_;LotNo_";
            // A lot starting with the WK prefix is matched against the dispatch number TBNo_
            // instead of LotNo_.
            if (lotNo.startsWith(TBType.WK.name())) {
                fields = "OrdNo_;It_;TBNo_";
            }
            if (dataOut.locate(fields, ordNo, itNo, lotNo)) {
                // The list records keys already added, so one key is never added to its row twice.
                if (!list.contains(key)) {
                    double val = dataOut.getDouble(procCode) + value;
                    dataOut.setValue(procCode, val);

                    // 制程名称
                    if (!Utils.isEmpty(procCode) && proDay.locate("ProcCode_", procCode)) {
                        // Entries take the form "code`name", and the LinkedHashSet keeps them in
                        // first-seen order without duplicates.
                        set.add(procCode + "`" + proDay.getString("Name_"));
                    }
                    list.add(key);
                }
            }
        });

        // The head carries the process set so callers can build one column per process code.
        dataOut.head().setValue("set", set);
        dataOut.head().setValue("SrcapNum", srcapNum);
        return dataOut.setState(1).disableStorage();
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; for
     * example, O'Brien becomes O''Brien.
     */
    private static String escapeSqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //返回客户信息
    private Map<String, CusInfoEntity> getCusMap(IHandle handle) {
        // Only enabled customers are loaded. With accreditation on, a customer is kept only if the
        // current user holds an ObjCode_ that prefixes the customer's ObjType_. Collectors.toMap
        // throws IllegalStateException if two customers share a code.
        SqlText cusWhere = SqlWhere.create(handle, CusInfoEntity.class)
                .eq("Disable_", 0).build();
        if (PdmTools.enableUserAccredit(handle)) {
            String accreditSql = "and exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(cusinfo.ObjType_,length(ObjCode_))=ObjCode_)";
            cusWhere.add(String.format(accreditSql, "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }
        var cusMany = EntityQuery.findMany(handle, CusInfoEntity.class, cusWhere);
        return cusMany.stream().collect(Collectors.toMap(CusInfoEntity::getCode_, i -> i));
    }

    /**
     * Fills the map with PartInfo rows keyed by Code_. The class filters come from the head row
     * given to addWhere, alongside the optional Desc_ and Spec_ filters and either an exact code
     * list or the search text.
     */
    private void checkPart(IHandle handle, DataRow headIn, Map<String, DataRow> map, List<String> items) {
        String corpNo = handle.getCorpNo();
        // 查询符合分类的零件条码，如果有条件筛选就只显示出符合条件的内容
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Volume_,EnDesc_,EnSpec_ from %s", "PartInfo");
        SqlWhere where = part.addWhere(headIn).eq("CorpNo_", corpNo).eq("Class1_").eq("Class2_").eq("Class3_");
        if (headIn.hasValue("Desc_")) {
            where.like("Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        // A nonempty list restricts to exact codes. This is the path taken from SearchWPProcess
        // with an empty head and the result's part codes.
        if (items.size() > 0) {
            where.in("Code_", items);
        } else {
            String searchText = headIn.getString("SearchText_");
            // As in the order search, spaces become wildcards, and the text is matched against
            // Desc_ plus Spec_ or PYCode_ plus Spec_.
            if (Utils.pos(" ", searchText) > 0) {
                where.AND().like("(concat(Desc_,Spec_)", Utils.replace(searchText, " ", "%"), SqlWhere.LinkOptionEnum.All)
                        .or().like("(concat(PYCode_,Spec_)", Utils.replace(searchText, " ", "%"), SqlWhere.LinkOptionEnum.All);
            } else {
                where.AND().like("Code_", searchText, SqlWhere.LinkOptionEnum.All).or().like("Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Spec_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        part.openReadonly();
        if (!part.eof()) {
            part.forEach(item -> {
                // A code that appears twice keeps the later row.
                map.put(item.getString("Code_"), item);
            });
        }
    }

    /**
     * Lists the WorkPlan rows of one dispatch number with part details from the order line, and
     * adds each row's process name as ProcName_.
     */
    public DataSet getDetailPlan(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // Stops with an error when the dispatch number is empty.
        stopRun(Lang.as("派工单号不允许为空！"), "", tbNo);
        BuildQuery query = new BuildQuery(handle);
        query.byField("p.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            query.byField("p.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            query.byField("p.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            query.byField("p.OrdIt_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("LotNo_")) {
            query.byField("p.LotNo_", headIn.getString("LotNo_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            // Rows without a process code are kept alongside those with the requested one.
            query.byParam(String.format("(p.ProcCode_ is null or p.ProcCode_='%s')",
                    escapeSqlText(headIn.getString("ProcCode_"))));
        }

        query.add("select p.TBNo_,p.OrdNo_,p.OrdIt_,p.It_,p.Num_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,p.ProcCode_");
        query.add("from %s p", "WorkPlan");
        query.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");
        query.openReadonly();

        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        //接受制程名称
        query.dataSet().first();
        // The loop writes the process name onto each fetched row of the result set.
        while (query.dataSet().fetch()) {
            String procCode = query.dataSet().getString("ProcCode_");
            query.dataSet().setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
        }
        return query.dataSet().setState(1);
    }

    /**
     * Each input row's TBNo_ is matched against WorkPlan OrdNo_, and its It_ against OrdIt_. Rows
     * with no match are skipped silently, and the remark is posted on the current record of the
     * opened query.
     */
    public DataSet updateRemark(IHandle handle, DataSet dataIn) throws DataValidateException {
        stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");
            cdsTmp.add("select * from %s", "WorkPlan");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", tbNo).eq("OrdIt_", it).build();
            cdsTmp.open();
            if (cdsTmp.eof())
                continue;
            cdsTmp.edit();
            cdsTmp.setValue("Remark_", remark);
            cdsTmp.post();
        }
        return new DataSet().setState(1);
    }
}
