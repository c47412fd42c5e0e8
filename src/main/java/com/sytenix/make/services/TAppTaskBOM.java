/*
 * Batch BOM maintenance services: recomputing each part's BomLevel_ from finished-product BOMs,
 * refreshing BOM process unit prices from the latest approved outsourcing orders, and copying a
 * supplier corporation's BOMs into the current corporation. Supplier sync handles each supplier
 * document in a fixed order: header, product list, material list, then process list. Part codes
 * are translated through part_cus and process codes through the supplier's BOMProcess.Remark_, and
 * the first unmapped code aborts the whole transaction. After a sync it queues
 * repairPartInfoBomLevel, because the new headers are flagged UpdatePartLevel_ and so change level
 * results. Supplier strings embedded in SQL pass through quoteValue.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncServiceData;

import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring create a new instance of this service on every lookup.
 */
@Component
@Scope("prototype")
public class TAppTaskBOM extends CustomService {

    /**
     * Rebuilds BomLevel_ bottom-up: matching parts are reset to 0, then ten passes lift each
     * product one level above its highest-level EBOM material. With PartCode_ given, only that
     * part is reset and recomputed. The reset, the passes, the message and the history entry all
     * share one transaction.
     */
    public boolean repairPartInfoBomLevel() {
        DataRow dataIn = this.dataIn().head();
        String userCode = dataIn.getString("UserCode_");
        String partCode = dataIn.getString("PartCode_");
        try (Transaction tx = new Transaction(this)) {
            // 标示清除
            EntityMany.open(this, PartinfoEntity.class, (Consumer<SqlWhere>) where -> {
                        // An empty PartCode_ adds no code filter, so every part with a nonzero
                        // level is reset.
                        if (!Utils.isEmpty(partCode)) {
                            where.eq("Code_", partCode);
                        }
                        where.neq("BomLevel_", 0);
                    })
                    .updateAll(item -> item.setBomLevel_(0));
            // 第0~9層
            for (int level = 0; level <= 9; level++) {
                // Each pass reopens the parts currently at that level, so a part raised from 0 to
                // 1 in pass 0 is examined again in pass 1. The highest reachable level is 10, set
                // during pass 9.
                repairBomLevel(level,partCode);
            }

            new MessageQueue(userCode, Lang.as("批次修复商品基本资料中料品类别执行完成"))
                    .setCorpNo(getCorpNo())
                    .send(this);

            String tempStr = String.format(Lang.as(" %s 批次修复商品基本资料中料品类别执行完成"), userCode);
            HistoryLevel.Month3.append(this, tempStr);
            // Commit comes last so the reset and all passes land together; if an exception is
            // thrown first, nothing is committed.
            tx.commit();
        }
        return true;
    }

    /**
     * 更新BOM表加工单价
     */
    public boolean updateBomOriUP() {
        DataRow headIn = this.dataIn().head();
        String userCode = headIn.getString("UserCode_");

        // No transaction here: each BOM's prices are posted as it is processed, so a failure
        // partway leaves earlier BOMs already updated.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // Includes every header with status 0 or above.
        f.byParam("Status_ > -1");
        f.add("select TBNo_ from %s ", "BOMH");

        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            String tbNo = ds.getString("TBNo_");
            this.updateBOMProcUP(tbNo);
        }

        new MessageQueue(userCode, Lang.as("批次更新BOM表加工单价执行完成"))
                .send(this);

        String tempStr = String.format(Lang.as(" %s 批次更新BOM表加工单价执行完成"), userCode);
        HistoryLevel.Month3.append(this, tempStr);
        return true;
    }

    /**
     * 同步供应商的BOM资料
     */
    public boolean syncSupBOM() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // 获取供应商帐套
        String supCorpNo = headIn.getString("SupCorpNo_");
        // stopRun throws when its condition is true, so a blank supplier corp stops the call
        // before any query runs.
        DataValidateException.stopRun(Lang.as("供应商帐套不允许为空！"), Utils.isEmpty(supCorpNo));
        // 同步BOM资料
        DataSet dataIn = this.dataIn();
        // eof() on the input set means no rows were sent, so there is nothing to sync.
        DataValidateException.stopRun(Lang.as("同步数据不允许为空！"), dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            // Rewinds the cursor before fetching; each row names one supplier BOM number in TBNo_.
            dataIn.first();
            while (dataIn.fetch()) {
                String supTBNo = dataIn.getString("TBNo_");
                // Each supplier BOM becomes a new local BOM with a freshly generated number; the
                // three detail copies write under that new number but read from the supplier
                // number. Any WorkingException leaves the loop uncommitted, so no BOM from this
                // call is kept.
                String tbNo = this.syncBOMH(supCorpNo, supTBNo);
                this.syncBOMB(supCorpNo, tbNo, supTBNo);
                this.syncBOML1(supCorpNo, tbNo, supTBNo);
                this.syncBOML2(supCorpNo, tbNo, supTBNo);
            }

            // 修复商品基本资料的料品类别
            {
                // Level repair is queued rather than run inline. Only UserCode_ is set, so the
                // queued job has no PartCode_ and recomputes every part.
                AsyncServiceData app = new AsyncServiceData(this);
                app.setService(PdmServices.TAppTaskBOM.repairPartInfoBomLevel);
                app.dataIn().head().setValue("UserCode_", this.getUserCode());
                app.setSubject(Lang.as("修复商品基本资料中料品类别"));

                SpringBean.get(QueueCallRequest.class).appendToLocal(app);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 创建成品BOM主档
     */
    private String syncBOMH(String supCorpNo, String supTBNo) throws WorkingException {
        // 从供应商同步成品主档资料
        MysqlQuery dsSup = new MysqlQuery(this);
        // Supplier values come from the request, so they are quoted before being formatted into
        // the SQL.
        dsSup.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", quoteValue(supCorpNo),
                quoteValue(supTBNo));
        dsSup.open();
        if (dsSup.eof())
            throw new WorkingException(String.format(Lang.as("供应商BOM %s 不存在，无法同步！"), supTBNo));

        // New local number of type OM; the existence check below stops the call if that number is
        // already used in this corp.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
        // 创建成品BOM主档
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof())
            throw new WorkingException(String.format(Lang.as("单号 %s 已存在！"), tbNo));
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TB_", TBType.OM.name());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("TBDate_", new FastDate());
        // Only ManageNo_ and Remark_ come from the supplier header; every other field is set
        // locally.
        ds.copyRecord(dsSup.current(), "ManageNo_", "Remark_");
        // UpdatePartLevel_ = true makes this BOM count in repairBomLevel's level query.
        ds.setValue("UpdatePartLevel_", true);
        ds.setValue("CusCode_", "");
        ds.setValue("Ver_", 0);
        ds.setValue("Status_", 1);
        ds.setValue("Final_", true);
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return tbNo;
    }

    /**
     * 创建成品BOM资料表
     */
    private void syncBOMB(String supCorpNo, String tbNo, String supTBNo) throws WorkingException {
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select b.PartCode_,pc.CusPart_ from %s b", "BOMB");
        // part_cus rows belong to the supplier corp, with this corp as CusCorpNo_; CusPart_ is
        // this corp's code for the supplier's PartCode_. The left join keeps unmapped rows so the
        // loop can name them in the error.
        dsSup.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_", "part_cus", quoteValue(supCorpNo), this.getCorpNo());
        dsSup.add("where b.CorpNo_='%s' and b.TBNo_='%s'", quoteValue(supCorpNo), quoteValue(supTBNo));
        dsSup.open();
        if (dsSup.eof())
            throw new WorkingException(String.format(Lang.as("供应商BOM %s 不存在成品列表为空，无法同步！"), supTBNo));

        MysqlQuery ds = new MysqlQuery(this);
        // Opened only as the target for rows appended under the new number.
        ds.setMaximum(0);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMB", this.getCorpNo(), tbNo);
        ds.open();

        while (dsSup.fetch()) {
            String cusPart = dsSup.getString("CusPart_");
            if (Utils.isEmpty(cusPart))
                throw new WorkingException(String.format(Lang.as("供应商料号 %s 还未与下游进行对照，同步失败！"), dsSup.getString("PartCode_")));

            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("It_", dsSup.recNo());
            ds.setValue("PartCode_", cusPart);
            ds.setValue("Final_", true);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 创建成品BOM材料清单
     */
    private void syncBOML1(String supCorpNo, String tbNo, String supTBNo) throws WorkingException {
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select l1.PartCode_,pc.CusPart_,l1.AssNum_,l1.BaseNum_,l1.Unit_,l1.LoseRate_,l1.Remark_,");
        dsSup.add("l1.ProcCode_,l1.MainMaterial_,l1.Genre_,bp.Remark_ as CusProcCode,l1.BomType_");
        dsSup.add("from %s l1", "BOML1");
        dsSup.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=l1.PartCode_", "part_cus", quoteValue(supCorpNo), this.getCorpNo());
        // The inner join drops material lines whose ProcCode_ has no BOMProcess record in the
        // supplier corp; bp.Remark_ carries the downstream process code.
        dsSup.add("inner join %s bp on bp.CorpNo_=l1.CorpNo_ and bp.Code_=l1.ProcCode_", "BOMProcess");
        dsSup.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", quoteValue(supCorpNo), quoteValue(supTBNo));
        dsSup.open();
        if (dsSup.eof())
            throw new WorkingException(String.format(Lang.as("供应商BOM %s 材料清单为空，无法同步！"), supTBNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(0);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOML1", this.getCorpNo(), tbNo);
        ds.open();

        while (dsSup.fetch()) {
            String cusPart = dsSup.getString("CusPart_");
            if (Utils.isEmpty(cusPart))
                throw new WorkingException(String.format(Lang.as("供应商料号 %s 还未与下游进行对照，同步失败！"), dsSup.getString("PartCode_")));

            String procCode = dsSup.getString("CusProcCode");
            // A process whose Remark_ holds no downstream code aborts the sync, just as an
            // unmapped part does.
            if (Utils.isEmpty(procCode))
                throw new WorkingException(String.format(Lang.as("供应商制程 %s 未维护下游对应制程，同步失败！"), dsSup.getString("ProcCode_")));

            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("It_", dsSup.recNo());
            ds.setValue("ProcCode_", procCode);
            ds.setValue("PartCode_", cusPart);
            ds.setValue("BomType_", dsSup.getString("BomType_"));
            ds.setValue("AssNum_", dsSup.getDouble("AssNum_"));
            ds.setValue("BaseNum_", dsSup.getDouble("BaseNum_"));
            ds.setValue("LoseRate_", dsSup.getDouble("LoseRate_"));
            ds.setValue("Unit_", dsSup.getString("Unit_"));
            ds.setValue("Remark_", dsSup.getString("Remark_"));
            ds.setValue("Genre_", dsSup.getString("Genre_"));
            ds.setValue("MainMaterial_", dsSup.getBoolean("MainMaterial_"));
            ds.setValue("Final_", true);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 创建成品BOM制程清单
     */
    private void syncBOML2(String supCorpNo, String tbNo, String supTBNo) throws WorkingException {
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select l2.ProcCode_,l2.ProcUP_,l2.MakeUP_,l2.EndProcess_,l2.Remark_,bp.Remark_ as CusProcCode,");
        dsSup.add("l2.BomType_ from %s l2", "BOML2");
        // Same process mapping as the material list; process lines without a BOMProcess record are
        // skipped by the inner join.
        dsSup.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        dsSup.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'", quoteValue(supCorpNo), quoteValue(supTBNo));
        dsSup.open();
        if (dsSup.eof())
            throw new WorkingException(String.format(Lang.as("供应商BOM %s 制程清单为空，无法同步！"), supTBNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(0);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOML2", this.getCorpNo(), tbNo);
        ds.open();

        while (dsSup.fetch()) {
            String procCode = dsSup.getString("CusProcCode");
            if (Utils.isEmpty(procCode))
                throw new WorkingException(String.format(Lang.as("供应商制程 %s 未维护下游对应制程，同步失败！"), dsSup.getString("ProcCode_")));

            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("It_", dsSup.recNo());
            ds.setValue("ProcCode_", procCode);
            ds.setValue("BomType_", dsSup.getString("BomType_"));
            // Supplier unit prices are copied unchanged; updateBomOriUP can later overwrite
            // ProcUP_ from outsourcing orders.
            ds.setValue("ProcUP_", dsSup.getDouble("ProcUP_"));
            ds.setValue("MakeUP_", dsSup.getDouble("MakeUP_"));
            ds.setValue("Remark_", dsSup.getString("Remark_"));
            ds.setValue("EndProcess_", dsSup.getBoolean("EndProcess_"));
            ds.setValue("Final_", true);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * Sets ProcUP_ on each MBOM or untyped process line of one BOM to the newest outsourcing price
     * for that process; lines with no price found keep their current value.
     */
    private void updateBOMProcUP(String tbNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        // An empty BomType_ counts as MBOM here and as EBOM in repairBomLevel.
        f.byParam(String.format("BomType_='' or BomType_='%s'", "MBOM"));
        f.add("select * from %s ", "BOML2");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            String procCode = ds.getString("ProcCode_");
            double oriUP = this.getOriUP(tbNo, procCode);
            // 找不到委外单价时保留原值
            if (oriUP == -1)
                continue;
            ds.edit();
            ds.setValue("ProcUP_", oriUP);
            ds.post();
        }
    }

    /**
     * Reads OriUP_ from approved outsourcing orders (ProcDeputeH/B) for the given process, limited
     * to parts listed in this BOM's product list. Returns -1 when nothing matches, which
     * updateBOMProcUP treats as not found.
     */
    private double getOriUP(String tbNo, String procCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_=1 and b.Final_=1");
        f.byField("h.ProcCode_", procCode);
        f.byField("t.TBNo_", tbNo);
        f.add("select b.OriUP_ ");
        f.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s t on h.CorpNo_=t.CorpNo_ and t.PartCode_=b.PartCode_ ", "BOMB");
        // With a maximum of 1 row, only the newest matching line is read, ordered by TBDate_;
        // UpdateDate_ breaks ties on the same date.
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.setMaximum(1);
        MysqlQuery ds = f.open();
        if (!ds.eof())
            return ds.getDouble("OriUP_");
        return -1;
    }

    /**
     * One pass: for each part at the given level, finds the highest BomLevel_ among its EBOM or
     * untyped materials. Only final product lines in BOMs flagged UpdatePartLevel_ count. If that
     * value is not below the part's level, the part becomes that value plus one. For example, a
     * part at 0 whose materials reach 0 becomes 1; materials reaching 2 make it 3.
     */
    private boolean repairBomLevel(int level, String partCode) {
        EntityMany<PartinfoEntity> entityMany = EntityMany.open(this, PartinfoEntity.class, (Consumer<SqlWhere>) where -> {
            if (!Utils.isEmpty(partCode)) {
                where.eq("Code_", partCode);
            }
            where.eq("BomLevel_", level);
        });

        for (PartinfoEntity entity : entityMany) {
            BuildQuery f1 = new BuildQuery(this);
            f1.byField("b.CorpNo_", this.getCorpNo());
            f1.byField("b.PartCode_", entity.getCode_());
            f1.byField("b.Final_", true);
            f1.byField("h.UpdatePartLevel_", true);
            f1.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "EBOM"));
            f1.add("select pi.BomLevel_ ");
            f1.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                    "BOMH", "BOMB");
            f1.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ",
                    "BOML1");
            f1.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
            f1.setMaximum(1);
            f1.setOrderText("order by pi.BomLevel_ desc");

            MysqlQuery ds1 = f1.open();
            // A part that is not a product in any qualifying BOM keeps its level.
            if (ds1.eof()) {
                continue;
            }
            // Using >= means a material at the same level still lifts the product, while materials
            // all below the product leave it unchanged.
            if (ds1.getInt("BomLevel_") >= entity.getBomLevel_()) {
                entity.setBomLevel_(ds1.getInt("BomLevel_") + 1);
                // Each part is posted as soon as it changes, inside the caller's transaction.
                entity.post();
            }
        }
        return true;
    }

    /**
     * Escapes backslashes and single quotes for a single-quoted MySQL literal, so O'Brien becomes
     * O''Brien; null is returned unchanged.
     */
    private static String quoteValue(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTaskBOM.class);
    }
}
