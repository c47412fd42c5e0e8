package com.sytenix.make.services;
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
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.make.entity.Prodayb;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.BomProcessEntity;

/**
 * Prototype scope gives each request its own instance, since the service holds per-call input and
 * output data.
 */
@Scope("prototype")
@Component
public class TAppODToTB extends CustomService {

    public boolean searchDeptOP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        // A blank reporting department is rejected before any query runs.
        DataValidateException.stopRun(Lang.as("报工部门不允许为空！"), "".equals(deptCode));

        builder.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("h.DeptCode_", deptCode);
        builder.byField("h.Final_", true);
        // 生产工单
        if (headIn.hasValue("OrdNo_"))
            builder.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            builder.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        // 工序条件
        if (headIn.hasValue("ProcCode_"))
            builder.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        // 物料编号/描述/规格
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"}, headIn.getString("SearchText_"));
        // 产品货号
        if (headIn.hasValue("ManageNo_"))
            builder.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        builder.add("select b.ProcCode_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.It_,b.OriUP_,ob.Unit_,ob.Desc_,ob.Spec_,");
        builder.add("h.TBNo_,h.TBDate_,oh.ManageNo_,b.OutNum_,b.OriUP_,b.WatchStaff_,b.Remark_");
        builder.add("from %s h", "ProDayH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        builder.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        builder.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        builder.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        builder.openReadonly();

        // 获取已核准的工序报工记录
        this.dataOut().appendDataSet(builder.dataSet());

        // 获取设定的工序名称  --start--
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Fills names row by row from batch caches, so each code is looked up through the cache
        // rather than by one query per row.
        while (this.dataOut().fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, this.dataOut().getString("ProcCode_"));
            this.dataOut().setValue("ProcName_", procName);
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
        }
        // 获取设定的工序名称  --end--
        return true;
    }

    /**
     * 取得所有委外订单信息，仅限于委外订单
     */
    public DataSet SearchODToOP(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        // 订单日期
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // Both dates are required for this filter, and the span may not exceed 365 days.
            DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"), dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            builder.byBetween("h.TBDate_", dateFrom, dateTo);
            // Restricts to MK orders or OD orders marked ToMK_. It applies only when a full date
            // range is given.
            builder.byParam("(h.TB_='MK' or (h.TB_='OD' and h.ToMK_=1))");
        }
        if (headIn.hasValue("ShowAll"))
            builder.byParam("b.MakeNum_>0");
        // 客户代码
        if (headIn.hasValue("CusCode_"))
            builder.byField("h.CusCode_", headIn.getString("CusCode_"));
        // 订单号
        if (headIn.hasValue("TBNo_")) {
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                builder.byLink(new String[]{"h.TBNo_", "h.FreightWay_"}, headIn.getString("TBNo_"));
            else
                builder.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        // 序号
        if (headIn.hasValue("It_"))
            builder.byField("b.It_", headIn.getString("It_"));
        // 客户货号
        if (headIn.hasValue("ManageNo_"))
            builder.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 委外生产未完成
        if (headIn.hasValue("MKFinish_"))
            builder.byField("b.MKFinish_", 0);
        // 条码信息
        if (headIn.hasValue("Barcode_"))
            builder.byLink(new String[]{"pi.Barcode_", "pi.OldBarcode_", "pi.IDCode_", "pi.BoxCode_"},
                    headIn.getString("Barcode_"));
        // 物料编号/描述/规格
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // When the text yields one or more items, part codes must match exactly. Otherwise it
            // is a fuzzy search over many fields.
            if (items.size() > 0)
                builder.byRange("b.PartCode_", items.toArray(new String[0]));
            else
                builder.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_",
                        "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"}, headIn.getString("SearchText_"));
        }
        // 物料名称
        if (headIn.hasValue("Desc_"))
            builder.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        // 物料规格
        if (headIn.hasValue("Spec_"))
            builder.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        // 要求交期
        if (headIn.hasValue("OutDate_From"))
            builder.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));

        String deptInput = "";
        if (headIn.hasValue("DeptCode_")) {
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                // Department codes not starting with "S" must have at least 8 characters. The
                // price retry below cuts them to 8.
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"), headIn.getString("DeptCode_").length() < 8);
            }
            deptInput = headIn.getString("DeptCode_");
        }

        builder.byField("h.Final_", 1);
        builder.byField("b.ToMK_", 1);

        builder.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        builder.add("pi.BoxNum_ as Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_,h.ManageNo_,pi.DeliveryCycle_");
        builder.add("from %s h", "OrdH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        builder.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery query = builder.openReadonly();

        // 按订单号查找派工单并缓存
        Map<String, List<WorkplanEntity>> workMap = new HashMap<>();
        if (headIn.hasValue("SearchWK")) {
            // Order numbers may repeat, one per order line. They only feed an "in" filter.
            List<String> ordNos = query.records().stream().map(m -> m.getString("TBNo_")).toList();
            workMap = this.getWorkMap(handle, ordNos, headIn);
        }

        // 提前执行 BOML2
        List<String> partCodes = query.records().stream().map(m -> m.getString("PartCode_")).toList();
        Map<String, List<DataRow>> boml2Map = this.getBoml2Map(handle, partCodes);

        // 填充数据
        DataSet dataOut = new DataSet();
        // Rewinds the cursor so the fetch loop starts at the first row.
        query.first();
        while (query.fetch()) {
            //  判断客户及工序设置,如没有设置则终止执行    --start--
            String cusCode = query.getString("CusCode_");
            String partCode = query.getString("PartCode_");
            String key = cusCode + partCode;
            // A BOM tied to this customer takes precedence. Otherwise the lookup falls back to the
            // part code alone, which matches BOM rows with an empty customer code. Order lines
            // that match neither are dropped and never reach the output.
            if (!boml2Map.containsKey(key)) {
                key = partCode;
                if (!boml2Map.containsKey(key)) {
                    continue;
                }
            }
            List<DataRow> boml2 = boml2Map.get(key);
            // SearchWK builds rows per work plan and process. Otherwise rows come per order line
            // via searchMK.
            if (headIn.hasValue("SearchWK")) {
                //案领取制需将派发工单信息进行填充
                this.searchWK(query, dataOut, headIn, boml2, workMap);
            } else {
                //其他使用原来的
                this.searchMK(query, dataOut, headIn, boml2);
            }
        }

        // 获取客户名称 及 工序名称  --start--
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

        boolean enableOP = CorpConfig.enableOPFields(this);
        // Beans are fetched once, outside the row loop.
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        // 订单相关的排程记录
        WorkInfo workInfo = new WorkInfo(handle);
        //完工工序
        String stepCode = headIn.getString("StepCode_");
        dataOut.first();
        while (dataOut.fetch()) {
            //客户名称/工序名称/部门名称  --start--
            String cusCode = dataOut.getString("CusCode_");
            String procCode = dataOut.getString("ProcCode_");
            String partCode = dataOut.getString("PartCode_");
            String deptCode = dataOut.getString("DeptCode_");
            double makeNum = dataOut.getDouble("MakeNum_");
            //委外订单信息
            String tbNo = dataOut.getString("TBNo_");
            int it = dataOut.getInt("It_");
            dataOut.setValue("CusName", cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataOut.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            dataOut.setValue("DeptName", deptBatch.getOrDefault(DeptEntity::getName_, deptCode));
            // MK order rows show the make quantity as Num_.
            if (TBType.MK.name().equals(dataOut.getString("TB_")))
                dataOut.setValue("Num_", dataOut.getDouble("MakeNum_"));
            // A default of 0 here makes 0 mean "no delegated price found", which drives the retry
            // below.
            double oriUP = withNum.getProcDeputeUP1(this, deptInput, procCode, partCode, makeNum, 0);
            // No price for the full department code, so retry with its first 8 characters. The
            // check above guarantees at least 8 characters for codes not starting with "S".
            // deptInput stays truncated for every later row.
            if (oriUP == 0 && !deptInput.startsWith("S") && !"".equals(deptInput)) {
                deptInput = deptInput.substring(0, 8);
                oriUP = withNum.getProcDeputeUP1(this, deptInput, procCode, partCode, makeNum, dataOut.getDouble("ProcUP_"));
            }
            // Without a delegated price, the BOM process price copied in by searchMK/searchWK is
            // used.
            dataOut.setValue("OriUP_", oriUP == 0 ? dataOut.getDouble("ProcUP_") : oriUP);
            // 已完成数量
            if (headIn.hasValue("SearchWK")) {
                //如果是按ProcCode_=='空' 的工序分组，则需要再加上制令单之前未完工的数量
                double opFinishNum = 0;
                // Only rows that searchWK expanded from a work plan without a process carry this
                // flag. For them the earlier finished quantity of the plain order line is added.
                if (dataOut.getBoolean("NoWP_ProcCode")) {
                    //获取未完成的数量,此时tb和it的订单信息是传统的订单信息不是WK单号和序号
                    opFinishNum = finishNum.getOPFinishNum(this, tbNo, it, procCode, true);
                }
                dataOut.setValue("FinishNum", Utils.roundTo(dataOut.getDouble("OutNum_") + opFinishNum, -4));
                double wkNum = dataOut.getDouble("WKNum_");
                // Example: WKNum_ 100, OutNum_ 30 and 20 finished before the work plan gives
                // FinishNum 50 and NoPay_ 50.
                dataOut.setValue("NoPay_", wkNum - dataOut.getDouble("FinishNum"));
            } else {
                dataOut.setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
                dataOut.setValue("NoPay_", makeNum - dataOut.getDouble("FinishNum"));
            }
            // 启用工序字段时取报工信息
            if (enableOP) {
                dataOut.setValue("Num2_", procDay.getField(this, procCode, tbNo, it, "Num2_"));
                dataOut.setValue("Technician_", procDay.getField(this, procCode, tbNo, it, "Technician_"));
                // The machine number is looked up with an empty process code, unlike the other
                // report fields.
                dataOut.setValue("MachineNo_", procDay.getField(this, "", tbNo, it, "MachineNo_"));
            }
            dataOut.setValue("WatchStaff_", procDay.getField(this, procCode, tbNo, it, "WatchStaff_"));
            // 删除完成的记录
            if (headIn.hasValue("NotFinish")) {
                // For this company and process, completion is compared with Num_ instead of
                // MakeNum_. For MK orders Num_ was already overwritten with MakeNum_ above.
                if ("164003".equals(this.getCorpNo()) && "170012".equals(procCode)) {
                    if (dataOut.getDouble("FinishNum") >= dataOut.getDouble("Num_"))
                        dataOut.delete();
                } else {
                    if (dataOut.getDouble("FinishNum") >= dataOut.getDouble("MakeNum_"))
                        dataOut.delete();
                }
            }
            // 删除已经制定完工（工序）的信息
            if (headIn.hasValue("UsedWP")) {
                double wpNum = workInfo.getFinishNum(tbNo, it, stepCode);
                double wkNum = EntityQuery
                        .findMany(handle, WorkplanEntity.Ix_Workplan.class, new String[]{tbNo, String.valueOf(it)})
                        .stream().mapToDouble(item -> item.getNum_()).sum();
                // 已完工的
                if (wpNum >= wkNum) {
                    dataOut.delete();
                } else {
                    // Overwrites the single work plan quantity set by searchWK with the total over
                    // all plans of this order line.
                    dataOut.setValue("WKNum_", wkNum);
                }
            }
        }
        return dataOut.setState(1).disableStorage();
    }

    private Map<String, List<WorkplanEntity>> getWorkMap(IHandle handle, List<String> ordNos, DataRow headIn) {
        if (Utils.isEmpty(ordNos))
            return new HashMap<>();

        // 按订单号查找派工单，以订单号和序号分组
        EntityMany<WorkplanEntity> entityWP = EntityMany.open(handle, WorkplanEntity.class, where -> {
            where.in("OrdNo_", ordNos);
            if (headIn.hasValue("ProcCode_"))
                where.AND().eq("ProcCode_", headIn.getString("ProcCode_")).or().eq("ProcCode_", "").or().isNull("ProcCode_", true);
        });
        // The "OrdNo,OrdIt" key must match the key rebuilt in searchWK. The comma keeps order "A1"
        // item 2 apart from order "A" item 12.
        return entityWP.stream().collect(Collectors.groupingBy(k -> k.getOrdNo_() + "," + k.getOrdIt_()));
    }

    private Map<String, List<DataRow>> getBoml2Map(IHandle handle, List<String> partCodes) {
        if (Utils.isEmpty(partCodes))
            return new HashMap<>();

        MysqlQuery mysqlQuery = new MysqlQuery(handle);
        mysqlQuery.add("select b.PartCode_,h.CusCode_,l2.ProcCode_,l2.ProcUP_");
        mysqlQuery.add("from %s b", "BOMB");
        mysqlQuery.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        mysqlQuery.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
        // 查询条件
        SqlWhere where = mysqlQuery.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo())
                .in("b.PartCode_", partCodes)
                .eq("b.Final_", true).AND()
                .eq("l2.BomType_", "")
                .or().eq("l2.BomType_", "MBOM").build();
        mysqlQuery.add("order by b.It_");
        mysqlQuery.openReadonly();

        // The key is customer code plus part code with no separator. It must be built the same way
        // as the lookup key in SearchODToOP. Groups keep the b.It_ order of the query.
        return mysqlQuery.records().stream().collect(Collectors.groupingBy(k -> k.getString("CusCode_") + k.getString("PartCode_")));
    }

    private void searchWK(DataSet query, DataSet dataOut, DataRow headIn, List<DataRow> boml2, Map<String, List<WorkplanEntity>> workMap) {
        String ordNo = query.getString("TBNo_");
        String ordIt = query.getString("It_");

        List<WorkplanEntity> listWPs = workMap.get(ordNo + "," + ordIt);
        // In SearchWK mode an order line without work plans produces no output row.
        if (listWPs == null)
            return;
        //查询工单的完工数量
        Map<String, Double> prodayMap;
        if (listWPs.size() > 0) {
            Set<Prodayb> proSet = EntityQuery.findMany(this, Prodayb.class, where -> {
                where.in("WPNo_", listWPs.stream().map(WorkplanEntity::getTBNo_).toList());
                where.AND().or().eq("Final_", true).eq("IsReceive_", true);
            });
            // Reported output is summed per work plan number plus process code, the same key used
            // for the lookups below.
            prodayMap = proSet.stream().collect(Collectors.groupingBy(k -> (k.getWPNo_() + k.getProcCode_()), Collectors.summingDouble(v -> v.getOutNum_())));
        } else {
            prodayMap = new HashMap<>();
        }
        // 最后循环工单信息
        for (WorkplanEntity itemWP : listWPs) {
            String procCode = itemWP.getProcCode_();
            String wkNo = itemWP.getTBNo_();
            double wkNum = itemWP.getNum_();
            Datetime tbDate = itemWP.getTBDate_();
            if (headIn.hasValue("WKNo_") && !headIn.getString("WKNo_").equals(wkNo))
                continue;
            // One output row per BOM process, each flagged NoWP_ProcCode so the finished quantity
            // of the plain order is added later.
            if (Utils.isEmpty(procCode)) {
                //工单未指定工序，按BOM工序展开
                for (DataRow itemBOML2 : boml2) {
                    String boml2ProcCode = itemBOML2.getString("ProcCode_");
                    if (headIn.hasValue("ProcCode_") && !headIn.getString("ProcCode_").equals(boml2ProcCode))
                        continue;
                    Double outNum = prodayMap.getOrDefault(wkNo + boml2ProcCode, 0D);
                    dataOut.append();
                    dataOut.copyRecord(query.current());
                    dataOut.setValue("WKDate_", tbDate);
                    dataOut.setValue("WKNo_", wkNo);
                    dataOut.setValue("WKNum_", wkNum);
                    dataOut.setValue("OutNum_", outNum);
                    dataOut.setValue("ProcCode_", boml2ProcCode);
                    dataOut.setValue("ProcUP_", itemBOML2.getDouble("ProcUP_"));
                    dataOut.setValue("NoWP_ProcCode", true);
                }
            } else {
                Double outNum = prodayMap.getOrDefault(wkNo + procCode, 0D);
                double procUP = 0D;
                // 取出工单的工序单价
                for (DataRow itemBOML2 : boml2) {
                    // If several BOM rows share the process, the last one's price wins. If none
                    // matches, the price stays 0.
                    if (procCode.equals(itemBOML2.getString("ProcCode_"))) {
                        procUP = itemBOML2.getDouble("ProcUP_");
                    }
                }
                dataOut.append();
                dataOut.copyRecord(query.current());
                dataOut.setValue("WKDate_", tbDate);
                dataOut.setValue("WKNo_", wkNo);
                dataOut.setValue("WKNum_", wkNum);
                dataOut.setValue("ProcCode_", procCode);
                dataOut.setValue("ProcUP_", procUP);
                dataOut.setValue("OutNum_", outNum);
            }
        }
    }
}
