/*
 * Searches effective production order lines across orders that still have work to schedule,
 * filtered by optional head fields. It builds one query over OrdH, OrdB, PartStock and PartInfo,
 * and registered plugins can replace the default work-quantity filter and column and add their own
 * joins. For corps 204006 and 214011 it then adds each row's main-material stock, read through the
 * BOM, and for 214011 it also recomputes WorkNum_.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import site.diteng.common.admin.config.CustomerList;

public class MakePlan_SearchAllNotWork extends Handle {

    public MakePlan_SearchAllNotWork(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataQueryException {
        DataRow headIn = dataIn.head();
        Datetime tBDate_From = headIn.getFastDate("TBDate_From");
        Datetime tBDate_To = headIn.getFastDate("TBDate_To");
        BuildQuery f;
        // Whether any plugin is registered decides, further down, if the built-in ToMK_ and
        // WorkNum_ logic is used or the plugins supply their own.
        List<Plugin_MakePlan_SearchAllNotWork_execute> plugins = PluginFactory.getPlugins(this,
                Plugin_MakePlan_SearchAllNotWork_execute.class);

        f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // The date range applies only when both ends are given; a single bound is ignored.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            f.byBetween("h.TBDate_", tBDate_From, tBDate_To);
        }
        // When the customer plugin tested here is enabled, only orders whose ToDA_ is not 0 are
        // searched.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            f.byParam("h.ToDA_<>0");
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // 支持多个逗号进行搜索的功能
            if (headIn.getString("ManageNo_").contains(",")) {
                // A comma-separated ManageNo_ becomes a regexp alternation; for example "A01,B02"
                // turns into "A01|B02" after the trailing bar is cut off.
                StringBuilder build = new StringBuilder();
                for (String str : headIn.getString("ManageNo_").split(",")) {
                    build.append(str).append("|");
                }
                f.byParam(String.format("h.ManageNo_ regexp '%s'",
                        Utils.safeString(build.toString().substring(0, build.toString().length() - 1))));
            } else {
                f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartType_")) {
            f.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        }
        if (headIn.hasValue("OweStatus_")) {
            f.byField("h.OweStatus_", headIn.getInt("OweStatus_"));
        }

        // Both filters always apply: only effective orders, and only lines whose MKFinish_ is 0.
        f.byField("h.Final_", 1);// 仅查询生效的单号
        f.byField("b.MKFinish_", 0);
        if (plugins.isEmpty()) {
            f.byField("b.ToMK_", 1);
            // 帐套214011未指定ShowAll时显示所有订单
            if (headIn.getBoolean("ShowAll") || !"214011".equals(getCorpNo())) {
                // The positive-work-quantity filter is skipped only for corp 214011 when ShowAll
                // is not set, so those searches also return fully planned lines.
                f.byParam("(b.MakeNum_-b.PlanNum_+b.BackNum_) > 0");
            }
        } else {
            // Plugins take over the where conditions entirely, including any ToMK_ or quantity
            // filter.
            plugins.forEach(plugin -> plugin.execute_addWhere(f, headIn));
        }

        f.add("select b.TBNo_ as OrdNo_,b.It_ as OrdIt_,b.ToMK_,b.Desc_,b.Spec_,b.Unit_,b.Final_,");
        f.add("b.PartCode_,h.ManageNo_,h.DeptCode_,ps.Stock_,pi.PartType_,b.BackNum_,h.OutDate_,");
        // The select list ends in a comma here, so whatever is added next, the default WorkNum_ or
        // the plugin columns, must supply the following column.
        f.add("b.MakeNum_,b.PlanNum_,h.CusCode_,");
        if (plugins.isEmpty()) {
            f.add("(b.MakeNum_-b.PlanNum_+b.BackNum_) as WorkNum_");
        } else {
            plugins.forEach(plugin -> plugin.execute_addSelect(f));
        }
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Plugin joins are appended after the four fixed joins, so they can refer to the aliases
        // h, b, ps and pi.
        plugins.forEach(plugin -> plugin.execute_addJoin(f));

        MysqlQuery query = f.openReadonly();
        boolean is204006 = "204006".equals(getCorpNo());
        boolean is214011 = "214011".equals(getCorpNo());
        if (is204006 || is214011) {
            // Distinct part codes are collected so that the BOM stock lookup runs as one query for
            // all returned rows.
            List<String> partCode = f.dataSet().records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
            DataSet mainMaterialStock = getMainMaterialStock(partCode);
            query.first();
            while (query.fetch()) {
                // Each row takes the first matching stock row for its part code, found by a linear
                // scan of the lookup result; with no match the stock is set to 0.
                OptionalDouble stock = mainMaterialStock
                        .records()
                        .stream()
                        .filter(item -> query.getString("PartCode_").equals(item.getString("PartCode_")))
                        .mapToDouble(item -> item.getDouble("Stock_"))
                        .findFirst();

                // 如果没有找到stock,则设置为0
                query.setValue("MainMaterialStock", !stock.isPresent() ? 0 : stock.getAsDouble());
                if (is214011) {
                    // For 214011 WorkNum_ ignores BackNum_ and is formatted with the "#" pattern,
                    // then clamped at zero. For example, MakeNum_ 5 and PlanNum_ 8 give -3, stored
                    // as 0.
                    query.setValue("WorkNum_", Utils.formatFloat("#", query.getDouble("MakeNum_") - query.getDouble("PlanNum_")));
                    if (query.getDouble("WorkNum_") < 0) {
                        query.setValue("WorkNum_", 0);
                    }
                }
            }
        }
        return query.setState(1);
    }

    /**
     * 获取主料库存
     *
     * @param partCode
     * @return
     */
    private DataSet getMainMaterialStock(List<String> partCode) {
        // An empty list returns an empty result without querying, and execute then sets every
        // MainMaterialStock to 0.
        if (Utils.isEmpty(partCode))
            return new DataSet();

        MysqlQuery ds = new MysqlQuery(this);
        // The stock returned is that of the BOML1 component part, while PartCode_ is the finished
        // part from BOMB, so each finished part maps to its component's stock.
        ds.add("select ps.Stock_,b.PartCode_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s ps on l1.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
        // Only effective BOMs of the listed parts are used, and the BomType_ condition accepts
        // either an empty type or MBOM.
        ds.addWhere()
                .eq("b.CorpNo_", ds.getCorpNo())
                .in("b.PartCode_", partCode)
                .eq("b.Final_", 1)
                .AND()
                .eq("l1.BomType_", "")
                .or()
                .eq("l1.BomType_", "MBOM")
                .build();
        ds.open();
        return ds.setState(1);
    }

    /**
     * 插件扩展点
     *
     */
    public interface Plugin_MakePlan_SearchAllNotWork_execute extends Plugin {
        /**
         * execute calls these hooks in this order: where conditions, then select columns, then
         * joins. All three are used only when at least one plugin is registered.
         */
        public void execute_addWhere(BuildQuery f, DataRow dataIn);
        
        public void execute_addSelect(BuildQuery f);
        
        public void execute_addJoin(BuildQuery f);
    }
}
