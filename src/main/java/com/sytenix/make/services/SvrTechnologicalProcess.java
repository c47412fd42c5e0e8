/*
 * Serves a part's process route, the ordered work steps kept as TechnologicalProcessEntity rows
 * under a part code, and keeps the part's final BOM process rows (BOML2) in line with it. search
 * lists parts at BOM levels 1 to 9 with make stock and brand order. download returns one part's
 * header and route, and seeds the route from the BOM's work steps when it has no rows yet.
 * appendBody, modify, deleteBody, copy and importData change route rows and then call updateBomL2.
 * updateBomL2 sums standard hours per process and writes them into the BOML2 rows. The class holds
 * no fields, so every call reads fresh data through the handle.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.make.entity.Scmsupbrand;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

@Component
@LastModified(name = "张三", date = "2023-12-11")
public class SvrTechnologicalProcess implements IService {

    /**
     * Returns part rows filtered by headIn, each given a MakeNum_ from stock and a BrandIt_ brand
     * order. FilterMakeNum_ and show_status_ can drop rows, and the result is sorted by brand
     * order.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // BomLevel_ 1 to 9 is always applied; each other filter joins the where clause only when
        // headIn carries a value for it.
        DataSet ds = EntityQuery.findDataSet(handle, PartinfoEntity.class, where -> {
            where.between("BomLevel_", 1, 9);
            if (headIn.hasValue("Brand_")) {
                where.eq("Brand_", headIn.getString("Brand_"));
            }
            if (headIn.hasValue("Class1_")) {
                where.eq("Class1_", headIn.getString("Class1_"));
            }
            if (headIn.hasValue("Class2_")) {
                where.eq("Class2_", headIn.getString("Class2_"));
            }
            if (headIn.hasValue("Class3_")) {
                where.eq("Class3_", headIn.getString("Class3_"));
            }
            // The search text matches code, description or spec; these three are ORed together,
            // and that group is ANDed with the other conditions.
            if (headIn.hasValue("SearchText_")) {
                where.AND()
                        .or()
                        .like("Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .like("Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .like("Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("MaxRecord_")) {
                where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
            }
        });
        ds.disableStorage();
        // Codes are collected once, before any row is dropped, so the stock and route lookups
        // below use every part that matched the query.
        Set<String> partCodes = ds.records().stream().map(item -> item.getString("Code_")).collect(Collectors.toSet());
        // With no matching parts the method returns at once, so no IN clause is built from an
        // empty set.
        if (Utils.isEmpty(partCodes)) {
            return ds.setOk();
        }
        // Maps part code to MakeNum_; a part with no stock row gets "0" in the loop below.
        LinkedHashMap<String, String> stockList = EntityQuery
                .findDataSet(handle, PartstockEntity.class, where -> where.in("Code_", partCodes)).toMap("Code_", "MakeNum_");
        BatchCache<Scmsupbrand> brandList = EntityQuery.findBatch(handle, Scmsupbrand.class);
        ds.first();
        while (ds.fetch()) {
            ds.setValue("MakeNum_", stockList.getOrDefault(ds.getString("Code_"), "0"));
            String brand = ds.getString("Brand_");
            // BrandIt_ is the It_ of the brand found by the part's Brand_; the final sort at the
            // end of the method uses it.
            ds.setValue("BrandIt_", brandList.getOrDefault(item -> String.valueOf(item.getIt_()), brand));
            // When FilterMakeNum_ is true, parts whose make quantity is 0 or less are removed,
            // including parts that got the default "0".
            if (headIn.hasValue("FilterMakeNum_") && headIn.getBoolean("FilterMakeNum_") && ds.getDouble("MakeNum_") <= 0) {
                ds.delete();
            }
        }
        // show_status_ true keeps only parts that already have at least one route row; false keeps
        // only parts that have none. Without the key, no rows are dropped here.
        if (headIn.hasValue("show_status_")) {
            // Route rows are grouped by part code, but only the presence of a key is used, not the
            // rows in it.
            Map<String, List<TechnologicalProcessEntity>> map = EntityQuery.findMany(handle, TechnologicalProcessEntity.class, (SqlWhere where) -> {
                        where.in("part_code_", partCodes);
                    }).stream()
                    .collect(Collectors.groupingBy(TechnologicalProcessEntity::getPart_code_));
            ds.first();
            while (ds.fetch()) {
                String partCode = ds.getString("Code_");
                if (headIn.getBoolean("show_status_") && !map.containsKey(partCode)) {
                    ds.delete();
                    continue;
                }
                if (!headIn.getBoolean("show_status_") && map.containsKey(partCode)) {
                    ds.delete();
                    continue;
                }
            }
        }
        ds.setSort("BrandIt_");
        return ds.setOk();
    }


    /**
     * Builds a result whose head holds the part's fields, descSpec and fileSize, and whose body
     * holds the route rows with step and process names added, sorted by it_.
     */
    @DataValidate(name = "商品编号", value = "part_code_")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String partCode = headIn.getString("part_code_");
        Optional<PartinfoEntity> partOption = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
        if (partOption.isEmpty()) {
            return new DataSet().setMessage(Lang.as("找不到商品编号：") + partCode);
        }
        DataSet dataOut = new DataSet();
        PartinfoEntity head = partOption.get();
        // 填充商品基础信息
        dataOut.head().loadFromEntity(head);
        // descSpec joins description and spec with a comma, e.g. "Bolt" and "M8" give "Bolt,M8";
        // an empty spec gives the description alone.
        String desc = head.getDesc_();
        String spec = head.getSpec_();
        if (!Utils.isEmpty(spec)) {
            dataOut.head().setValue("descSpec", String.join(",", desc, spec));
        } else {
            dataOut.head().setValue("descSpec", desc);
        }

        // 统计除主图和其他图片外的附件数量
        MyOss myOss = new MyOss(handle);
        // Rows tagged mainImages or otherImages are deleted, so fileSize counts only the other
        // attachments, e.g. 5 files with 2 main and 1 other image give 2.
        DataSet fileDs = myOss.getFileLinkList(partCode);
        while (fileDs.fetch()) {
            String fileType = fileDs.getString("key2_");
            if (!"mainImages".equals(fileType) && !"otherImages".equals(fileType)) {
                continue;
            }
            fileDs.delete();
        }
        dataOut.head().setValue("fileSize", fileDs.size());

        // 如果有工艺路线则读取
        Set<TechnologicalProcessEntity> body = EntityQuery.findMany(handle, TechnologicalProcessEntity.class, partCode);
        // 如果没有则读取BOM中的工序步骤载入
        if (body.isEmpty()) {
            // Reads the work steps of every process on the part's final BOM (BOML2 type empty or
            // MBOM), ordered by process position. The column is aliased step_code_ because
            // appendBody reads that name.
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select ws.StepCode_ as step_code_ from %s b", "BOMB");
            ds.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and b.TBNo_=l2.TBNo_", "BOML2");
            ds.add("inner join %s ws on ws.CorpNo_=l2.CorpNo_ and ws.ProcCode_=l2.ProcCode_", "WorkStep");
            ds.addWhere()//
                    .eq("b.CorpNo_", handle.getCorpNo())//
                    .eq("b.PartCode_", partCode)//
                    .eq("b.Final_", 1)//
                    .AND().eq("l2.BomType_", "").or().eq("l2.BomType_", "MBOM").build();
            ds.add("order by l2.It_");
            ds.openReadonly();
            // appendBody reads the part code from the dataset head, so it must be set before the
            // call.
            ds.head().setValue("part_code_", partCode);
            // 写入工艺路线
            appendBody(handle, ds);
            // 重新读取
            body = EntityQuery.findMany(handle, TechnologicalProcessEntity.class, partCode);
        }

        // The step name comes from the route row's step code, and the process name comes from that
        // step's process code.
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        for (TechnologicalProcessEntity entity : body) {
            dataOut.append();
            dataOut.current().loadFromEntity(entity);
            String stepCode = entity.getStep_code_();
            dataOut.setValue("step_name_", stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode));
            String procCode = stepList.getOrDefault(WorkStepEntity::getProcCode_, stepCode);
            dataOut.setValue("proc_name_", procList.getOrDefault(BomProcessEntity::getName_, procCode));
        }

        dataOut.setSort("it_");
        return dataOut.setOk();
    }

    /**
     * Adds a route row for each input step_code_ that is not yet in the part's route, then syncs
     * the BOM process rows. The inserts share one transaction, which is committed before
     * updateBomL2 runs.
     */
    @DataValidate(name = "商品编号", value = "part_code_")
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("part_code_");
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);


        EntityMany<TechnologicalProcessEntity> many = EntityMany.open(handle, TechnologicalProcessEntity.class, partCode);

        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String stepCode = dataIn.getString("step_code_");
                // A step already in the route is skipped, so a step never gets a second row
                // through this method.
                if (many.dataSet().locate("step_code_", stepCode)) {
                    continue;
                }
                // 取下一个序号，按10递增
                int maxIt = many.stream().mapToInt(TechnologicalProcessEntity::getIt_).max().orElse(0);
                // Rounds the highest it_ down to a multiple of 10 and adds 10, e.g. 0 gives 10, 25
                // gives 30 and 30 gives 40.
                int it = (maxIt / 10 + 1) * 10;

                many.insert(item -> {
                    Optional<PartinfoEntity> partOption = partList.get(partCode);
                    if (partOption.isPresent()) {
                        PartinfoEntity entity = partOption.get();
                        item.setPart_code_(partCode);
                        item.setDesc_(entity.getDesc_());
                        item.setSpec_(entity.getSpec_());
                        item.setKey_(false);
                        item.setStep_code_(stepCode);
                        // The standard hours are copied from the work step; the step code must
                        // exist in the WorkStep cache, or Optional.get throws.
                        item.setStd_hour_(stepList.get(stepCode).get().getStdHour_());
                        item.setIt_(it);
                    }
                });
            }
            tx.commit();
        }
        updateBomL2(handle, partCode);
        return true;
    }

    /**
     * Updates existing route rows by UID_ from the input rows, then syncs the BOM process rows. A
     * UID_ that is not in this part's route throws before commit, so the rows already posted in
     * the transaction are not committed.
     */
    @DataValidate(value = "part_code_", name = "料号")
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        String partCode = dataIn.head().getString("part_code_");
        EntityMany<TechnologicalProcessEntity> many = EntityMany.open(handle, TechnologicalProcessEntity.class, partCode);
        LinkedHashMap<String, TechnologicalProcessEntity> map = many.map(item -> String.valueOf(item.getUID_()));

        try (Transaction tx = new Transaction(handle)) {
            BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                if (!map.containsKey(uid)) {
                    throw new DataQueryException(Lang.as("该数据不存在"));
                }
                TechnologicalProcessEntity entity = map.get(uid);
                // step_code_变化时按新工序带出标准工时
                if (!entity.getStep_code_().equals(dataIn.getString("step_code_"))) {
                    String newStepCode = dataIn.getString("step_code_");
                    DataValidateException.stopRun(String.format(Lang.as("%s 工序不存在"), newStepCode), stepList.get(newStepCode).isEmpty());
                    entity.setStd_hour_(stepList.get(newStepCode).get().getStdHour_());
                } else {
                    entity.setStd_hour_(dataIn.getDouble("std_hour_"));
                }
                entity.setQuantity_(dataIn.getInt("quantity_"));
                entity.setStep_code_(dataIn.getString("step_code_"));
                entity.setKey_(dataIn.getBoolean("key_"));
                entity.setRemark_(dataIn.getString("remark_"));
                entity.setDescription_(dataIn.getString("description_"));
                entity.setIt_(dataIn.getInt("it_"));
                many.post(entity);
            }
            tx.commit();
        }

        // 更新BOML2
        updateBomL2(handle, partCode);
        return true;
    }


    /**
     * Copies the route's standard hours into the BOML2 rows of the part's final BOM. Each process
     * gets the sum of its steps' hours, processes with no steps are set to 0, missing processes
     * are appended, and one row ends up marked as the end process.
     */
    private void updateBomL2(IHandle handle, String partCode) {
        MysqlQuery dsBOM = new MysqlQuery(handle);
        dsBOM.add("select TBNo_ from %s", "BOMB");
        dsBOM.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("Final_", true).build();
        dsBOM.openReadonly();
        // Without a final BOM there is nothing to sync; the route changes already written stay as
        // they are.
        if (dsBOM.eof()) {
            return;
        }

        MysqlQuery ds = new MysqlQuery(handle);
        // Sums hours per process across the route, e.g. steps of P1 with 2 and 1.5 hours and one
        // step of P2 with 3 hours give P1 3.5 and P2 3.
        ds.add("select ws.ProcCode_,sum(std_hour_) as StdHour_ from %s t", "t_technological_process");
        ds.add("inner join %s ws on ws.CorpNo_=t.corp_no_ and ws.StepCode_=t.step_code_", "WorkStep");
        ds.addWhere().eq("t.corp_no_", handle.getCorpNo()).eq("t.part_code_", partCode).build();
        ds.add("group by ws.ProcCode_");
        ds.openReadonly();
        // The TBNo_ of the first final BOM row returned is used.
        String tbNo = dsBOM.getString("TBNo_");
        MysqlQuery dsL2 = new MysqlQuery(handle);
        dsL2.add("select * from %s", "BOML2");
        dsL2.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).AND().eq("BomType_", "").or().eq("BomType_", "MBOM").build();
        dsL2.open();
        // If any loaded row is MBOM, the rows appended below take MBOM too; otherwise they take
        // the empty type.
        String bomType = "";
        while (dsL2.fetch()) {
            // 原有记录中存在MBOM时保留MBOM类型
            if ("MBOM".equals(dsL2.getString("BomType_"))) {
                bomType = "MBOM";
            }
            // 工艺路线中没有该工序时，标准工时置为0
            if (!ds.locate("ProcCode_", dsL2.getString("ProcCode_"))) {
                dsL2.edit();
                dsL2.setValue("StandardTime_", 0);
                dsL2.setValue("UpdateUser_", handle.getUserCode()).setValue("UpdateDate_", new Datetime());
                dsL2.post();
            }
        }
        // Appended rows are numbered after the highest existing It_, e.g. existing 1, 2 and 5 give
        // new rows 6 and 7; with no rows they start at 1.
        int maxIt = dsL2.size() == 0 ? 0 : dsL2.records().stream().max(Comparator.comparingInt(item -> item.getInt("It_"))).get().getInt("It_");
        BatchCache<BomProcessEntity> batch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        ds.first();
        while (ds.fetch()) {
            // 先找到TBNo_和ProcCode_中ds的数据
            if (dsL2.locate("ProcCode_", ds.getString("ProcCode_"))) {
                dsL2.edit();
            } else {
                dsL2.append();
                dsL2.setValue("CorpNo_", handle.getCorpNo());
                dsL2.setValue("TBNo_", tbNo).setValue("It_", ++maxIt)//
                        .setValue("ProcCode_", ds.getString("ProcCode_"));
                // The process code must exist in the BomProcessEntity cache, or Optional.get
                // throws.
                BomProcessEntity procEntity = batch.get(ds.getString("ProcCode_")).get();
                // 如果原始为MBOM类型将维持MBOM
                dsL2.setValue("BomType_", bomType);
                dsL2.setValue("MakeUP_", procEntity.getMakeUP_()).setValue("ProcUP_", procEntity.getProcUP_());
                dsL2.setValue("DeptCode_", procEntity.getDeptCode_()).setValue("AppDate_", new Datetime());
                dsL2.setValue("EndProcess_", false).setValue("AppUser_", handle.getUserCode());
            }
            // Updated and appended rows alike get the summed hours and Final_ set to true.
            dsL2.setValue("StandardTime_", ds.getDouble("StdHour_")).setValue("Final_", true);
            dsL2.setValue("UpdateUser_", handle.getUserCode()).setValue("UpdateDate_", new Datetime());
            dsL2.post();
        }
        // 如果原始没有终点标识设置最后一条的EndProcess_为true
        dsL2.first();
        if (!dsL2.eof()) {
            // The check covers appended rows too, which were given EndProcess_ false, so the last
            // row is flagged only when no row at all is marked.
            Optional<DataRow> optional = dsL2.records().stream()
                    .filter(item -> item.getBoolean("EndProcess_"))
                    .findAny();
            if (optional.isEmpty()) {
                dsL2.last();
                dsL2.edit();
                dsL2.setValue("EndProcess_", true);
                dsL2.post();
            }
        }
    }

    /**
     * Deletes one route row by UID_. The part code is read before the delete so the BOM sync can
     * still find the part afterwards.
     */
    @DataValidate(value = "UID_", name = "UID")
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        EntityOne<TechnologicalProcessEntity> entityOne = EntityOne.open(handle, TechnologicalProcessEntity.class, where -> {
            where.eq("UID_", headIn.getInt("UID_"));
        });
        String partCode = entityOne.get().getPart_code_();
        entityOne.delete();
        updateBomL2(handle, partCode);
        return true;
    }

    /**
     * Replaces this part's route with a copy of another part's route. Step, hours and it_ are
     * carried over, while the part code, description and spec come from the target part.
     */
    @DataValidates({
            @DataValidate(value = "part_code_", name = "当前料号"),
            @DataValidate(value = "copy_part_code_", name = "复制的料号")
    })
    public boolean copy(IHandle handle, DataRow headIn) throws DataException {
        String copyPartCode = headIn.getString("copy_part_code_");
        String partCode = headIn.getString("part_code_");
        EntityMany<TechnologicalProcessEntity> currentMany = EntityMany.open(handle, TechnologicalProcessEntity.class, partCode);
        // 删除当前数据
        currentMany.deleteAll();

        EntityMany<TechnologicalProcessEntity> copyMany = EntityMany.open(handle, TechnologicalProcessEntity.class, copyPartCode);
        ArrayList<TechnologicalProcessEntity> list = new ArrayList<>();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        Optional<PartinfoEntity> partOption = partList.get(partCode);
        if(partOption.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
        }
        PartinfoEntity partInfo = partOption.get();
        String desc = partInfo.getDesc_();
        String spec = partInfo.getSpec_();
        for (TechnologicalProcessEntity entity : copyMany) {
            // Clearing UID_ makes the copied entities insert as new rows instead of pointing at
            // the source part's rows.
            entity.setUID_(null);
            entity.setPart_code_(partCode);
            entity.setDesc_(desc);
            entity.setSpec_(spec);
            list.add(entity);
        }
        currentMany.insert(list);
        updateBomL2(handle, partCode);
        return true;
    }

    /**
     * Lists one part's route with step and process names, sorted by it_. When ProcCode_ is given,
     * rows whose step belongs to another process are removed.
     */
    @DataValidate(name = "料号", value = "part_code_")
    public DataSet searchTechnologicalProcess(IHandle handle, DataRow headIn) throws DataException {
        Set<TechnologicalProcessEntity> set = EntityQuery.findMany(handle, TechnologicalProcessEntity.class, headIn.getString("part_code_"));
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        DataSet dataOut = new DataSet();
        for (TechnologicalProcessEntity entity : set) {
            dataOut.createDataRow().loadFromEntity(entity);
            String stepCode = entity.getStep_code_();
            String procCode = stepList.getOrDefault(WorkStepEntity::getProcCode_, stepCode);
            dataOut.setValue("proc_name_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
            dataOut.setValue("step_name_", stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode));
            if (headIn.hasValue("ProcCode_") && !headIn.getString("ProcCode_").equals(procCode)) {
                dataOut.delete();
            }
        }
        dataOut.setSort("it_");
        return dataOut.setOk();
    }


    /**
     * Resolves a dispatch number to its part through the work plan and the order line given by
     * OrdNo_ and OrdIt_. Returns part_code_ and a name in the head; a missing plan or order line
     * throws.
     */
    @DataValidate(value = "WKNo_", name = "派工单号")
    public DataSet queryPartByWKNo(IHandle handle, DataRow headIn) throws DataException {
        String wkNo = headIn.getString("WKNo_");
        Optional<WorkplanEntity> option = EntityQuery.findOne(handle, WorkplanEntity.class, wkNo);
        if (option.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), wkNo);
        }
        WorkplanEntity workPlan = option.get();
        Optional<OrdBodyEntity> ordbOption = EntityQuery.findOne(handle, OrdBodyEntity.class, workPlan.getOrdNo_(), String.valueOf(workPlan.getOrdIt_()));
        if (ordbOption.isEmpty()) {
            throw new DataQueryException(Lang.as("找不到订单编号：%s-%s"), workPlan.getOrdNo_(), String.valueOf(workPlan.getOrdIt_()));
        }
        String partCode = ordbOption.get().getPartCode_();
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        Optional<PartinfoEntity> partInfo = partList.get(partCode);
        // The name is "description,spec", or the description alone when spec is empty, or the part
        // code when the part is not in the cache.
        String partName;
        if (partInfo.isPresent()) {
            String desc = partInfo.get().getDesc_();
            String spec = partInfo.get().getSpec_();
            if(Utils.isEmpty(spec)) {
                partName = desc;
            } else {
                partName = String.join(",", desc, spec);
            }
        } else {
            partName = partCode;
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("part_name_", partName);
        dataOut.head().setValue("part_code_", partCode);
        return dataOut.setOk();
    }


    /**
     * Imports one route row whose step is given by name. The name must match exactly one work
     * step. The row is inserted only when the part is found, but the BOM sync runs in either case.
     */
    @DataValidate(value = "part_code_", name = "商品编号")
    public boolean importData(IHandle handle, DataRow headIn) throws DataException {
        String partCode = headIn.getString("part_code_");
        String stepName = headIn.getString("step_name_");
        Set<WorkStepEntity> stepSet = EntityQuery.findMany(handle, WorkStepEntity.class, (SqlWhere sqlWhere) -> {
            sqlWhere.eq("StepName_", stepName);
        });
        DataValidateException.stopRun(String.format(Lang.as("%s 工序不存在"), stepName), stepSet.isEmpty());
        DataValidateException.stopRun(String.format(Lang.as("%s 工序名称不唯一"), stepName), stepSet.size() > 1);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        Optional<PartinfoEntity> partInfo = partList.get(partCode);
        if (partInfo.isPresent()) {
            EntityMany.open(handle, TechnologicalProcessEntity.class, partCode).insert(item -> {
                PartinfoEntity entity = partInfo.get();
                item.setPart_code_(partCode);
                item.setDesc_(entity.getDesc_());
                item.setSpec_(entity.getSpec_());
                item.setStep_code_(stepSet.stream().findFirst().get().getStepCode_());
                item.setIt_(headIn.getInt("it_"));
                item.setDescription_(headIn.getString("description_"));
                item.setKey_(headIn.getBoolean("key_"));
                item.setStd_hour_(headIn.getDouble("std_hour_"));
                item.setQuantity_(headIn.getInt("quantity_"));
                item.setRemark_(headIn.getString("remark_"));
            });
        }
        updateBomL2(handle, partCode);
        return true;
    }


    /**
     * Returns the part's file links whose key2_ equals the step code, with filePath_ taken from
     * the link's url_ and fileName_ from its name_.
     */
    @DataValidates({
            @DataValidate(value = "part_code_", name = "商品编号"),
            @DataValidate(value = "step_code_", name = "工序代码")
    })
    public DataSet getStepFiles(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        String stepCode = headIn.getString("step_code_");
        DataSet dataSet = new DataSet();
        MyOss myOss = new MyOss(handle);
        DataSet ds = myOss.getFileLinkList(partCode, true);
        while (ds.fetch()) {
            if (stepCode.equals(ds.getString("key2_"))) {
                UrlRecord url = new UrlRecord();
                url.setSite(ds.getString("url_"));
                dataSet.append().copyRecord(ds.current());
                dataSet.setValue("filePath_", url.getSite());
                dataSet.setValue("fileName_", ds.getString("name_"));
            }
        }
        return dataSet.setOk();
    }

    /**
     * Entry point that passes this class to ServiceSign.buildSourceCode; no service method calls
     * it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTechnologicalProcess.class);
    }

}
