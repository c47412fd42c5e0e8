/*
 * Drives the process route form through the dispatcher against rows that ProcessData puts in:
 * parts, a process with two steps, and an order with a work plan of part1. The test reads the
 * route table t_technological_process straight from the database through steps(). One test builds
 * part1's route by choosing steps, then edits it, deletes a row, copies it to part2 and looks it
 * up by work plan. The other two check that saving an unknown row UID is refused and that a route
 * comes in from an .xls made from the downloaded template.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The product process routes (FrmTechnologicalProcess), through the dispatcher. */
class ProcessRouteTest extends DispatcherTest {
    /**
     * Runs when each test instance is built, so the base and order rows exist before each test.
     * All codes carry d.run, so a search by the run code finds only this instance's rows.
     */
    private final ProcessData d = new ProcessData().base().order();

    /**
     * Gives a part's whole route as one string of step:it:hours:description, joined by commas in
     * it_ order. The cast to double makes whole hours print as the assertions expect, and an empty
     * description leaves a trailing colon, as in "S1:10:30:".
     */
    private String steps(String part) {
        return ProcessData.value("select group_concat(concat(step_code_,':',it_,':',cast(std_hour_ as double),':',description_) order by it_)"
                + " from t_technological_process where corp_no_=? and part_code_=?", ProcessData.CORP, part);
    }

    @Test
    void routeIsBuiltEditedCopiedAndLookedUp() throws Exception {
        String list = page("FrmTechnologicalProcess", "SearchText_", d.run, "submit", "search");
        assertTrue(list.contains(d.part1) && list.contains("FrmTechnologicalProcess.modify?partCode=" + d.part1), list);

        // The later appendBody and saveData calls name no part, yet their rows land on part1, so
        // this modify call fixes the part being edited.
        assertTrue(page("FrmTechnologicalProcess.modify?partCode=" + d.part1).contains("品一" + d.run));
        String choose = page("FrmTechnologicalProcess.selectWorkStep", "SearchText_", d.run, "submit", "search");
        assertTrue(choose.contains("value='" + d.step1 + "'") && choose.contains("制程" + d.run), choose);
        // Ticking both steps adds rows numbered it_ 10 and 20 in that order. Each row takes its
        // step's standard hours from base(), 30 and 20, and has no description.
        String added = page("FrmTechnologicalProcess.appendBody", "checkBoxName", d.step1, "checkBoxName", d.step2);
        assertTrue(added.contains("新增成功"), added);
        assertEquals(d.step1 + ":10:30:," + d.step2 + ":20:20:", steps(d.part1));

        // The UIDs are read back by it_ so the saved JSON names the existing rows.
        String uid1 = ProcessData.value("select UID_ from t_technological_process where part_code_=? and it_=10", d.part1);
        String uid2 = ProcessData.value("select UID_ from t_technological_process where part_code_=? and it_=20", d.part1);
        // The second row switches from step2 to step1 and sends 99 hours. The assertion below
        // shows that 30, step1's standard, is kept instead.
        String saved = page("FrmTechnologicalProcess.saveData", "data", "{\"body\":[{\"UID_\":\"" + uid1
                + "\",\"step_code_\":\"" + d.step1 + "\",\"std_hour_\":\"35\",\"description_\":\"小心\",\"it_\":\"10\"},"
                + "{\"UID_\":\"" + uid2 + "\",\"step_code_\":\"" + d.step1 + "\",\"std_hour_\":\"99\",\"it_\":\"20\"}]}");
        assertTrue(saved.contains("保存成功"), saved);
        // a row whose step changed takes the standard hours of its new step
        assertEquals(d.step1 + ":10:35:小心," + d.step1 + ":20:30:", steps(d.part1));

        // Deleting the it_ 20 row leaves part1 with only its step1 row, and that row is what the
        // copy carries over.
        assertTrue(page("FrmTechnologicalProcess.deleteBody?uid=" + uid2).contains("删除成功"));
        // Opening part2 makes it the target, so copy?partCode=part1 writes part1's route into
        // part2.
        page("FrmTechnologicalProcess.modify?partCode=" + d.part2);
        assertTrue(page("FrmTechnologicalProcess.copy?partCode=" + d.part1).contains("复制成功"));
        assertEquals(d.step1 + ":10:35:小心", steps(d.part2));

        String byPlan = page("FrmTechnologicalProcess.searchByWKNo?wkNo=" + d.plan);
        assertTrue(byPlan.contains("品一" + d.run) && byPlan.contains("切割" + d.run) && byPlan.contains("小心"), byPlan);
    }

    @Test
    void saveRejectsRowsOfAnotherPart() throws Exception {
        page("FrmTechnologicalProcess.modify?partCode=" + d.part1);
        String saved = page("FrmTechnologicalProcess.saveData", "data",
                "{\"body\":[{\"UID_\":\"0\",\"step_code_\":\"" + d.step1 + "\",\"it_\":\"10\"}]}");
        // UID_ 0 names no route row of the opened part, so the save answers that the data does not
        // exist.
        assertTrue(saved.contains("该数据不存在"), saved);
    }

    @Test
    void routeIsImportedFromExcel() throws Exception {
        // The template's first-row captions are reused so the columns match what the import reads.
        // The first row names step2 by its name and gives it_ 5, description 导入 and 12 hours, as
        // the final assertion shows.
        byte[] xls = ProcessData.xls(ProcessData.captions(bytes("FrmTechnologicalProcess.importExcel?exportTemplate=true").body()),
                new String[] { d.part2, "", "", "打磨" + d.run, "5", "导入", "1", "12" },
                new String[] { d.part2, "", "", "重名" + d.run, "6", "", "0", "1" });
        // These two steps share one name and are inserted before the upload, so the second sheet
        // row cannot resolve to a single step.
        ProcessData.sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_) values (?,?,?,?),(?,?,?,?)", ProcessData.CORP,
                d.run + "X1", "重名" + d.run, d.proc, ProcessData.CORP, d.run + "X2", "重名" + d.run, d.proc);
        // The upload posts with its own HTTP client, so the import form's address is resolved
        // against the module entry page's URI.
        String url = send("TMake").uri().resolve("FrmTechnologicalProcess.importExcel").toString();
        String result = ProcessData.upload(url, xls, "importFile", "true");
        // a step name must name one step: the second row is refused, the first one imported
        assertTrue(result.contains("导入成功！") && result.contains("重名" + d.run + " 工序名称不唯一"), result);
        assertEquals(d.step2 + ":5:12:导入", steps(d.part2));
    }
}
