/*
 * Records detail rows for one document number and line, tagging each part as NaTotalType.材料 or
 * NaTotalType.半成品. The class is its own session handle and also the supplier behind partList, so a
 * partList lookup runs the BOM query in get. append takes the make date from the order head in the
 * shared ordBatch, asks partList for the part's type and posts a new row to the detail set opened
 * for naNo. isProduct reuses the same lookup.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.ISupplierFindOne;

import com.sytenix.make.entity.TranNaDetailEntity;

import java.util.Optional;

import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.entity.TranNaTotalEntity.NaTotalType;

public class TranNaManager implements IHandle, ISupplierFindOne<Optional<NaTotalType>> {
    private ISession session;
    private BatchCache<NaTotalType> partList;
    private BatchCache<OrdHeadEntity> ordBatch;
    private EntityMany<TranNaDetailEntity> detail;
    private String naNo;
    private int naIt;

    /**
     * The session is set before anything else so that partList, EntityMany.open and later queries
     * all run under the owner's session.
     */
    public TranNaManager(IHandle owner, BatchCache<OrdHeadEntity> ordBatch, String naNo, int naIt) {
        setSession(owner.getSession());
        this.partList = new BatchCache<>(this);
        this.naNo = naNo;
        this.naIt = naIt;
        this.ordBatch = ordBatch;
        this.detail = EntityMany.open(this, TranNaDetailEntity.class, naNo);
    }

    public void append(String ordNo, String partCode, double needNum, double curStock) {
        Optional<OrdHeadEntity> ordH = this.ordBatch.get(ordNo);
        // An order missing from ordBatch stops the append with a RuntimeException before any row
        // is created.
        if (ordH.isEmpty()) {
            throw new RuntimeException(String.format(Lang.as("找不到订单单号：%s"), ordNo));
        }
        Datetime outDate = ordH.get().getMakeDate_();

        // Every row appended by one manager shares naNo and naIt; only the part, the quantities,
        // the type and the out date differ.
        TranNaDetailEntity dateilItem = detail.newEntity();
        // 单号
        dateilItem.setTb_no_(this.naNo);
        // 序号
        dateilItem.setIt_(this.naIt);
        // 料品代码
        dateilItem.setPart_code_(partCode);
        // 需求量
        dateilItem.setNeed_num_(needNum);
        // 当前库存
        dateilItem.setCur_stock_(curStock);
        // 物料类型,默认为原材料
        dateilItem.setType_(this.partList.get(partCode).get());
        dateilItem.setOutDate_(outDate);
        dateilItem.post();
    }

    @Override
    public Optional<NaTotalType> get(String... args) {
        // Only args[0], the part code, is used, so a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", args[0]);
        f.byParam("b.Final_=1");
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.add("select b.PartCode_ from %s b", "BOMB");
        f.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        f.setGroup("group by b.PartCode_");
        MysqlQuery ds = f.open();
        // Any matching row makes the part 半成品 and no row makes it 材料, so the returned Optional
        // always holds a value.
        if (ds.eof()) {
            return Optional.of(NaTotalType.材料);
        } else {
            return Optional.of(NaTotalType.半成品);
        }
    }

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    public boolean isProduct(String partCode) {
        return this.partList.get(partCode).get() == NaTotalType.半成品;
    }

    public double getCurStock(String partCode) {
        return 0D;
    }

}
