/*
 * Updates NeedNum_, ReqNum_ and, where sent, TransNum_ on existing MakeListB lines of one order,
 * all inside a transaction. Lines are loaded once and indexed by PartCode_ joined with OrdIt_.
 * First, the parts whose TransNum_ changes are passed together to ManufactureTools.checkManageNo.
 * Then each row posts its planned-quantity difference to StockTotalBook, is refused if it changes
 * a line that is no longer pending (except for one corp, which logs history instead), and is
 * posted. The stock book runs and the transaction commits only after every row passes.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * <p>
 * 批量修改生产订单用料（MakeListB）的需求数量与请购数量
 * </p>
 *
 */
public class MakeList_modify extends Handle {

    public MakeList_modify(IHandle handle) {
        super(handle);
    }

    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0) {
            ds.setMessage(String.format(format, args));
        } else {
            ds.setMessage(format);
        }
        return ds;
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("生产订单编号不允许为空！"), !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun(Lang.as("要修改的内容为空！"), dataIn.size() == 0);

        String ordNo = headIn.getString("OrdNo_");
        // When fromDB is true, planned-quantity differences are posted only if
        // CorpConfig.skipDeputeInventoryControl is true.
        boolean fromDB = headIn.getBoolean("fromDB");

        EntityMany<Makelistb> entitys = EntityMany.open(this, Makelistb.class, ordNo);
        // 将数据转为map，提升查找速度
        Map<String, Makelistb> map = entitys.map(item -> item.getPartCode_() + item.getOrdIt_());

        try (Transaction tx = new Transaction(this)) {
            // 默认仓别
            var cwCode = DefaultCWCode.getString(this);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // 转移数量有变更的商品，需经 ManufactureTools.checkManageNo 校验
            List<String> partCodes = dataIn.records().stream().filter(f -> {
                String partCode = f.getString("PartCode_");
                String key = partCode + f.getInt("OrdIt_");

                if (map.containsKey(key)) {
                    Makelistb makelistb = map.get(key);
                    // A null stored TransNum_ counts as 0. Rows without TransNum_, or without a
                    // matching line, are not checked.
                    double oldTransNum = makelistb.getTransNum_() == null ? 0 : makelistb.getTransNum_();
                    return f.hasValue("TransNum_") ? oldTransNum != f.getDouble("TransNum_") : false;
                } else
                    return false;
            }).map(m -> m.getString("PartCode_")).collect(Collectors.toList());
            if (!Utils.isEmpty(partCodes)) {
                // The check runs once for all changed parts, before any line is modified.
                ManufactureTools.checkManageNo(this, ordNo, partCodes);
            }

            boolean is204017 = "204017".equals(getCorpNo());
            for (dataIn.first(); dataIn.fetch(); ) {
                String partCode = dataIn.getString("PartCode_");
                String key = partCode + dataIn.getInt("OrdIt_");
                double needNum = dataIn.getDouble("NeedNum_");
                double reqNum = dataIn.getDouble("ReqNum_");
                if (!map.containsKey(key)) {
                    // An early return skips um.execute() and tx.commit().
                    return fail(Lang.as("订单用料表中，找不到：%s"), partCode);
                }
                Makelistb makelistb = map.get(key);
                double oldNeedNum = makelistb.getNeedNum_();
                double oldReqNum = makelistb.getReqNum_();

                // 非来自数据库的修改，或跳过委外库存控制时，登记计划数量的差额
                if (!fromDB || CorpConfig.skipDeputeInventoryControl(this)) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    // The difference is posted for every row, even when it is zero, e.g. new 10
                    // against old 6 posts +4.
                    data.setPlanNum(needNum - oldNeedNum);
                }

                // 仅修改与原数量不同的
                boolean isChange = needNum != oldNeedNum || reqNum != oldReqNum;
                // Ordinal 0 is the only status that may change freely. Rows whose quantities are
                // unchanged pass whatever their status.
                if (makelistb.getPurStatus_().ordinal() != 0 && isChange) {
                    // 204017允许修改非待转采购订单
                    if (!is204017)
                        return fail(Lang.as("只允许修改待转采购的项目： %s"), partCode);

                    // 记录修改历史
                    if (needNum != oldNeedNum) {
                        HistoryLevel.Year1.append(this, String.format(Lang.as("%s 将订单 %s 中的商品 %s 需求数量由 %s 修改为 %s"),
                                this.getUserCode(), ordNo, partCode, oldNeedNum, needNum));
                    }
                    if (reqNum != oldReqNum) {
                        HistoryLevel.Year1.append(this, String.format(Lang.as("%s 将订单 %s 中的商品 %s 请购数量由 %s 修改为 %s"),
                                this.getUserCode(), ordNo, partCode, oldReqNum, reqNum));
                    }
                }

                // 将数量更新
                makelistb.setNeedNum_(needNum);
                makelistb.setReqNum_(reqNum);
                // TransNum_ is overwritten only when the input row carries it.
                if (dataIn.current().hasValue("TransNum_")) {
                    makelistb.setTransNum_(dataIn.getDouble("TransNum_"));
                }
                // Each line is posted as it is processed, inside the open transaction.
                makelistb.post();
            }

            // Stock entries are applied before the commit, so they commit together with the line
            // updates.
            um.execute();
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
