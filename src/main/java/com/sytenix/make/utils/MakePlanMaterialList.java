/*
 * Expands one make-plan row into material demand rows for a single process. addMaterial reads the
 * plan row by department, line, process, order, item and online date, then gets the order's
 * customer. It opens the product's BOM through MakePlanBOMList and builds one material row per BOM
 * line of that process, with part details, a required date and quantities. If the BOM can't be
 * opened, it marks the plan row and the order line with error code 3 instead. On success it flags
 * the plan row as converted and inserts the material rows.
 */
package com.sytenix.make.utils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.make.entity.MakeMaterialEntity;
import com.sytenix.make.entity.MakePlanEntity;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

public class MakePlanMaterialList extends Handle {

    private String deptCode;
    private String lineCode;

    public MakePlanMaterialList(IHandle handle, String deptCode, String lineCode) {
        this.setSession(handle.getSession());
        this.deptCode = deptCode;
        this.lineCode = lineCode;
    }

    public void addMaterial(String procCode, String ordNo, int ordIt, FastDate onlineDate, EntityOne<OrdBodyEntity> openB) {
        // Key values must follow the entity's key order; the first loaded row is the plan row that
        // gets updated.
        var entityOne = EntityMany.open(this, MakePlanEntity.class, new String[]{this.deptCode, this.lineCode, procCode, ordNo, String.valueOf(ordIt), onlineDate.getDate()});
        var mpEntity = entityOne.get(0);
        var partCode = mpEntity.getPart_code_();
        double makeNum = mpEntity.getNum_();
        var cusCode = EntityOne.open(this, OrdHeadEntity.class, ordNo).get().getCusCode_();

        var bom = new MakePlanBOMList(this, cusCode);
        bom.setProduct(partCode);
        try {
            // A BOM lookup failure ends the call after recording error code 3, with no material
            // rows written.
            bom.open();
        } catch (DataException e) {
            mpEntity.setErr_code_(3);
            openB.update(item -> {
                item.setErrorCode_(3);
            });
            entityOne.post(mpEntity);
            return;
        }
        var partProcMap = bom.getProcMap();

        var mList = partProcMap.get(procCode);
        // When the BOM has no lines for this process nothing is written and the plan row keeps its
        // converted flag unset.
        if (mList == null) {
            return;
        }
        List<MakeMaterialEntity> items = new ArrayList<>();
        for (var entity : mList) {
            var mPartCode = entity.getPartCode_();
            var partEntity = EntityQuery.findOne(this, PartinfoEntity.class, mPartCode).get();
            var material = new MakeMaterialEntity();
            material.setCorp_no_(getCorpNo());
            material.setDept_code_(this.deptCode);
            material.setLine_code_(this.lineCode);
            material.setMake_no_(ordNo);
            material.setMake_it_(ordIt);
            material.setOnline_date_(onlineDate);
            material.setProcess_code_(procCode);
            material.setMake_num_(makeNum);

            material.setPart_code_(mPartCode);
            material.setDesc_(partEntity.getDesc_());
            material.setSpec_(partEntity.getSpec_());
            material.setUnit_(partEntity.getUnit_());
            material.setPur_cycle_(partEntity.getPurFrontDay_());
            material.setQc_cycle_(partEntity.getQCCycle_());
            // Required date is the online date moved back by the QC cycle in whole days; e.g.
            // online on the 10th with a QC cycle of 3 gives the 7th.
            FastDate reqDate = onlineDate.inc(Datetime.DateType.Day, -partEntity.getQCCycle_().intValue()).toFastDate();
            material.setReq_date_(reqDate);
            // Per-unit usage is AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_, rounded to 6
            // decimals. BaseNum_ is used with its fraction. Example: 2 / 1 × 1.05 + 0.1 = 2.2.
            material.setBase_num_(Utils.roundTo(entity.getAssNum_() / entity.getBaseNum_().doubleValue() * (1.0 + entity.getLoseRate_()) + entity.getFixedLoss_(), -6));
            // Total usage is plan quantity times per-unit usage, rounded to 4 decimals; e.g. 100 ×
            // 2.2 = 220.
            material.setUse_num_(Utils.roundTo(makeNum * material.getBase_num_(), -4));
            material.setOwe_num_(0.0);
            items.add(material);

        }
        // The plan row is posted as converted before the material rows are inserted under the same
        // key.
        mpEntity.setTo_material_(1);
        entityOne.post(mpEntity);
        EntityMany.open(this, MakeMaterialEntity.class, new String[]{this.deptCode, this.lineCode, procCode, ordNo, String.valueOf(ordIt), onlineDate.getDate()}).insert(items);
    }

}
