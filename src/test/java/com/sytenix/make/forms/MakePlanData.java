/*
 * Seeds rows of other modules' tables by direct SQL under company 100001: a product made from two
 * materials by one process, an unstocked alternate material, a BOM, a work step, two making
 * departments, a customer and a supplier. The constructor does all of this, so each new instance
 * brings its own fresh set, keyed by its own run tag. order and line add a sales order and a
 * production line when a test needs them. The static helpers run SQL, read single values and poll
 * for results written by queues.
 */
package com.sytenix.make.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;

/** Rows of other modules' tables (parts, stock, BOM, customer, department, orders) that the tests put in by SQL. */
final class MakePlanData {
    static final String CORP = "100001";
    /**
     * The tag is six base-36 characters at most, so codes built from it, such as the 10-character
     * dept "DV2" + tag + "0", stay within the 16-character line code made in line().
     */
    final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
    final String product = "P" + run, m1 = "MA" + run, m2 = "MB" + run, m3 = "MC" + run;
    /**
     * The two departments differ only by their last character, 0 for dept and 1 for takeDept.
     */
    final String proc = "PR" + run, dept = "DV2" + run + "0", takeDept = "DV2" + run + "1", cus = "C" + run;

    MakePlanData() {
        part(product, "成品" + run, 1, 0);
        // m1 has 5 in stock, so an order of 10 needs 20 of it, far more than it holds; m2 has 100
        // in stock and m3 has none.
        part(m1, "材料甲" + run, 0, 5);
        part(m2, "材料乙" + run, 0, 100);
        part(m3, "替代料" + run, 0, 0);
        // The BOM head and its product line are both stored with Final_ 1.
        sql("insert into BOMH (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_) values (?,'BM',?,curdate(),1,1)", CORP, "BM" + run);
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP, "BM" + run, product);
        // Two material lines on the one process: m1 at AssNum_ 2 per BaseNum_ 1, and m2 at 1 per
        // 2. An order of 10 therefore needs 10 × 2 / 1 = 20 of m1 and 10 × 1 / 2 = 5 of m2.
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,AssNum_,BaseNum_,Final_) values (?,?,1,?,?,2,1,1),(?,?,2,?,?,1,2,1)",
                CORP, "BM" + run, m1, proc, CORP, "BM" + run, m2, proc);
        sql("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,ProcUP_,StandardTime_,Final_) values (?,?,1,?,1.5,0,1)", CORP,
                "BM" + run, proc);
        sql("insert into BOMProcess (CorpNo_,Code_,Name_,It_) values (?,?,?,1)", CORP, proc, "装配" + run);
        // StdHour_ 60 per unit is where the tests' times come from: an order of 5 needs 5 × 60 =
        // 300.
        sql("insert into WorkStep (CorpNo_,StepCode_,ProcCode_,StdHour_) values (?,?,?,60)", CORP, "ST" + run, proc);
        // Both departments point to the process and have MakeDept_ 1.
        sql("insert into dept (CorpNo_,Code_,Name_,ProcCode_,MakeDept_) values (?,?,?,?,1),(?,?,?,?,1)", CORP, dept,
                "车间甲" + run, proc, CORP, takeDept, "车间乙" + run, proc);
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values (?,?,?,?)", CORP, cus, "客户" + run, "客" + run);
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,?,?,?)", CORP, "S" + run, "供应商" + run, "S" + run);
    }

    private void part(String code, String desc, int source, double stock) {
        // Every part gets unit PCS, class V2类, this run's supplier and InUP_ 2.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,PartSource_,SupCode_,InUP_,BoxNum_,Used_) values (?,?,?,?,'PCS','V2类',?,?,2,1,1)",
                CORP, code, desc, "规格" + code, source, "S" + run);
        // Stock_ and AvaiStock_ both start at the given amount.
        sql("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,?,?,?)", CORP, code, stock, stock);
    }

    /** A confirmed sales order of the product (one line), waiting to be scheduled. */
    String order(String suffix, double num) {
        // The number is "OD" + tag + suffix, so each test's orders differ by their suffix.
        String tbNo = "OD" + run + suffix;
        // The header belongs to this run's customer, with ManageNo_ "M" + tag, which the tests use
        // to filter their own orders.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_,OutDate_) values (?,'OD',?,curdate(),?,?,1,1,curdate())",
                CORP, tbNo, cus, "M" + run);
        // MakeNum_ is set equal to Num_ on the single line, item 1.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,Final_,Rate1_,CWCode_) values (?,?,1,?,?,'','PCS',?,?,1,1,'')",
                CORP, tbNo, product, "成品" + run, num, num);
        // The ordered amount is added to the product's OrdNum_ in PartStock.
        sql("update PartStock set OrdNum_=OrdNum_+? where CorpNo_=? and Code_=?", num, CORP, product);
        return tbNo;
    }

    /** A production line of the department (16 characters) with ten days of capacity from today; the process works there. */
    String line() {
        // For example, dept "DV21A2B3C0" becomes "DV21A2B3C0L00000": it is padded with "L" and
        // zeros, then cut to 16 characters.
        String line = (dept + "L000000000000000").substring(0, 16);
        // The process is routed to dept, so planning places its work under that department.
        sql("update BOMProcess set DeptCode_=? where CorpNo_=? and Code_=?", dept, CORP, proc);
        sql("insert into dept (CorpNo_,Code_,Name_,MakeDept_) values (?,?,?,1)", CORP, line, "线" + run);
        // Ten days from today (offsets 0 to 9), each with 28800 work times, none used and all
        // left.
        for (int i = 0; i < 10; i++)
            sql("insert into t_make_capacity (corp_no_,dept_code_,date_,work_times_,used_times_,left_times_) values (?,?,date_add(curdate(),interval ? day),28800,0,28800)",
                    CORP, line, i);
        return line;
    }

    /**
     * List.of rejects null elements, so no parameter passed here may be null.
     */
    static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    static List<DataRow> rows(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        // Each result row is collected as a DataRow.
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows;
    }

    static String value(String sql, Object... params) {
        List<DataRow> rows = rows(sql, params);
        // Returns null when there are no rows; otherwise the first column of the first row, read
        // as a string.
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }

    /** Waits (up to 30 s) until the query gives a value, for the work of a queue. */
    static String await(String sql, Object... params) throws InterruptedException {
        // Polls 60 times with 500 ms between tries. A null or empty value counts as not ready, and
        // after the last try the result is null.
        for (int i = 0; i < 60; i++) {
            String value = value(sql, params);
            if (value != null && !value.isEmpty())
                return value;
            Thread.sleep(500);
        }
        return null;
    }
}
