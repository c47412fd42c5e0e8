/*
 * Loads the first-level BOM lines of one product and groups them by process code. The caller sets
 * the product and then calls open. open gets a BOM number from getBomNo, which prefers the
 * customer's BOM over the standard one, then fills the map that getProcMap returns. That map stays
 * null until open succeeds.
 */
package com.sytenix.make.utils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import site.diteng.common.pdm.entity.BomL1Entity;

public class MakePlanBOMList extends Handle {
    private String product;
    private String cusCode;
    private Map<String, List<BomL1Entity>> procMap;

    public MakePlanBOMList(IHandle handle, String cusCode) {
        this.setSession(handle.getSession());
        this.cusCode = cusCode;
    }

    public void open() throws DataException {
        // Throws before any BOM lines load when neither a customer nor a standard BOM exists for
        // the product.
        var bomNo = this.getBomNo();
        // Keeps lines of that BOM whose AtCost_ is 0 or null and whose BomType_ is empty or MBOM,
        // then groups them by process code. Collectors.groupingBy throws NullPointerException on a
        // null process code.
        procMap = EntityMany.open(this, BomL1Entity.class, where -> {
            where.eq("TBNo_", bomNo)
                    .AND().eq("AtCost_", 0)
                    .or().isNull("AtCost_", true)
                    .AND().eq("BomType_", "").or().eq("BomType_", "MBOM");
        }).stream()
                .collect(Collectors.groupingBy(BomL1Entity::getProcCode_));
    }

    //若有客户BOM以客户BOM为准，若没有客户BOM以标准BOM为准
    private String getBomNo() throws DataQueryException {

        // With no customer code the customer lookup is skipped and only the standard BOM is tried.
        if (!Utils.isEmpty(cusCode)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select b.TBNo_ from %s b", "BOMB");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
            ds.addWhere().eq("b.CorpNo_", this.getCorpNo())
                    .eq("b.PartCode_", product)
                    .eq("b.Final_", true)
                    .eq("h.CusCode_", this.cusCode)
                    .build();
            ds.open();
            // Takes the first matching row if the customer has several final BOMs for the product.
            if (!ds.eof()) {
                return ds.getString("TBNo_");
            }
        }

        var ds = new MysqlQuery(this);
        ds.add("select b.TBNo_ from %s b", "BOMB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        // A standard BOM is one whose header has an empty or null customer code.
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.PartCode_", product)
                .eq("b.Final_", true)
                .AND().eq("h.CusCode_", "").or().isNull("h.CusCode_", true)
                .build();
        ds.open();
        // With no standard BOM either, a DataQueryException naming the product is thrown and
        // passed on by open.
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("商品料号 %s 不存在BOM，请确认！"), product);
        }
        return ds.getString("TBNo_");
    }

    public String getProduct() {
        return product;
    }


    public void setProduct(String product) {
        this.product = product;
    }

    public Map<String, List<BomL1Entity>> getProcMap() {
        return procMap;
    }

    public void setProcMap(Map<String, List<BomL1Entity>> procMap) {
        this.procMap = procMap;
    }

}
