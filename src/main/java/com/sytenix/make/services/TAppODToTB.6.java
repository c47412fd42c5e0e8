package com.sytenix.make.services;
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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    private static Logger log = LoggerFactory.getLogger(TAppODToTB.class);

    public DataSet SearchProPeocess(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // Both date bounds are required, and a span of more than 365 days is rejected; 365 days
        // passes, 366 fails.
        DataValidateException.stopRun(Lang.as("\u8d77\u59cb\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("\u622a\u6b62\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_To"));
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        DataValidateException.stopRun(Lang.as("\u65f6\u95f4\u67e5\u8be2\u8303\u56f4\u4e0d\u5141\u8bb8\u8d85\u8fc71\u5e74"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        BuildQuery buildQuery = new BuildQuery(this);
        buildQuery.byField("h.CorpNo_", this.getCorpNo());
        // This always holds after the checks above, so the head date range is always applied.
        if (headIn.hasValue("TBDate_From")) {
            buildQuery.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        if (headIn.hasValue("ManageNo_")) {
            // Filtering by ManageNo_ also limits the result to heads of type MK.
            buildQuery.byField("h.TB_", TBType.MK.name());
            buildQuery.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }

        //214021的委外单编号传过来是带空格分开
        if (headIn.hasValue("ManageNo")) {
            if (PluginFactory.enabled(handle, CustomerList.OEM_214021.class)) {
                // A single number keeps the plain byLink match. Several space-separated numbers
                // become an exact IN list instead.
                if (headIn.getString("ManageNo").split(" ").length == 1) {
                    buildQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
                } else {
                    // Backslashes and quotes are escaped before spaces become separators, so "A1
                    // B2" yields 'A1','B2'. Two spaces in a row add an empty '' item.
                    String sqlText = "'" + headIn.getString("ManageNo").replace("\\", "\\\\").replace("'", "''").replace(" ", "','") + "'";
                    buildQuery.byParam(String.format("h.ManageNo_ in %s", "(" + sqlText + ")"));
                }
            } else {
                buildQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
            }
        }

        if (headIn.hasValue("TBNo_")) {
            buildQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("OutDate_From")) {
            buildQuery.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if(headIn.hasValue("MakeDate_From")){
            buildQuery.byBetween("h.MakeDate_", headIn.getFastDate("MakeDate_From"), headIn.getFastDate("MakeDate_To"));
        }
        Map<String, CusInfoEntity> cusMap = getCusMap(handle);
        if (headIn.hasValue("CusCode_")) {
            buildQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
        } else if (!cusMap.isEmpty() && PdmTools.enableUserAccredit(this)) {
            buildQuery.byRange("h.CusCode_", cusMap.keySet().toArray(String[]::new));
        }
        if (headIn.hasValue("DeptCode_")) {
            buildQuery.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // If SearchText_ parses into a list, it is treated as part codes. Otherwise it is used
            // as free text.
            if (items.size() > 0) {
                buildQuery.byRange("b.PartCode_", items.toArray(String[]::new));
            } else {
                String searchText = headIn.getString("SearchText_");
                // With a space in the text, each space becomes a wildcard over Desc_ followed by
                // Spec_. For example, "bolt m8" matches "%bolt%m8%".
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%')", "b.Desc_", "b.Spec_", Utils.replace(searchText.replace("\\", "\\\\").replace("'", "''"), " ", "%"));
                    buildQuery.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    buildQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, searchText);
                }
            }
        }
        if (headIn.hasValue("Desc_")) {
            buildQuery.byParam(String.format("b.Desc_ like '%%%s%%'", new Object[]{headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")}));
        }
        if (headIn.hasValue("Spec_")) {
            buildQuery.byParam(String.format("b.Spec_ like '%%%s%%'", new Object[]{headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")}));
        }
        if (headIn.hasValue("Status_")) {
            // Values of -1 and above match exactly. Anything at -2 or below means every status
            // greater than -1.
            if (headIn.getInt("Status_") > -2) {
                buildQuery.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                buildQuery.byParam("h.Status_>-1");
            }
        }
        //最大值
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // A caller may raise the limit up to 50000; without MaxRecord_, at most 100 rows come
            // back.
            buildQuery.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        } else {
            buildQuery.setMaximum(100);
        }
        if (headIn.hasValue("MKFinish_")) {
            // The value 3 stands for both 0 and 1.
            if (headIn.getInt("MKFinish_") == 3) {
                buildQuery.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                buildQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        Map<String, DataRow> partMap = new HashMap<>();
        if (headIn.hasValue("Class1_") || headIn.hasValue("Class2_") || headIn.hasValue("Class3_")) {
            // Class filters are resolved against PartInfo first. When no part matches, an empty OK
            // result returns before the main query runs.
            checkPart(handle, headIn, partMap, DitengCommon.stringAsList(headIn.getString("SearchText_")));
            if (partMap.isEmpty()) {
                return new DataSet().setOk();
            }
            buildQuery.byRange("b.PartCode_", partMap.keySet().toArray(String[]::new));
        }

        //条件完成的时间查询
        if (headIn.hasValue("FinishDate_From")) {
            buildQuery.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"), headIn.getFastDate("FinishDate_To"));
        }

        // Only final heads and lines with a nonzero MakeNum_ are listed.
        buildQuery.byField("b.Final_", true);
        buildQuery.byField("h.Final_", true);
        buildQuery.byParam("b.MakeNum_<>0");

        //结案时候适用
        if(headIn.hasValue("CaseClosed")){
            // This keeps lines whose unreceived quantity is under 20% of MakeNum_. With MakeNum_
            // 100, InNum_ 81 leaves 19 and is kept; InNum_ 80 leaves 20 and is dropped.
            buildQuery.byParam("(b.MakeNum_-b.InNum_)<b.MakeNum_*0.2");
        }

        buildQuery.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,");
        buildQuery.add("h.DeptCode_,h.ManageNo_,b.OutNum_,b.CusPurIt_,h.OutDate_,b.PrintTimes_,b.Finish_,");
        buildQuery.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,b.FinishDate_,b.FinishRemark_,");
        buildQuery.add("(b.MakeNum_-b.InNum_) as NotFNum,(b.PlanNum_-b.BackNum_) as PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_");
        buildQuery.add("from %s h", new Object[]{"OrdH"});
        buildQuery.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"OrdB"});
        buildQuery.setOrderText("order by h.MakeDate_,h.TBNo_,b.It_");

        MysqlQuery cdsTmp = buildQuery.openReadonly();
        if (cdsTmp.eof()) {
            return cdsTmp.setOk();
        }
        DataSet query11 = new DataSet();
        Map<String, Double> map = new HashMap<>();
        Map<String, Double> map1 = new HashMap<>();
        DataSet proDay = new DataSet();

        // cdsTmp is not empty here, so the pool has between 1 and 5 threads.
        int threadCount = Math.min(5, cdsTmp.size());

        ExecutorService executor = Executors.newFixedThreadPool(threadCount);

        try {
            List<String> groupData = new ArrayList<>();
            // Partitions are sized by floor division, so there can be more groups than threads.
            // With 12 rows and 5 threads, the size is 2, giving 6 groups; the extra tasks wait in
            // the pool queue.
            int partitionSize = Math.max(1, cdsTmp.size() / threadCount);
            for (int i = 0; i < cdsTmp.size(); i += partitionSize) {
                int endIndex = Math.min(i + partitionSize, cdsTmp.size());
                StringBuilder sql = new StringBuilder();
                cdsTmp.records().subList(i, endIndex).forEach(item1 -> {
                    // Each line becomes one order-number and item condition. The conditions are
                    // joined with "or", and the trailing "or" is cut off below.
                    String noIt = String.format("(b.OrdNo_='%s' and b.OrdIt_=%s)",
                            item1.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"), item1.getInt("It_"));
                    sql.append(noIt).append("or");
                });
                groupData.add(sql.substring(0, sql.lastIndexOf("or")));
            }

            List<Future<ProProcessTask.ProProcessData>> futures = new ArrayList<>();
            for (String item : groupData) {
                futures.add(executor.submit(new ProProcessTask(this, item)));
            }

            // Results are read in submission order, so query11 and proDay follow the partition
            // order. Scrap and rework amounts for the same key are summed. Any failed task aborts
            // the whole search, and the pool is shut down either way.
            for (Future<ProProcessTask.ProProcessData> future : futures) {
                ProProcessTask.ProProcessData result = future.get();
                query11.appendDataSet(result.baList());
                result.srcapNum().forEach((key, value) -> map.merge(key, value, Double::sum));
                result.reworkNum().forEach((key, value) -> map1.merge(key, value, Double::sum));
                proDay.appendDataSet(result.proDay());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DataValidateException(Lang.as("\u67e5\u8be2\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"));
        } finally {
            executor.shutdown();
        }

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        List<String> partCodes = cdsTmp.records().stream().map(i -> i.getString("PartCode_")).toList();
        // Without class filters, part details are loaded only for the codes in the result. The
        // empty DataRow means no class, Desc_ or Spec_ condition applies.
        if (partMap.isEmpty()) {
            checkPart(handle, new DataRow(), partMap, partCodes);
        }
        PartInfoImage partImage = null;
        if (CorpConfig.showPartImage(this)) {
            partImage = new PartInfoImage(handle, partCodes);
        }

        MysqlQuery queryStock = new MysqlQuery(handle);
        queryStock.add("select Code_,Stock_ from %s", new Object[]{"PartStock"});
        queryStock.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", partCodes).build();
        queryStock.openReadonly();

        double srcapNum = 0;
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cusCode = cdsTmp.getString("CusCode_");
            // Rows are removed when their part is missing from PartInfo, or when their customer is
            // disabled or not visible to this user.
            if (!partMap.containsKey(partCode) || !cusMap.containsKey(cdsTmp.getString("CusCode_"))) {
                cdsTmp.delete();
                continue;
            }
            cdsTmp.current().copyValues(partMap.get(partCode));
            cdsTmp.setValue("CusName_", cusMap.get(cusCode).getShortName_());
            if (partImage != null) {
                cdsTmp.setValue("ImgUrl_", partImage.getPartImage(partCode));
            }
            if (queryStock.locate("Code_", new Object[]{partCode})) {
                cdsTmp.setValue("Stock_", queryStock.getDouble("Stock_"));
            }
            cdsTmp.setValue("RecNo", cdsTmp.recNo());

            String tbNo = cdsTmp.getString("TBNo_");
            int it = cdsTmp.getInt("It_");
            String deptCode = cdsTmp.getString("DeptCode_");
            // A line without an order number gets no department name or process data.
            if ("".equals(tbNo)) {
                continue;
            }

            String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
            cdsTmp.setValue("DeptName_", deptName);

            if (query11.locate("OrdNo_;OrdIt_", new Object[]{tbNo, it})) {
                cdsTmp.setValue("BADate_", query11.getString("TBDate_"));
            }

            // Keys are matched as "TBNo;It", for example "OD001;3".
            String key = tbNo + ";" + it;
            if (map.containsKey(key)) {
                cdsTmp.setValue("SrcapNum_", map.get(key));
            }
            // Rework quantity is filled in for this one company only.
            if (("224005".equals(handle.getCorpNo()) && map1.containsKey(key))) {
                cdsTmp.setValue("ReworkNum_", map1.get(key));
            }
        }
        DataRow headOut = cdsTmp.head();

        cdsTmp.first();
        // Only the first remaining row's department decides whether supplier details are added to
        // the head.
        if (headIn.hasValue("_printMK_") && cdsTmp.getString("DeptCode_").startsWith("S")) {
            String supCode = cdsTmp.getString("DeptCode_");
            //查询供应商名称、传真号码
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Name_,Fax_,ReportRemark_,Contact_ from %s", new Object[]{"supinfo"});
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", supCode).build();
            ds.openReadonly();
            if (!ds.eof()) {
                headOut.setValue("SupName_", ds.getString("Name_"));
                headOut.setValue("SupFax_", ds.getString("Fax_"));
                headOut.setValue("SupContact_", ds.getString("Contact_"));
                headOut.setValue("SupReportRemark_", ds.getString("ReportRemark_"));
            }
        }
        Set<String> set = new LinkedHashSet<>();
        // After sorting by It_, the LinkedHashSet keeps each process code with its name in
        // first-seen order.
        proDay.setSort(new String[]{"It_"}).first();

        while (proDay.fetch()) {
            String tbNo = proDay.getString("OrdNo_");
            int it = proDay.getInt("OrdIt_");
            if (cdsTmp.locate("TBNo_;It_", new Object[]{tbNo, it})) {
                String field = proDay.getString("ProcCode_");
                // The process code becomes a column of the result. Several proDay rows for the
                // same line and process are added together.
                double val = cdsTmp.getDouble(field) + proDay.getDouble("Num_");
                cdsTmp.setValue(field, val);
                // This total counts only that one process code, and only when the HengWang setting
                // is on.
                if (StdCommon.CUSTOMER_HengWang(this) && "180018".equals(field)) {
                    srcapNum = srcapNum + proDay.getDouble("Num_");
                }
                if (!Utils.isEmpty(field)) {
                    set.add(field + "`" + proDay.getString("Name_"));
                }
            }
        }
        headOut.setValue("set", set);
        headOut.setValue("SrcapNum", srcapNum);
        // State 1 is set and storage disabled before the DataSet is returned.
        return cdsTmp.setState(1).disableStorage();

    }

    /**
     * This returns enabled customers keyed by Code_. Collectors.toMap throws IllegalStateException
     * if two customers share a code.
     */
    private Map<String, CusInfoEntity> getCusMap(IHandle handle) {
        SqlText cusWhere = SqlWhere.create(handle, CusInfoEntity.class).eq("Disable_", 0).build();
        if (PdmTools.enableUserAccredit(this)) {
            // With accreditation on, a customer counts only when its ObjType_ starts with one of
            // the user's ObjCode_ values.
            String str = "and exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(cusinfo.ObjType_,length(ObjCode_))=ObjCode_)";
            cusWhere.add(String.format(str, "UserAccredit", getCorpNo(), getUserCode()));
        }
        Set<CusInfoEntity> cusMany = EntityQuery.findMany(handle, CusInfoEntity.class, cusWhere);
        return cusMany.stream().collect(Collectors.toMap(CusInfoEntity::getCode_, i -> i));
    }

    /**
     * This fills map with PartInfo rows keyed by Code_. Class, Desc_ and Spec_ filters come from
     * headIn.
     */
    private void checkPart(IHandle handle, DataRow headIn, Map<String, DataRow> map, List<String> items) {
        String corpNo = handle.getCorpNo();

        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Volume_,EnDesc_,EnSpec_ from %s", new Object[]{"PartInfo"});
        SqlWhere where = part.addWhere(headIn).eq("CorpNo_", corpNo).eq("Class1_").eq("Class2_").eq("Class3_");
        if (headIn.hasValue("Desc_")) {
            where.like("Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }

        // A non-empty code list takes precedence over the free search text.
        if (items.size() > 0) {
            where.in("Code_", items);
        } else {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                where.AND().like("(concat(Desc_,Spec_)", Utils.replace(searchText, " ", "%"), SqlWhere.LinkOptionEnum.All)
                        .or().like("(concat(PYCode_,Spec_)", Utils.replace(searchText, " ", "%"), SqlWhere.LinkOptionEnum.All);
            } else {
                where.AND().like("Code_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Spec_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }

        where.build();
        part.openReadonly();

        // Rows already in map are replaced when the same code comes back.
        if (!part.eof()) {
            part.forEach(item -> {
                map.put(item.getString("Code_"), item);
            });
        }

    }
}
