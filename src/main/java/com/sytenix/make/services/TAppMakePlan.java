/*
 * Exposes production-plan, material-list and dispatch web methods. Nearly every method builds a
 * helper with the request handle and returns its execute(dataIn) result unchanged, so the
 * behaviour lives in those helpers. deleteWorkPlan alone turns a DataException into a DataSet
 * carrying the message. searchTotalMake runs its own query: it takes TBNo_ from each input row and
 * sums the needed and taken material per part across those orders, together with the part's stock
 * figures.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;

import com.sytenix.stock.services.WorkPlan_append;
import com.sytenix.stock.services.WorkPlan_batchAppend;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; the class keeps no fields, so calls share no state.
 */
@Component
@WebService(describe = "生产计划与制令用料管理")
public class TAppMakePlan implements IService {

    @WebMethod(" 查询：所有的标识为待派工的订单明细")
    public DataSet searchMake(IHandle handle, DataSet dataIn) throws DataException {
        // A new helper is built on each call, so nothing carries over between requests.
        return new MakePlan_Search(handle).execute(dataIn);
    }

    @WebMethod(" 查询：所有待派工的订单明细")
    public DataSet searchAllNotWork(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_SearchAllNotWork(handle).execute(dataIn);
    }

    @WebMethod(" 生产计划：变更制令数量、转单状态")
    public DataSet updateMakeNum(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_modify(handle).execute(dataIn);
    }

    @WebMethod(" 生产计划：更新生产交期")
    public DataSet updateMakeDate(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_updateMakeDate(handle).execute(dataIn);
    }

    @WebMethod(" 生产计划：批次排产")
    public DataSet batchMake(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_batchMake(handle).execute(dataIn);
    }

    @WebMethod(" 生产计划：查询合并MK明细")
    public DataSet searchMergeMKDetails(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_searchMergeMKDetails(handle).execute(dataIn);
    }

    @WebMethod(" 生产计划：合并MK单")
    public DataSet mergeMK(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_mergeMK(handle).execute(dataIn);
    }

    @WebMethod(" 生产计划：外购转采购")
    public DataSet createDA(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_createDA(handle).execute(dataIn);
    }

    @WebMethod(" 采购计划：变更结案状态")
    public DataSet updateFinish(IHandle handle, DataSet dataIn) throws DataException {
        return new MakePlan_finish(handle).execute(dataIn);
    }

    @WebMethod(" 手动增加：订单用料表")
    public DataSet appendMakeList(IHandle handle, DataSet dataIn) throws DataException {
        return new MakeList_append(handle).execute(dataIn);
    }

    @WebMethod(" 修改：订单用料表")
    public DataSet updateNeedNum(IHandle handle, DataSet dataIn) throws DataException {
        return new MakeList_modify(handle).execute(dataIn);
    }

    @WebMethod(" 删除：订单用料表")
    public DataSet deleteMakeList(IHandle handle, DataSet dataIn) throws DataException {
        return new MakeList_delete(handle).execute(dataIn);
    }

    @WebMethod(" 采购作业：更新用料转采购标记")
    public DataSet updatePurFlag(IHandle handle, DataSet dataIn) throws DataException {
        return new MakeList_updatePurFlag(handle).execute(dataIn);
    }

    @WebMethod(" 查询：派工明细")
    public DataSet download(IHandle handle, DataSet dataIn) throws DataException {
        return new WorkPlan_search(handle).execute(dataIn);
    }

    @WebMethod(" 手动增加：派工明细")
    public DataSet appendWorkPlan(IHandle handle, DataSet dataIn) throws DataException {
        // This helper and WorkPlan_batchAppend come from the stock services package, unlike the
        // helpers used by the other methods.
        return new WorkPlan_append(handle).execute(dataIn);
    }

    @WebMethod(" 批次增加：派工明细，将所有的订单数量，全部生成派工明细")
    public DataSet importMake(IHandle handle, DataSet dataIn) throws DataException {
        return new WorkPlan_batchAppend(handle).execute(dataIn);
    }

    @WebMethod(" 修改：派工明细")
    public DataSet updateWorkNum(IHandle handle, DataSet dataIn) throws DataException {
        return new WorkPlan_modify(handle).execute(dataIn);
    }

    @WebMethod(" 删除：派工明细，根据单号删除")
    public DataSet deleteWorkPlan(IHandle handle, DataSet dataIn) {
        // Only this method catches DataException; the other methods pass it on to the caller.
        try {
            return new WorkPlan_delete(handle).execute(dataIn);
        } catch (DataException e) {
            // The error goes back as a message on a fresh DataSet, without setting a state.
            return new DataSet().setMessage(e.getMessage());
        }
    }

    @WebMethod(" 修改：派工明细单价")
    public DataSet saveWorkPlanOriUP(IHandle handle, DataSet dataIn) throws DataException {
        return new WorkPlan_saveOriUP(handle).execute(dataIn);
    }

    @WebMethod(" 派工单拆分")
    public DataSet splitWorkNo(IHandle handle, DataSet dataIn) throws DataException {
        return new WorkPlan_splitWKNo(handle).execute(dataIn);
    }

    @WebMethod(" 获取派工单打印数据")
    public DataSet getPrintData(IHandle handle, DataSet dataIn) throws DataException {
        return new WorkPlan_PrintData(handle).execute(dataIn);
    }

    @WebMethod(" 查询：获得用料汇总")
    public DataSet searchTotalMake(IHandle handle, DataSet dataIn) throws DataException {
        // The input TBNo_ values are matched against MakeListB.OrdNo_, so input rows carry order
        // numbers; duplicates go into the IN list unchanged.
        List<Object> list = new ArrayList<>();
        dataIn.forEach(k -> {
            list.add(k.getString("TBNo_"));
        });
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select p.Class1_,p.Class2_,p.Class3_,m.PartCode_,");
        cdsTmp.add("p.Desc_,sum(m.NeedNum_) NeedNum_,sum(m.TakeNum_) TakeNum_,p.Unit_,p.Spec_,");
        cdsTmp.add("p1.Stock_,p1.PlanNum_,p1.PurNum_,p1.MaxStock_,p1.WarnNum_");
        cdsTmp.add("from %s m", "MakeListB");
        // Inner joins drop material lines whose part has no PartInfo or PartStock row, so those
        // parts are left out of the totals.
        cdsTmp.add("inner join %s p on m.CorpNo_=p.CorpNo_ and m.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("inner join %s p1 on p1.CorpNo_=p.CorpNo_ and p1.Code_=p.Code_", "PartStock");
        cdsTmp.addWhere().eq("m.CorpNo_", handle.getCorpNo()).in("m.OrdNo_", list).build();
        // Grouping on PartCode_ alone gives one row per part: NeedNum_ and TakeNum_ are summed,
        // and the other columns are read from the grouped rows.
        cdsTmp.add("group by PartCode_");
        cdsTmp.openReadonly();
        // State 1 marks success.
        return cdsTmp.setState(1).disableStorage();
    }
}
