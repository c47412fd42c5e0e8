/*
 * Builds material-requisition detail rows for dispatch orders (work plans). For each requested
 * plan, downloadBom loads the plan with its order head and line, and rejects closed orders or
 * repeat requisitions. It then exports the product's BOM scaled to the make quantity, keeps only
 * the wanted process, shifts quantities onto logged substitute parts, and fills part, stock,
 * warehouse-manager and order fields. process merges every plan's rows into one sorted set. When
 * process filtering leaves no BOM rows, downloadBom writes ToBA_ = 2 back to the plan.
 * getMakelistB separately reads an order's material list joined with part data.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.entity.WPProcDetailEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.StockCWListEntity;

@Component
@Description("通过派工单查询BOM表")
public class SvrMakePlanSearchBOMByProcess
        extends CustomEntityService<EmptyEntity, SvrMakePlanSearchBOMByProcess.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * Each input row names one dispatch order. A non-null Num_ replaces the plan's own quantity
     * and also lets the duplicate-requisition checks pass. ProcCode_ selects a process only when
     * the plan has none of its own.
     */
    @Strict(false)
    public static class DataInEntity extends CustomEntity {
        @Column(name = "派工单号", nullable = false)
        String TBNo_;
        @Column(name = "数量", nullable = true)
        Double Num_;
        @Column(name = "制程代码", nullable = true)
        String ProcCode_;
    }

    /**
     * The three corporation options are read once and reused for every row. An exception from any
     * row aborts the whole call, so no partial result is returned.
     */
    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<DataInEntity> bodyIn) throws DataException {

        DataSet dataOut = new DataSet();

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        String defaultCWCode = DefaultCWCode.getString(handle);
        boolean scanQrcode = EnableScanWPQRCode.isOn(handle);
        for (DataInEntity entity : bodyIn) {
            dataOut.appendDataSet(downloadBom(handle, entity.TBNo_,
                    enableMakelistbByIt, defaultCWCode, entity.Num_, entity.ProcCode_, scanQrcode));
        }
        // 按照派工单从小到大，再按照制程名称从大到小
        dataOut.setSort(new String[]{"WKNo_", "ProcName_ desc"});
        return dataOut.setOk();
    }

    /**
     * The returned rows are the exported BOM rows, rewritten in place as requisition fields. An
     * empty set is returned, and the plan is saved with ToBA_ = 2, when process filtering removes
     * every row.
     */
    public static DataSet downloadBom(IHandle handle, String tbNo,
                                      boolean enableMakelistbByIt, String defaultCWCode, Double num, String searchProcCode, boolean scanQrcode) throws DataException {
        EntityOne<WorkplanEntity> workOne = EntityOne.open(handle, WorkplanEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        WorkplanEntity workPlan = workOne.get();
        // For example, with num null and a plan Num_ of 50, the BOM is exported for 50.
        double makeNum = num != null ? num : workPlan.getNum_();

        OrdHeadEntity ordHeadEntity = EntityQuery.findOne(handle, OrdHeadEntity.class, workPlan.getOrdNo_())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), workPlan.getOrdNo_()));
        OrdBodyEntity ordBodyEntity = EntityQuery.findOne(handle, OrdBodyEntity.class, workPlan.getOrdNo_(), workPlan.getOrdIt_().toString())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), workPlan.getOrdNo_(), workPlan.getOrdIt_()));

        // An order line whose MKFinish_ equals 2 stops the request before any query is run.
        DataValidateException.stopRun(String.format(Lang.as("订单 %s-%s 已经结案，不允许生成领料单！"), ordBodyEntity.getTBNo_(), ordBodyEntity.getIt_()),
                ordBodyEntity.getMKFinish_() == 2);

        // 判断是否领过料
        boolean toBA = false;
        // A plan with its own process uses its plan-level flag. Otherwise, when QR scanning is on
        // and a process was given, the per-process detail status is checked right here, and toBA
        // stays false so the later plan-level check cannot fire.
        if (Utils.isNotEmpty(workPlan.getProcCode_())) toBA = workPlan.getToBA_() == 1;
        else{
            if (scanQrcode && Utils.isNotEmpty(searchProcCode)) {
                EntityOne<WPProcDetailEntity> entityWPDetail = EntityOne.open(handle, WPProcDetailEntity.class, tbNo, searchProcCode);
                DataValidateException.stopRun(String.format(Lang.as("派工单号：%s，制程 %s 已生成领料单，不允许重复生成领料单"), tbNo, searchProcCode),
                        entityWPDetail.isPresent() && entityWPDetail.get().getStatus_() == WPProcDetailEntity.ProcStatusEnum.已领料 && num == null);
            }else {
                toBA = workPlan.getToBA_() == 1;
            }
        }
        // Because the check needs num == null, an explicit quantity always bypasses it and allows
        // a repeat requisition.
        DataValidateException.stopRun(String.format(Lang.as("派工单号：%s 已生成领料单，不允许重复生成领料单。"), tbNo),
                toBA && num == null);


        // 订单材料清单
        MysqlQuery dsMake = new MysqlQuery(handle);
        // dsMake holds the whole order's material list; it is read only by the plugin branch that
        // drops zero-need parts.
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s'", handle.getCorpNo(), workPlan.getOrdNo_());
        dsMake.open();

        // 代用料统计
        MysqlQuery dsLog = new MysqlQuery(handle);
        // Purchase-type replacements are summed per original/substitute pair; with
        // enableMakelistbByIt on, only this order line's replacements count.
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", handle.getCorpNo(), workPlan.getOrdNo_());
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        if (enableMakelistbByIt) {
            dsLog.add("and OrdIt_=%s", workPlan.getOrdIt_());
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();

        //导出配料表
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(handle, DataRow.of("product", ordBodyEntity.getPartCode_(), "makeNum", makeNum, "cusCode", ordHeadEntity.getCusCode_())).elseThrow();
        String descSpec = ordBodyEntity.getDesc_() + "，" + ordBodyEntity.getSpec_();
        // For the corporation code checked here, an empty BOM is not an error and the method goes
        // on with no rows.
        if (dsDetail.size() == 0 && !"184022".equals(handle.getCorpNo())) {
            throw new DataQueryException(Lang.as("单号 %s 产品 【%s】 BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"),
                    new Object[]{workPlan.getOrdNo_(), descSpec});
        }

        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // The plan's own ProcCode_ takes precedence over the searched one. Rows with a blank
        // ProcCode_ survive the filter, so they are issued with every process.
        String procCodeEQ = Utils.isEmpty(workPlan.getProcCode_()) ? searchProcCode : workPlan.getProcCode_();
        if (Utils.isNotEmpty(procCodeEQ)) {
            dsDetail.first();
            while (dsDetail.fetch()) {
                String procCode = dsDetail.getString("ProcCode_");
                if (!Utils.isBlank(procCode) && !procCode.equals(procCodeEQ)) {
                    dsDetail.delete();
                }
            }

            dsDetail.first();
            // first() resets the cursor after deleting while fetching; the size check then detects
            // that nothing belongs to this process.
            if (dsDetail.size() == 0) {
                workPlan.setToBA_(2);
                workOne.post(workPlan);
                return new DataSet();
            }
        }

        //代用料替换
        if (!dsLog.eof()) {
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_");
                String partCode = dsLog.getString("PartCode_");
                if (dsDetail.locate("PartCode_", partCode)) {
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode = dsDetail.getString("CWCode_");
                    String remark = dsDetail.getString("Remark_");
                    double detailNum = dsDetail.getDouble("Num_");
                    double logNum = dsLog.getDouble("Num_");
                    if (detailNum - logNum <= 0) {
                        dsDetail.setValue("Num_", 0);
                    } else {
                        dsDetail.setValue("Num_", detailNum - logNum);
                    }
                    if (dsDetail.locate("PartCode_", rePartCode)) {
                        dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + (detailNum > logNum ? logNum : detailNum));
                    } else {
                        // A new substitute row copies the original's process, warehouse and
                        // remark, so it passes the same later filters and defaults.
                        dsDetail.append();
                        dsDetail.setValue("PartCode_", rePartCode);
                        dsDetail.setValue("Num_", detailNum > logNum ? logNum : detailNum);
                        dsDetail.setValue("ProcCode_", reprocCode);
                        dsDetail.setValue("CWCode_", cwCode);
                        dsDetail.setValue("Remark_", remark);
                    }
                }
            }
        }

        // With the customer plugin checked here, BOM parts whose material-list entry has NeedNum_
        // 0 are removed.
        if (!dsMake.eof() && PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            dsMake.first();
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_")) && dsMake.getDouble("NeedNum_") == 0) {
                    dsDetail.delete();
                }
            }
        }

        // All part codes are registered before any lookup, so the later per-row lookup can use the
        // prepared batch.
        GetPartInfo partInfo = new GetPartInfo(handle);
        for (var rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            partInfo.prepare(partCode);
        }

        //如果配料仓库为空，则使用配置项中的默认仓库
        dsDetail.first();
        while (dsDetail.fetch()) {
            // Only an exactly empty warehouse code is replaced by the default.
            if ("".equals(dsDetail.getString("CWCode_"))) dsDetail.setValue("CWCode_", defaultCWCode);
        }

        UserList userList = Application.getBean(UserList.class);
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(handle, StockCWListEntity.class);

        //t_bom_list 转换成 工单领料单 字段
        dsDetail.first();
        while (dsDetail.fetch()) {
            String partCode = dsDetail.getString("PartCode_");
            PartinfoEntity part = partInfo.lookup(partCode);
            dsDetail.setValue("Desc_", part.getDesc_());
            dsDetail.setValue("Spec_", part.getSpec_());
            dsDetail.setValue("Unit_", part.getUnit_());
            // A BoxNum_ of 0 would give a zero conversion rate, so 1 is used instead.
            dsDetail.setValue("Rate1_", part.getBoxNum_() == 0.00 ? 1 : part.getBoxNum_());
            dsDetail.setValue("CostUP_", part.getCostUP_());
            dsDetail.setValue("OriUP_", part.getInUP_());

            String cwCode = dsDetail.getString("CWCode_");
            // Current stock is queried once per row, for that row's part and warehouse.
            dsDetail.setValue("CurStock_", GetStockDetail.getStockNum(handle, partCode, cwCode));

            // 设置仓库负责人
            String manageCode = cwList.getOrDefault(StockCWListEntity::getManageCode_, cwCode);
            String manageName = userList.getName(manageCode);

            dsDetail.setValue("ManageCode_", manageCode);
            dsDetail.setValue("ManageName_", manageName);

            // 生成领料对应订单信息
            dsDetail.setValue("OrdNo_", workPlan.getOrdNo_());
            dsDetail.setValue("OrdIt_", workPlan.getOrdIt_());
            // WKNo_ is one of process's sort keys, so rows from the same dispatch order sort
            // together.
            dsDetail.setValue("WKNo_", tbNo);
            // 特殊处理，将小数点位数精度改为0
            if ("214007".equals(handle.getCorpNo())) {
                if ("半成品".equals(dsDetail.getString("Class1_"))) {
                    dsDetail.setValue("Num_", (int) dsDetail.getDouble("Num_"));
                }
            }

            // 设置制程名称
            String procCode = dsDetail.getString("ProcCode_");
            // ProcName_ feeds the descending secondary sort in process.
            dsDetail.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));

            // 特定客户：有轴数时计算单根重量、单根长度
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                // A zero AxleNum_ skips the per-axle values, which avoids dividing by zero.
                if (dsDetail.getDouble("AxleNum_") != 0.0) {
                    // 算计单根重量
                    dsDetail.setValue("SingleWeight_", Utils.roundTo(dsDetail.getDouble("Num_") / dsDetail.getDouble("AxleNum_"), -2));
                    if (part.getVolume_() != null && part.getVolume_() != 0.0) {
                        // 算计单根长度
                        double length = (dsDetail.getDouble("SingleWeight_") * 1000 / part.getVolume_()) * 1000;
                        dsDetail.setValue("SingleLength_", Utils.ceil(length));
                    }
                }
            }

        }
        return dsDetail;
    }

    /**
     * The inner join leaves out material-list parts that have no PartInfo row. NeedNum_ is
     * returned as Num_ and InUP_ as OriUP_, matching the field names downloadBom produces.
     */
    public static DataSet getMakelistB(IHandle handle, String ordNo) {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ml.PartCode_,ml.NeedNum_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.add("where ml.CorpNo_='%s' and ml.OrdNo_='%s'", handle.getCorpNo(), ordNo);
        ds.open();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.setValue("PartCode_", ds.getString("PartCode_"));
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("OriUP_", ds.getDouble("InUP_"));
            dataSet.setValue("Num_", ds.getDouble("NeedNum_"));
            dataSet.setValue("CWCode_", ds.getString("CWCode_"));
        }
        return dataSet;
    }
}
