/*
 * Lists the lines of confirmed MK orders for one customer and management number within a date
 * range, optionally filtered by part classes, and adds to each line the numbers of its purchase
 * orders with Status_ 1. The lines come from one join of OrdH, OrdB and PartInfo. The purchase
 * heads are then fetched in a single query for all order numbers found and grouped by MakeNo_.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.entity.PurHeadEntity;

/**
 * 查询合并后的制令明细
 */
@SuppressWarnings("deprecation")
public class MakePlan_searchMergeMKDetails extends Handle {

    public MakePlan_searchMergeMKDetails(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();

        // Customer and management number are both required, so every query is limited to one
        // customer.
        DataValidateException.stopRun(Lang.as("请选择客户查询"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("请输入管理编号查询"), !headIn.hasValue("ManageNo_"));

        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", getCorpNo());
        builder.byBetween("h.TBDate_", headIn.getString("DateFrom_"), headIn.getString("DateTo_"));
        builder.byField("h.TB_", TBType.MK.name());
        builder.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        builder.byField("h.Final_", true);
        if (headIn.hasValue("Class1_")) {
            builder.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            builder.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            builder.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        builder.add("select h.TBNo_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_");
        builder.add("from %s h", "OrdH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        builder.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery query = builder.openReadonly();

        // 所有制令单号
        Set<String> tbNos = query.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
        // 按制令单号分组的采购单
        Map<String, List<PurHeadEntity>> map = new HashMap<>();
        // With no lines the purchase query is skipped, so no empty IN list is built, and the map
        // stays empty.
        if (!Utils.isEmpty(tbNos)) {
            map = EntityQuery.findMany(this, PurHeadEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("Status_", 1).in("MakeNo_", tbNos);
            }).stream().collect(Collectors.groupingBy(PurHeadEntity::getMakeNo_));
        }
        // Only lines whose order has purchases get DANos_, which holds their purchase numbers
        // joined with commas; for example, two purchases give one string with a comma between
        // them.
        while (query.fetch()) {
            String tbNo = query.getString("TBNo_");
            if (map.containsKey(tbNo)) {
                query.setValue("DANos_",
                        map.get(tbNo).stream().map(item -> item.getTBNo_()).collect(Collectors.joining(",")));
            }
        }
        // Returns the line query itself, marked with state 1, as the result.
        return query.setState(1);
    }

}
