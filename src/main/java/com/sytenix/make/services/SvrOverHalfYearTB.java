/*
 * Moves the document date TBDate_ of old, still-open records forward to a cutoff and writes a
 * one-year history line for each move. The records are sales and production orders, purchase
 * orders, receipts and their returns, sales, sales returns, material issue documents and
 * material-list rows. check computes the cutoff once, opens one transaction and runs the check
 * methods in a fixed order, passing one MysqlQuery to all of them. Each method clears and reloads
 * that query, so none can rely on rows another method left in it. Most methods first collect
 * matching TBNo_ values into a set, then reopen each header by number to edit it.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;

/**
 * Prototype scope makes Spring build a new instance for every lookup of this service.
 */
@Component
@Scope("prototype")
public class SvrOverHalfYearTB extends CustomService {

  /**
   * Returns true whenever it returns at all; any failure reaches the caller as an exception
   * instead of a false result.
   */
  public boolean check() {
    // 检查单据日期是否超过半年
    String dateFrom = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().getDate();
    try (Transaction tx = new Transaction(this)) {
      // One query object for every check, so each check method must call clear before adding SQL.
      MysqlQuery ds = new MysqlQuery(this);
      // [OrdH&OrdB] sales
      checkOrdB(ds, dateFrom);
      // [PurH&PurB] 采购订单
      checkPurB(ds, dateFrom);
      // [TranA2H&TranA2B] 进货
      checkTranA2B(ds, dateFrom);
      // [TranB1H&TranB1B] 销售
      checkTranB1B(ds, dateFrom);
      // [TranB2H&TranB2B] 销售退货
      checkTranB2B(ds, dateFrom);
      // [TranC2H,TranC2B]
      checkTranC2B(ds, dateFrom);
      // [MakeListB]
      checkMakeListB(ds, dateFrom);
      // Reached only when all seven checks finished without throwing, so the date moves are
      // committed together.
      tx.commit();
    }
    return true;
  }

  // [OrdH&OrdB] sales
  private void checkOrdB(MysqlQuery ds, String dateFrom) {
    // 检查未整单订单
    ds.clear();
    // Header-only pass: each fetched row is edited and posted in place while the cursor walks the
    // result.
    ds.add("select * from %s", "OrdH");
    ds.add("where CorpNo_='%s' and TBDate_<'%s' and TB_='MK' and Status_=0 and Final_=0",
        this.getCorpNo(), dateFrom);
    ds.open();
    while (ds.fetch()) {
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String tbNo = ds.getString("TBNo_");
      String tempStr = String.format(Lang.as("生产订单 %s 日期修改至(%s)半年内，原日期：%s"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
    // 检查超过半年未交订单
    Set<String> tbNoList = new HashSet<>();
    ds.clear();
    // Header and line join, with DISTINCT so an order with many matching lines yields its number
    // once.
    ds.add("select distinct b.TBNo_ from %s h", "OrdH");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
    ds.add("where h.CorpNo_='%s' and TBDate_<'%s' and h.TB_='OD' and h.Status_=1 and h.Final_=1 and b.Finish_=0",
        this.getCorpNo(), dateFrom);
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    ds.clear();
    // This query has no TB_ filter, so it can match orders of any header type whose lines still
    // have production quantity outstanding.
    ds.add("select distinct b.TBNo_ from %s h", "OrdH");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
    ds.add("where h.CorpNo_='%s' and TBDate_<'%s' and b.MakeNum_>0 and h.Status_=1 and h.Final_=1 and b.MKFinish_=0",
          this.getCorpNo(), dateFrom);
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    // The set merges both queries, so an order matched twice is moved and logged once; the header
    // is reloaded because ds now holds only numbers.
    for (String tbNo : tbNoList) {
      ds.clear();
      ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH",
          this.getCorpNo(), tbNo);
      ds.open();
      // Skips a number whose header row is not found instead of editing an empty dataset.
      if (ds.eof()) {
        continue;
      }
      String tb = ds.getString("TB_");
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      // Only OD gets the sales-order label; every other type, including MK matched by the second
      // query, gets the production-order label.
      String tempStr = String.format(Lang.as("%s %s 日期修改至(%s)半年内，原日期：%s"),
          "OD".equals(tb) ? Lang.as("销售订单") : Lang.as("生产订单"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
  }

  // [PurH&PurB] 采购订单
  private void checkPurB(MysqlQuery ds, String dateFrom) {
    // 检查未整单订单
    ds.clear();
    // Same two-phase shape as the order check: first unconfirmed DA headers, then confirmed orders
    // with an unfinished line.
    ds.add("select * from %s", "PurH");
    ds.add("where CorpNo_='%s' and TBDate_<'%s' and TB_='DA' and Status_=0 and Final_=0",
        this.getCorpNo(), dateFrom);
    ds.open();
    while (ds.fetch()) {
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String tbNo = ds.getString("TBNo_");
      String tempStr = String.format(Lang.as("采购订单 %s 日期修改至(%s)半年内，原日期：%s"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
    // 检查超过半年未交订单
    Set<String> tbNoList = new HashSet<>();
    ds.clear();
    ds.add("select distinct b.TBNo_ from %s h", "PurH");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
    // Unlike the order check, this join has no TB_ filter, so any confirmed purchase header with
    // an unfinished line qualifies.
    ds.add("where h.CorpNo_='%s' and TBDate_<'%s' and h.Status_=1 and h.Final_=1 and b.Finish_=0",
        this.getCorpNo(), dateFrom);
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    for (String tbNo : tbNoList) {
      ds.clear();
      ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH",
          this.getCorpNo(), tbNo);
      ds.open();
      if (ds.eof()) {
        continue;
      }
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String tempStr = String.format(Lang.as("采购订单 %s 日期修改至(%s)半年内，原日期：%s"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
  }

  // [TranA2H&TranA2B] 进货
  private void checkTranA2B(MysqlQuery ds, String dateFrom) {
    // 检查未关联采购单的进货单和进货退回单
    Set<String> tbNoList = new HashSet<>();
    ds.clear();
    ds.add("select distinct b.TBNo_ from %s h", "TranA2H");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
    // ifnull makes a NULL PurNo_ count the same as an empty one, and a single unlinked line is
    // enough to select the document.
    ds.add("where h.CorpNo_='%s' and h.TBDate_<'%s' and h.TB_ in('AB','BG')", this.getCorpNo(), dateFrom);
    ds.add("and h.Status_=0 and h.Final_=0 and ifnull(b.PurNo_,'')=''");
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    for (String tbNo : tbNoList) {
      ds.clear();
      ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H",
          this.getCorpNo(), tbNo);
      ds.open();
      if (ds.eof()) {
        continue;
      }
      String tb = ds.getString("TB_");
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      // AB is labelled as a receipt; every other matched type, which here can only be BG, is
      // labelled as a receipt return.
      String tempStr = String.format(Lang.as("%s %s 日期修改至(%s)半年内，原日期：%s"),
          "AB".equals(tb) ? Lang.as("进货单") : Lang.as("进货退回单"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
  }

  // [TranB1H&TranB1B] 销售
  private void checkTranB1B(MysqlQuery ds, String dateFrom) {
    // 检查需扫描仓别中未完成的销售单
    Set<String> tbNoList = new HashSet<>();
    ds.clear();
    ds.add("select distinct h.TBNo_ from %s h", "TranB1H");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
        "TranB1B");
    // Only lines stored in warehouses with NotScan_=0 count, and the header may already be final
    // if its ScanStatus_ is non-zero.
    ds.add("inner join %s cw on b.CorpNo_=cw.CorpNo_ and b.CWCode_=cw.CWCode_ and cw.NotScan_=0",
        "stockcwlist");
    ds.add("where h.CorpNo_='%s' and h.TBDate_<'%s' and h.Status_=0 and (h.Final_=0 or h.ScanStatus_<>0)",
        this.getCorpNo(), dateFrom);
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    // 检查未关联订单号的BC单据
    ds.clear();
    ds.add("select distinct b.TBNo_ from %s h", "TranB1H");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
        "TranB1B");
    // Second source, BC documents with a line lacking an order number; its numbers join the scan
    // results in the same set.
    ds.add("where h.CorpNo_='%s' and h.TBDate_<'%s' and h.TB_='BC'", this.getCorpNo(), dateFrom);
    ds.add("and h.Status_=0 and h.Final_=0 and ifnull(b.OrdNo_,'')=''");
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    for (String tbNo : tbNoList) {
      ds.clear();
      ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H",
          this.getCorpNo(), tbNo);
      ds.open();
      if (ds.eof()) {
        continue;
      }
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String tempStr = String.format(Lang.as("销售单 %s 日期修改至(%s)半年内，原日期：%s"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
  }

  // [TranB2H&TranB2B] 销售退货
  private void checkTranB2B(MysqlQuery ds, String dateFrom) {
    // 检查未关联BC单号的销售退货单
    Set<String> tbNoList = new HashSet<>();
    ds.clear();
    ds.add("select distinct b.TBNo_ from %s h", "TranB2H");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
        "TranB2B");
    // Only AG headers with at least one line missing its BC number are selected.
    ds.add("where h.CorpNo_='%s' and h.TBDate_<'%s' and h.TB_='AG'", this.getCorpNo(), dateFrom);
    ds.add("and h.Status_=0 and h.Final_=0 and ifnull(b.BCNo_,'')=''");
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    for (String tbNo : tbNoList) {
      ds.clear();
      ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H",
          this.getCorpNo(), tbNo);
      ds.open();
      if (ds.eof()) {
        continue;
      }
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String tempStr = String.format(Lang.as("销售退货单 %s 日期修改至(%s)半年内，原日期：%s"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
  }

  // [TranC2H,TranC2B]
  private void checkTranC2B(MysqlQuery ds, String dateFrom) {
    // 检查未审核的领料单和领料退回单
    ds.clear();
    ds.add("select * from %s", "TranC2H");
    // BA and AM headers that are neither confirmed nor final are moved directly while the cursor
    // walks them.
    ds.add("where CorpNo_='%s' and TBDate_<'%s' and TB_ in('%s','%s') and Status_=0 and Final_=0",
        this.getCorpNo(), dateFrom, TBType.BA.name(), TBType.AM.name());
    ds.open();
    while (ds.fetch()) {
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String tbNo = ds.getString("TBNo_");
      String tb = ds.getString("TB_");
      String tempStr = String.format(Lang.as("生产%s单 %s 日期修改至(%s)半年内，原日期：%s"),
          TBType.BA.name().equals(tb) ? Lang.as("领料") : Lang.as("领料退回"), tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
    // 检查未关联订单号的完工入库、领料和领料退回单
    Set<String> tbNoList = new HashSet<>();
    ds.clear();
    ds.add("select distinct b.TBNo_ from %s h", "TranC2H");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
    // Same Status_ and Final_ filter as the first pass, so BA and AM headers it could match were
    // already moved to the cutoff and now fail the < test; in practice AD headers are what remain.
    ds.add("where h.CorpNo_='%s' and h.TBDate_<'%s' and h.TB_ in('%s','%s','%s')", this.getCorpNo(), dateFrom,
        TBType.AD.name(), TBType.BA.name(), TBType.AM.name());
    ds.add("and h.Status_=0 and h.Final_=0 and ifnull(b.OrdNo_,'')=''");
    ds.open();
    while (ds.fetch()) {
      tbNoList.add(ds.getString("TBNo_"));
    }
    for (String tbNo : tbNoList) {
      ds.clear();
      ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H",
          this.getCorpNo(), tbNo);
      ds.open();
      if (ds.eof()) {
        continue;
      }
      String tb = ds.getString("TB_");
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      // BA maps to the issue label, AD to the finished-goods receipt label, and anything else,
      // that is AM, to the issue-return label.
      String text = TBType.BA.name().equals(tb) ? Lang.as("生产领料单")
          : TBType.AD.name().equals(tb) ? Lang.as("完工入库单") : Lang.as("生产领料退回单");
      String tempStr = String.format(Lang.as("%s %s 日期修改至(%s)半年内，原日期：%s"), text, tbNo, dateFrom, oldDate);
      HistoryLevel.Year1.append(this, tempStr);
    }
  }

  // [MakeListB]
  private void checkMakeListB(MysqlQuery ds, String dateFrom) {
    ds.clear();
    ds.add("select * from %s", "MakeListB");
    // Works on list rows, not headers, so every unfinished row is moved even when its order has
    // many rows.
    ds.add("where CorpNo_='%s' and TBDate_<'%s' and Finish_=0", this.getCorpNo(), dateFrom);
    ds.open();
    // Holds the order number of the previous row to decide whether a log line is needed.
    String lastOrdNo = "";
    while (ds.fetch()) {
      String oldDate = ds.getFastDate("TBDate_").getDate();
      ds.edit();
      ds.setValue("TBDate_", dateFrom);
      ds.post();
      String ordNo = ds.getString("OrdNo_");
      // 同一订单的连续记录只记录一次日志
      if (!lastOrdNo.equals(ordNo)) {
        String tempStr = String.format(Lang.as("订单 %s 订单用料表日期修改至(%s)半年内，原日期：%s"),
            ordNo, dateFrom, oldDate);
        HistoryLevel.Year1.append(this, tempStr);
      }
      // Updated after every row, logged or not, so a run of one order is compared against its own
      // last row.
      lastOrdNo = ordNo;
    }
  }
}
