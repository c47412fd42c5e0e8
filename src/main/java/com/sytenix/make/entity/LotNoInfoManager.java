/*
 * Keeps, per company, the list of lot-barcode fields (order, field code, title, visible flag) in
 * one MongoDB document, seeding it from built-in defaults. The constructor fills the in-memory
 * defines list through init and addItem. saveToMongo overwrites the company document's columns_
 * child list with defines. loadLotNoInfo reads columns_ back, calling saveToMongo first whenever
 * the document or its list is empty. After delete removes the document, the next load reseeds it
 * from the current defines.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.config.MongoTable;

@LastModified(name = "李明", date = "2024-04-12")
public class LotNoInfoManager {

    /**
     * Supplies the company code for every query and the database connection for MongoQuery.
     */
    private IHandle handle;
    /**
     * In-memory default list, numbered from 1 in the order items were added; it is not reloaded
     * from MongoDB.
     */
    private List<LotNoInfo> defines;

    public LotNoInfoManager(IHandle handle) {
        this.handle = handle;
        defines = new ArrayList<>();
        // init must run after defines is created, because addItem appends to it.
        init();
    }

    /**
     * Adds the 16 built-in fields, so the first item gets number 1 and the last gets 16; titles go
     * through Lang.as for the current language.
     */
    private void init() {
        addItem("Desc_", Lang.as("品名"), true);
        addItem("Spec_", Lang.as("规格"), true);
        addItem("Brand_", Lang.as("客户信息"), false);
        addItem("OldBarcode_", Lang.as("客户料号"), false);
        addItem("PartCode_", Lang.as("内部料号"), false);
        addItem("Class1_", Lang.as("大类"), false);
        addItem("Class2_", Lang.as("中类"), false);
        addItem("Class3_", Lang.as("系列"), false);
        addItem("Num_", Lang.as("数量"), true);
        addItem("Unit_", Lang.as("单位"), true);
        addItem("FK_", Lang.as("宽幅"), true);
        addItem("JTS_", Lang.as("接头数"), true);
        addItem("Worker_", Lang.as("操作员"), false);
        addItem("TBDate_", Lang.as("生产日期"), true);
        addItem("WarrantyDay_", Lang.as("保质期"), true);
        addItem("Remark_", Lang.as("备注"), true);
    }

    /**
     * Returns what is stored for the company, which can differ from defines if the stored list was
     * saved from a different default set.
     */
    public List<LotNoInfo> loadLotNoInfo() {
        MongoQuery ds = new MongoQuery(handle);
        ds.add("select * from %s", MongoTable.getLotNoInfo());
        ds.add("where corpNo_='%s'", handle.getCorpNo());
        ds.open();
        // No document for this company yet: write the defaults, then reopen so ds points at the
        // new document.
        if (ds.eof()) {
            saveToMongo();
            ds.open();
        }

        DataSet dataSet = ds.getChildDataSet("columns_");
        // The document exists but its column list is empty, so the defaults are written into it
        // and the child list is read again from a fresh open.
        if (dataSet.eof()) {
            saveToMongo();
            ds.open();
            dataSet = ds.getChildDataSet("columns_");
        }

        List<LotNoInfo> list = new ArrayList<>();
        dataSet.forEach(item -> {
            LotNoInfo lot = new LotNoInfo();
            lot.setIt_(item.getInt("it_"));
            lot.setField_(item.getString("field_"));
            lot.setTitle_(item.getString("title_"));
            lot.setShow_(item.getBoolean("show_"));
            list.add(lot);
        });
        return list;
    }

    /**
     * Returns this so calls can be chained. The number is size plus one, so the first call after
     * construction gets 17. A repeated field code is not checked and gets its own entry.
     */
    public LotNoInfoManager addItem(String field, String title, boolean show) {
        LotNoInfo lot = new LotNoInfo();
        lot.setIt_(defines.size() + 1);
        lot.setField_(field);
        lot.setTitle_(title);
        lot.setShow_(show);
        defines.add(lot);
        return this;
    }

    /**
     * Only returns true. It edits the existing company document or appends a new one tagged with
     * corpNo_, then replaces its whole column list with defines.
     */
    public boolean saveToMongo() {
        MongoQuery ds = new MongoQuery(handle);
        ds.add("select * from %s", MongoTable.getLotNoInfo());
        ds.add("where corpNo_='%s'", handle.getCorpNo());
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("corpNo_", handle.getCorpNo());
        } else {
            ds.edit();
        }
        DataSet columns = ds.getChildDataSet("columns_");
        // Clearing first makes the stored list match defines exactly, with no rows left from an
        // earlier save.
        if (columns != null) {
            columns.clear();
        } else {
            columns = new DataSet();
        }
        for (LotNoInfo lotNo : defines) {
            columns.append();
            columns.setValue("it_", lotNo.it_);
            columns.setValue("field_", lotNo.field_);
            columns.setValue("title_", lotNo.title_);
            columns.setValue("show_", lotNo.show_);
        }
        // Orders the child rows by number before they are attached and posted.
        columns.setSort("it_");
        // Attaching the list is needed when a new DataSet was built above, since that one is not
        // yet part of ds.
        ds.setChildDataSet("columns_", columns);
        ds.post();
        return true;
    }

    /**
     * Removes the company's document if one exists and does nothing otherwise.
     */
    public void delete() {
        MongoQuery ds = new MongoQuery(handle);
        ds.add("select * from %s", MongoTable.getLotNoInfo());
        ds.add("where corpNo_='%s'", handle.getCorpNo());
        ds.open();
        if (!ds.eof()) {
            ds.delete();
        }
    }

    /**
     * Returns the manager's own list, not a copy, so changes to it alter what saveToMongo writes.
     */
    public List<LotNoInfo> getDefines() {
        return defines;
    }

    /**
     * Inner (non-static) class, so each instance belongs to a manager; the manager reads its
     * private fields directly when saving.
     */
    public class LotNoInfo extends CustomEntity {
        //物料条码字段显隐
        @Column(name = "序号", length = 20, nullable = false)
        private int it_;
        @Column(name = "字段代码", length = 20, nullable = false)
        private String field_;
        @Column(name = "字段名称", length = 20, nullable = false)
        private String title_;
        @Column(name = "显示否", length = 1, nullable = false)
        private boolean show_;


        public int getIt_() {
            return it_;
        }

        public void setIt_(int it_) {
            this.it_ = it_;
        }

        public String getField_() {
            return field_;
        }

        public void setField_(String field_) {
            this.field_ = field_;
        }

        public String getTitle_() {
            return title_;
        }

        public void setTitle_(String title_) {
            this.title_ = title_;
        }

        public boolean isShow_() {
            return show_;
        }

        public void setShow_(boolean show_) {
            this.show_ = show_;
        }
    }
}
