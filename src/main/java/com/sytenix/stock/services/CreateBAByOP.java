/*
 * Turns the output of a set of work-report rows into one material requisition document. The caller
 * fills the fields through the setters: init for the session, setDsOP with the report rows,
 * setOpNo and setDeptCode, the optional filters, setToFinal and setTbDate. It then calls createBA
 * or createBA_JiangShan, which differ only in the document date, and reads the new number back
 * through getBaNo. create first totals the needs per material in memory from the BOM, and writes
 * nothing when no material qualifies. Otherwise it writes the head, then one line per material,
 * and optionally confirms the document through a service call.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.sign.ManufactureServices;

/**
 * Writes the material requisition (领料单, BA in TranC2H/TranC2B) that a confirmed work report
 * consumed: the materials of the final BOM of every reported part (BOMB/BOML1, type blank or
 * MBOM), times the reported output. The requisition keeps the report number in ManageNo_.
 * setClass1 limits it to materials of that first class, setProcCode to materials of that process.
 */
public class CreateBAByOP extends Handle {
    /**
     * The report number, written as ManageNo_ on the head and as SrcNo_ on every line.
     */
    private String opNo;
    private String deptCode;
    /**
     * An empty value means no filter; the setters turn null into an empty string.
     */
    private String class1 = "";
    private String procCode = "";
    /**
     * The report rows, each supplying PartCode_ and OutNum_. These must be set before create runs,
     * since create reads them from the first row onward.
     */
    private MysqlQuery dsOP;
    /**
     * When true, create confirms the new document through the requisition status service;
     * otherwise the document stays a draft.
     */
    private boolean toFinal;
    private FastDate tbDate;
    /**
     * Empty until a document is written. A later call that finds no material leaves the previous
     * number in place.
     */
    private String baNo = "";

    /**
     * Must be called before create, whose queries and numbering run through this object's session.
     */
    public void init(IHandle handle) {
        this.setSession(handle.getSession());
    }

    public void createBA() throws DataException {
        create(new FastDate());
    }

    /** Like createBA, dated with the given business date (setTbDate). */
    public void createBA_JiangShan() throws DataException {
        // A null tbDate falls back to today, the same as createBA.
        create(tbDate != null ? tbDate : new FastDate());
    }

    private void create(FastDate date) throws DataException {
        // 材料编号 -> 需求数量
        Map<String, Double> items = new LinkedHashMap<>();
        // Holds the first BOM row seen for each material, which supplies name, spec, unit and
        // warehouse. Insertion order of the linked maps becomes the It_ order of the lines.
        Map<String, DataRow> infos = new LinkedHashMap<>();
        MysqlQuery bom = new MysqlQuery(this);
        dsOP.first();
        while (dsOP.fetch()) {
            double outNum = dsOP.getDouble("OutNum_");
            // Rows with zero or negative output contribute no material.
            if (outNum <= 0)
                continue;
            // One query object is reused for every report row; clear drops the previous statement
            // and result.
            bom.clear();
            bom.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
            bom.add("p.Desc_,p.Spec_,p.Unit_,p.CWCode_ from %s l1", "BOML1");
            bom.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOMB");
            bom.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
            var where = bom.addWhere()
                    .eq("b.CorpNo_", getCorpNo())
                    .eq("b.PartCode_", dsOP.getString("PartCode_"))
                    .eq("b.Final_", true);
            // The class and process filters apply only when set.
            if (!Utils.isEmpty(class1))
                where.eq("p.Class1_", class1);
            if (!Utils.isEmpty(procCode))
                where.eq("l1.ProcCode_", procCode);
            where.AND().or().eq("l1.BomType_", "").eq("l1.BomType_", "MBOM");
            where.build();
            bom.openReadonly();
            while (bom.fetch()) {
                // A zero base quantity is treated as 1, so the division below never divides by
                // zero.
                double baseNum = bom.getDouble("BaseNum_") == 0 ? 1 : bom.getDouble("BaseNum_");
                // For example, with outNum 100, AssNum_ 2, BaseNum_ 4, LoseRate_ 0.05 and
                // FixedLoss_ 3: 100 × 2 / 4 × 1.05 + 3 = 55.5. The fixed loss is added once per
                // report row and BOM line.
                double num = outNum * bom.getDouble("AssNum_") / baseNum * (1 + bom.getDouble("LoseRate_"))
                        + bom.getDouble("FixedLoss_");
                String partCode = bom.getString("PartCode_");
                // Needs for the same material from different BOM lines or report rows are summed
                // into one entry.
                items.merge(partCode, num, Double::sum);
                infos.putIfAbsent(partCode, bom.current());
            }
        }
        // No head or line is written, and baNo keeps its value.
        if (items.isEmpty())
            return;

        // The default warehouse is both the head's WHCode_ and the fallback for parts without
        // their own CWCode_.
        String whCode = DefaultCWCode.getString(this);
        baNo = BuildTBNo.CreateOfTB(this, TBType.BA);
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "TranC2H");
        // Filtering on the freshly built number gives an empty set, to which append adds the new
        // head row.
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", baNo).build();
        cdsTranH.open();
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.BA.name());
        cdsTranH.setValue("TBNo_", baNo);
        cdsTranH.setValue("ID_", Utils.newGuid());
        cdsTranH.setValue("TBDate_", date);
        cdsTranH.setValue("DeptCode_", deptCode);
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("ManageNo_", opNo);
        // Written as a draft and not final; only the optional service call below confirms it.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("AppUser_", getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select * from %s", "TranC2B");
        cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", baNo).build();
        cdsTranB.open();
        int it = 0;
        for (var item : items.entrySet()) {
            DataRow info = infos.get(item.getKey());
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", baNo);
            cdsTranB.setValue("It_", ++it);
            cdsTranB.setValue("PartCode_", item.getKey());
            cdsTranB.setValue("Desc_", info.getString("Desc_"));
            cdsTranB.setValue("Spec_", info.getString("Spec_"));
            cdsTranB.setValue("Unit_", info.getString("Unit_"));
            // The summed quantity is rounded only here, once per material.
            cdsTranB.setValue("Num_", Utils.roundTo(item.getValue(), -4));
            cdsTranB.setValue("CWCode_", Utils.isEmpty(info.getString("CWCode_")) ? whCode : info.getString("CWCode_"));
            cdsTranB.setValue("SrcNo_", opNo);
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
        }

        // Status_ 1 asks the service to confirm the document. stopRun throws with the service's
        // message when the call fails.
        if (toFinal) {
            ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(this,
                    DataRow.of("TBNo_", baNo, "Status_", 1));
            DataValidateException.stopRun(svr.message(), svr.isFail());
        }
    }

    public String getBaNo() {
        return baNo;
    }

    public void setOpNo(String opNo) {
        this.opNo = opNo;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public void setClass1(String class1) {
        this.class1 = class1 == null ? "" : class1;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode == null ? "" : procCode;
    }

    public void setDsOP(MysqlQuery dsOP) {
        this.dsOP = dsOP;
    }

    public void setToFinal(boolean toFinal) {
        this.toFinal = toFinal;
    }

    public void setTbDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }
}
