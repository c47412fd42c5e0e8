/*
 * Checks that making a production report effective leads to piece salary rows for the staff of its
 * line, and that the recalculation screen can be used only once per lock period. Each test seeds
 * its own positions, staff and processing quote with SQL, then drives the day-report screens
 * through the dispatcher. The salary is written after the report is checked, so the tests poll the
 * detail table instead of reading it once. The last test works on a Redis key rather than on rows.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * Piece salary: a production report made final queues QueueSalaryCalculate, which prices the line from the
 * processing quote and shares it among the line's staff; FrmPieceSalary shows and recalculates it.
 */
class PieceSalaryTest extends DispatcherTest {
    /**
     * Appended to every code and name the tests insert and look up, so their rows are found by
     * these values alone.
     */
    private final String run = WorkReportData.run();

    /**
     * Reads the staff's salary detail row, checking it up to 100 times about 100 ms apart, roughly
     * ten seconds in all. It stops as soon as salary_ has a value. If no value ever appears, it
     * returns the last row read.
     */
    private DataRow salary(String staff) throws InterruptedException {
        DataRow detail = new DataRow();
        // The sleep sits in the update clause, so the first read happens at once and each later
        // read waits 100 ms.
        for (int i = 0; i < 100 && !detail.hasValue("salary_"); i++, Thread.sleep(100))
            detail = row("select * from t_piece_salary_detail where corp_no_=? and staff_code_=?", CORP, staff);
        return detail;
    }

    @Test
    void finalReportPaysItsStaffByTheQuote() throws Exception {
        WorkReportData.order(run);
        // Position coefficients 1.5 and 0.5 decide each staff member's share of the line's pay.
        sql("insert into p_hr_position (CorpNo_,Code_,Name_,PostCoefficient_) values (?,?,'组长',1.5)", CORP, "PO" + run);
        sql("insert into p_hr_position (CorpNo_,Code_,Name_,PostCoefficient_) values (?,?,'组员',0.5)", CORP, "PM" + run);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Position_) values (?,?,?,?,?)", CORP, "A" + run, "甲" + run,
                "D" + run, "PO" + run);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Position_) values (?,?,?,?,?)", CORP, "B" + run, "乙" + run,
                "D" + run, "PM" + run);
        // An effective, final processing quote for the department and process; its body line
        // prices the part at 2 with quality factor A of 1.
        sql("insert into procdeputeh (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_)"
                + " values (?,'PD',?,now(),?,?,1,1)", CORP, "PD" + run, "D" + run, "PC" + run);
        sql("insert into procdeputeb (CorpNo_,TBNo_,It_,PartCode_,OriUP_,FlowCapacity_,FlowStart_,FlowEnd_,QualityA_,"
                + "QualityB_,QualityC_,Final_) values (?,?,1,?,2,1,0,1000,1,0.5,0,1)", CORP, "PD" + run, "P" + run);

        // appendHead redirects to a URL whose query is tbNo=<number>; stripping the key leaves the
        // new report number, provided no other parameter is present.
        String tbNo = send("TFrmBOMDayProduce.appendHead?deptCode=D" + run).uri().getQuery().replace("tbNo=", "");
        page("TFrmBOMDayProduce.importFromWP", "tbNo", tbNo, "products", "OD" + run + "=1=PC" + run + "=WK" + run);
        // The report carries its own price 2.5 and amount 20, yet the expected pay of 16 uses the
        // quote's price 2 on the 8 output pieces.
        page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":1,"
                + "\"ProcCode_\":\"PC" + run + "\",\"Num_\":10,\"OutNum_\":8,\"SrcapNum_\":2,\"OriUP_\":2.5,\"Amount_\":20,"
                + "\"Rate1_\":1,\"Num1_\":0}]}");
        // the staff of a line are entered on the report only under a customer's own screens
        sql("update ProDayB set StaffCodes_=? where CorpNo_=? and TBNo_=?", "A" + run + ",B" + run, CORP, tbNo);
        // Checking makes the report effective, which queues the salary calculation; hence the
        // polling in salary.
        assertTrue(page("TFrmBOMDayProduce.check?tbNo=" + tbNo).contains("单据生效成功"));

        // 8 good pieces x quality 1 x price 2 = 16, shared 1.5 : 0.5
        assertEquals(12, salary("A" + run).getDouble("salary_"));
        assertEquals(4, salary("B" + run).getDouble("salary_"));
        // The per-staff total also shows 12, because A has no other report in this run.
        assertEquals(12, row("select salary_ from t_piece_salary_total where corp_no_=? and staff_code_=?", CORP,
                "A" + run).getDouble("salary_"));

        assertTrue(page("FrmPieceSalary", "submit", "search").contains("甲" + run));
        String detail = page("FrmPieceSalary.detail", "submit", "search");
        assertTrue(detail.contains("乙" + run) && detail.contains("FrmPieceSalary.exportExcel?service="), detail);
    }

    @Test
    void staffWithoutPositionTakesCoefficientOne() throws Exception {
        WorkReportData.order(run);
        // Position_ is an empty string, so no coefficient can be read from p_hr_position.
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Position_) values (?,?,?,?,'')", CORP, "C" + run, "丙" + run,
                "D" + run);
        sql("insert into procdeputeh (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_)"
                + " values (?,'PD',?,now(),?,?,1,1)", CORP, "PD" + run, "D" + run, "PC" + run);
        sql("insert into procdeputeb (CorpNo_,TBNo_,It_,PartCode_,OriUP_,FlowCapacity_,FlowStart_,FlowEnd_,QualityA_,"
                + "QualityB_,QualityC_,Final_) values (?,?,1,?,2,1,0,1000,1,0.5,0,1)", CORP, "PD" + run, "P" + run);
        String tbNo = send("TFrmBOMDayProduce.appendHead?deptCode=D" + run).uri().getQuery().replace("tbNo=", "");
        page("TFrmBOMDayProduce.importFromWP", "tbNo", tbNo, "products", "OD" + run + "=1=PC" + run + "=WK" + run);
        page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":1,"
                + "\"ProcCode_\":\"PC" + run + "\",\"Num_\":10,\"OutNum_\":8,\"SrcapNum_\":2,\"OriUP_\":2.5,\"Amount_\":20,"
                + "\"Rate1_\":1,\"Num1_\":0}]}");
        sql("update ProDayB set StaffCodes_=? where CorpNo_=? and TBNo_=?", "C" + run, CORP, tbNo);
        assertTrue(page("TFrmBOMDayProduce.check?tbNo=" + tbNo).contains("单据生效成功"));
        // As the only staff member on the line, C receives the whole 16.
        assertEquals(16, salary("C" + run).getDouble("salary_"));
    }

    @Test
    void recalculateRunsOnceInTenMinutes() throws Exception {
        // The Redis key the recalculation sets; deleting it first keeps a lock left from an
        // earlier run from failing the first call.
        String lock = "BufferType.getUserForm.10010001.FrmPieceSalary.detail";
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(lock);
        }
        // the detail page keeps its search in its buffer: that takes no lock
        page("FrmPieceSalary.detail", "submit", "search");
        String day = LocalDate.now().toString();
        // The first call in the period starts the work and sets the lock.
        String first = page("FrmPieceSalary.recalculate", "start_time_", day + " 00:00:00", "end_time_", day + " 23:59:59");
        assertTrue(first.contains("重新计算中，请等待"), first);
        // A second call while the key exists is refused with the ten-minute message.
        String again = page("FrmPieceSalary.recalculate", "start_time_", day + " 00:00:00", "end_time_", day + " 23:59:59");
        assertTrue(again.contains("每10分钟只能点1次"), again);
        try (Jedis jedis = JedisFactory.getJedis()) {
            // The key holds the text "lock" and a TTL of at most 600 seconds, which is ten
            // minutes.
            assertEquals("lock", jedis.get(lock));
            assertTrue(jedis.ttl(lock) <= 600, "the lock holds for 10 minutes");
        }
    }
}
