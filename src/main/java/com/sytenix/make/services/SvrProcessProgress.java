/*
 * Summarises production progress by process, with one row per management number and model, and one
 * column per enabled process. search first reads the company's processes to define the
 * Process1..ProcessN columns. It then loads work plans for unfinished final order lines and
 * attaches each plan's produced quantity from getProcNum. Finally it walks processes against work
 * plans to add order quantities and produced quantities into the matching row and column.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 制程进度汇总
 */
@Component
@Description("制程进度汇总")
public class SvrProcessProgress implements IService {
    
    public DataSet search(IHandle handle) {
        // 工序
        MysqlQuery query = new MysqlQuery(handle);
        // Only enabled processes are read, ordered by It_, so their order fixes which ProcessN
        // column each one gets.
        query.add("select Code_,Name_ from %s where CorpNo_='%s' and Disable_=0 order by It_",
                "BOMProcess", handle.getCorpNo());
        query.openReadonly();

        var dataOut = new DataSet();
        // Meta is kept so that the field list, with each process name set below as a column title,
        // goes out with the data.
        dataOut.setMeta(true);
        dataOut.head().setValue("ProcessTotal_", query.size());

        // 增加meta
        dataOut.fields().add("ModelCode_"); // 型号

        int i = 1;
        for (DataRow dataRow : query) {
            // Columns are numbered from 1 in process order, so the second process becomes
            // Process2.
            String fieldCode = "Process" + i;
            dataOut.fields().add(fieldCode);
            dataOut.fields(fieldCode).setName(dataRow.getString("Name_"));
            i++;
        }

        // 生产计划
        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select wp.TBNo_,wp.OrdNo_,wp.OrdIt_,wp.It_,wp.ProcCode_,");
        cdsTmp.add("b.MakeNum_,b.PartCode_,pi.ModelCode_,h.ManageNo_,h.OutDate_");
        cdsTmp.add("from %s wp", "WorkPlan");
        cdsTmp.add("inner join %s b on b.CorpNo_=wp.CorpNo_ and b.TBNo_=wp.OrdNo_ and b.It_=wp.OrdIt_", "OrdB");
        cdsTmp.add("and b.MKFinish_=0 and b.Final_=1");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=wp.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("inner join %s h on h.CorpNo_=wp.CorpNo_ and h.TBNo_=wp.OrdNo_", "OrdH");
        cdsTmp.add("where wp.CorpNo_='%s'", handle.getCorpNo());
        cdsTmp.add("and wp.ProcCode_ is not null and wp.ProcCode_<>'' and pi.ModelCode_ is not null and pi.ModelCode_<>''");
        cdsTmp.openReadonly();
        // 获取已生产数
        while (cdsTmp.fetch()) {
            // PW：生产制令单号
            String wpNo = cdsTmp.getString("TBNo_");
            // Adds a ProcNum value to each work plan row in memory, running one extra query per
            // row.
            cdsTmp.setValue("ProcNum", this.getProcNum(handle, wpNo));
        }

        // Holds order-line keys ("OrdNo-OrdIt") whose MakeNum_ is already in Num, so a line
        // planned under several processes is counted once.
        Set<String> set1 = new HashSet<>();
        // 汇总信息
        query.first();
        while (query.fetch()) {
            // The column for this process is taken from its record number, to line up with the
            // numbering in the first loop.
            String fieldCode = "Process" + query.recNo();
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                if (cdsTmp.getString("ProcCode_").equals(query.getString("Code_"))) {
                    String manageNo = cdsTmp.getString("ManageNo_");
                    String modelCode = cdsTmp.getString("ModelCode_");
                    String orderNo = cdsTmp.getString("OrdNo_");
                    int orderIt = cdsTmp.getInt("OrdIt_");
                    String orderKey = String.join("-", orderNo, String.valueOf(orderIt));
                    // Rows are keyed by management number plus model, and the first matching work
                    // plan creates the row and seeds Num.
                    if (!dataOut.locate("ManageNo_;ModelCode_", manageNo, modelCode)) {
                        dataOut.append();
                        dataOut.setValue("ManageNo_", manageNo);
                        dataOut.setValue("ModelCode_", modelCode);
                        dataOut.setValue("Num", cdsTmp.getDouble("MakeNum_")); // 排除多工序总数重复计算.
                        dataOut.setValue("OutDate_", cdsTmp.getString("OutDate_"));
                        set1.add(orderKey);
                    } else if (!set1.contains(orderKey)) {
                        set1.add(orderKey);
                        dataOut.setValue("Num", dataOut.getDouble("Num") + cdsTmp.getDouble("MakeNum_")); // 排除多工序总数重复计算.
                    }

                    dataOut.setValue(fieldCode, dataOut.getDouble(fieldCode) + cdsTmp.getDouble("ProcNum"));
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * 获取当前工序已生产数量
     */
    private double getProcNum(IHandle handle, String wpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.OutNum_) as Num_ from %s b", "ProDayB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        query.add("where b.CorpNo_='%s' and b.WPNo_='%s' and h.Status_>-1", handle.getCorpNo(), wpNo);
        query.openReadonly();
        // Sums OutNum_ from daily production lines for this work plan whose head status is above
        // -1, and the eof check yields 0.0 for an empty result.
        return query.eof() ? 0.0 : query.getDouble("Num_");
    }
}
