/*
 * Queued job that creates random barcode records for one order or purchase line, adding to the
 * partbarcode table until its count reaches the quantity to be made or received. execute reads the
 * source row, works out the target count, counts the existing codes, appends the shortfall and
 * commits, all inside one transaction. The user gets a message on failure or on completion.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * 根据 制令单号与序号 生成商品防伪码
 */
@Component
@Description("根据制令单号与制令生成端口唯一码")
public class QueueCreateBarcode extends AbstractDataRowQueue {

    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        String tb = data.getString("TB_");
        String tbNo = data.getString("TBNo_");
        String it = data.getString("It_");

        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery body = new MysqlQuery(handle);
            // Type MK reads the order body table; any other type reads the purchase body table.
            body.add("select * from %s", tb.equals(TBType.MK.name()) ? "OrdB" : "PurB");
            body.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", handle.getCorpNo(), escape(tbNo), escape(it));
            body.open();
            // A missing row sends a failure notice but still returns ok, ending the job without
            // writing anything.
            if (body.eof()) {
                String text = String.format(Lang.as("订单 %s，订序 %s 不存在，请确认！"), tbNo, it);
                new MVDefaultSender(handle.getUserCode(), Lang.as(String.format("商品防伪码生成失败")), text).send(handle);
                return SimpleMessage.ok();
            }
            // For purchases the target is the quantity not yet received plus returns; e.g. Num
            // 100, InNum 30 and RetNum 5 give 75.
            int makeNum = tb.equals(TBType.MK.name()) ? body.getInt("MakeNum_") : (body.getInt("Num_") - body.getInt("InNum_") + body.getInt("RetNum_"));
            if (makeNum <= 0) {
                String text = String.format(Lang.as("单号 %s，序 %s 数量不允许小于或等于0，请确认！"), tbNo, it);
                new MVDefaultSender(handle.getUserCode(), Lang.as(String.format("商品防伪码生成失败")), text).send(handle);
                return SimpleMessage.ok();
            }
            String partCode = body.getString("PartCode_");
            String desc = body.getString("Desc_");
            String spec = body.getString("Spec_");
            String unit = body.getString("Unit_");

            MysqlQuery query3 = new MysqlQuery(handle);
            query3.add("select count(*) as Num_ from %s", "partbarcode");
            query3.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", handle.getCorpNo(), escape(tbNo), escape(it));
            query3.open();
            int num = query3.getInt("Num_");
            // When the count already equals the target the job ends silently, so a rerun for the
            // same line adds nothing.
            if (num == makeNum) {
                return SimpleMessage.ok();
            }

            MysqlQuery ds2 = new MysqlQuery(handle);
            ds2.add("select * from %s where CorpNo_='%s'", "partbarcode", handle.getCorpNo());
            // A maximum of zero loads no rows, so the query serves only as a target to append
            // into.
            ds2.setMaximum(0);
            ds2.open();

            // Appends only the shortfall; e.g. a target of 75 with 20 existing codes adds 55, and
            // when existing codes exceed the target the loop does not run.
            for (int i = 1; i <= makeNum - num; i++) {
                String barcode = Utils.getStrRandom(10).toUpperCase();
                ds2.append();
                ds2.setValue("CorpNo_", handle.getCorpNo());
                ds2.setValue("TBNo_", tbNo);
                ds2.setValue("It_", it);
                ds2.setValue("Barcode_", barcode);
                ds2.setValue("PartCode_", partCode);
                ds2.setValue("Desc_", desc);
                ds2.setValue("Spec_", spec);
                ds2.setValue("Unit_", unit);
                ds2.setValue("AppUser_", handle.getUserCode());
                ds2.setValue("AppDate_", new Datetime());
                ds2.post();
            }
            // The commit follows all appends; the early returns above leave the transaction
            // without a commit.
            tx.commit();
        }

        // Sent after the transaction closes, including when the loop added nothing.
        new MVDefaultSender(handle.getUserCode(),
                Lang.as(String.format("生成商品防伪码生成")),
                Lang.as(String.format("生成商品防伪码执行完成"))).send(handle);
        return SimpleMessage.ok();
    }

    // 转义反斜杠与单引号，避免拼接 SQL 时被注入
    private static String escape(String value) {
        // Null passes through unchanged; O'K becomes O''K, and a single backslash becomes two.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
