/*
 * Produces bar-chart data of inventory value by first-level part class, along with the part of
 * that value counted as dull stock. When the menu list supplies sample data for CardStockData,
 * that data is returned as it is. Otherwise getStockData reads the non-zero stock rows of parts
 * whose Used_ is below 2 and prices each one. It sums stock times unit price per Class1_, and rows
 * whose last update is more than six months old also add to the dull amount. Classes are sorted by
 * value, and those from recNo 6 onward are merged into an "other" row.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;

@CardGroup("TMake")
@Component
@Description("库存数据（元）")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardStockData extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockData.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "库存数据（元）";

    /**
     * buildFields turns these annotations into the output column names for key_, stock_amount_ and
     * dull_amount_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类型")
        String key_;
        @Column(length = 20, name = "库存")
        double stock_amount_;
        @Column(length = 20, name = "呆滞")
        double dull_amount_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardStockData");
        // Sample data skips the query and is returned without the field names and meta added
        // below.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }
        DataSet dataSet = getStockData(handle);
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> dataSet.fields().add(field).setName(name));
        dataSet.setMeta(true);
        return dataSet.setOk();
    }

    @Description("库存数据")
    public DataSet getStockData(IHandle handle) throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Class1_,pi.InUP_,ps.Stock_,pi.PartSource_,pi.SupCode_,");
        query.add("ps.LastUpdate_,ps.AppDate_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        SqlWhere where = query.addWhere();
        where.eq("pi.CorpNo_", handle.getCorpNo());
        where.lt("pi.Used_", 2);
        where.neq("ps.Stock_", 0);
        where.build();
        DataSet ds = query.openReadonly().disableStorage();
        DataSet dataSet = new DataSet();
        Datetime now = new Datetime();
        while (ds.fetch()) {
            String class1 = ds.getString("Class1_");
            String partCode = ds.getString("Code_");

            //如果是自制件，取本月成本单价
            if (ds.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.自制件) {
                MysqlQuery costQuery = new MysqlQuery(handle);
                costQuery.add("select TotalUP_ from %s", "ProductCost");
                costQuery.addWhere().eq("CorpNo_", handle.getCorpNo())
                        .eq("YM_", new Datetime().getYearMonth())
                        .eq("PartCode_", partCode)
                        .build();
                DataSet costDs = costQuery.openReadonly().disableStorage();
                if (!costDs.eof())
                    ds.setValue("InUP_", costDs.getDouble("TotalUP_"));
            } else {
                //不是自制件，取供应商产品价格
                if (ds.current().hasValue("SupCode_")) {// 没有供应商时会异常，此处需判断
                    GetSupProductPrice price = new GetSupProductPrice(handle, ds.getString("SupCode_"));
                    price.prepare(partCode);
                    double inUp = price.of(partCode).orGetCDPrice(1).get();
                    // A zero supplier price keeps the PartInfo InUP_ rather than valuing the stock
                    // at nothing.
                    if (inUp != 0)
                        ds.setValue("InUP_", inUp);
                }
            }
            // locate either finds the class's row or a new zero row is appended, and in both cases
            // that row becomes the one the sums below add into.
            if (!dataSet.locate("Class1_", class1)) {
                dataSet.append()
                        .setValue("Class1_", class1)
                        .setValue("stock_amount_", 0)
                        .setValue("dull_amount_", 0);
            }

            // For example, a stock of 40 at a unit price of 2.5 adds 100 to the class's stock
            // amount.
            Double amount = ds.getDouble("Stock_") * ds.getDouble("InUP_");
            dataSet.setValue("stock_amount_", dataSet.getDouble("stock_amount_") + amount);
            // Age counts from LastUpdate_, or from AppDate_ when LastUpdate_ is empty; for
            // example, a row last updated seven months ago plus six months is still before now, so
            // its amount is also counted as dull.
            Datetime time = ds.getDatetime(ds.current().hasValue("LastUpdate_") ? "LastUpdate_" : "AppDate_");
            if (time.inc(Datetime.DateType.Month, 6).before(now)) {
                dataSet.setValue("dull_amount_", dataSet.getDouble("dull_amount_") + amount);
            }
        }
        // Sorting by stock value, largest first, puts the biggest classes at the lowest record
        // numbers.
        dataSet.setSort("stock_amount_ DESC");
        DataSet dataOut = new DataSet();
        dataSet.first();
        String unknownText = Lang.as("未知");
        String otherText = Lang.as("其他");
        while (dataSet.fetch()) {
            // Records with recNo below 6 each get their own output row, rounded to two decimals.
            if (dataSet.recNo() < 6) {
                dataOut.append();
                // A blank Class1_ is shown with the translated unknown label.
                dataOut.setValue("key_", dataSet.current().hasValue("Class1_") ? dataSet.getString("Class1_") : unknownText);
                dataOut.setValue("stock_amount_", Utils.roundTo(dataSet.getDouble("stock_amount_"), -2));
                dataOut.setValue("dull_amount_", Utils.roundTo(dataSet.getDouble("dull_amount_"), -2));
            } else {
                // No row is appended here: later classes add into the row appended last, which is
                // relabelled with the other text, and the sums are rounded to two decimals again
                // after each addition.
                dataOut.setValue("key_", otherText);
                dataOut.setValue("stock_amount_", Utils.roundTo(dataOut.getDouble("stock_amount_") + dataSet.getDouble("stock_amount_"), -2));
                dataOut.setValue("dull_amount_", Utils.roundTo(dataOut.getDouble("dull_amount_") + dataSet.getDouble("dull_amount_"), -2));
            }
        }
        return dataOut;
    }

}
