package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.CORP;
import static com.sytenix.make.forms.WorkReportData.row;
import static com.sytenix.make.forms.WorkReportData.rows;
import static com.sytenix.make.forms.WorkReportData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;

import jxl.Sheet;
import jxl.Workbook;

/** The production report's other screens: picking lines, scrap, scans, boxes, line copies, prices, exports, files. */
class BOMDayProduceMoreTest extends DispatcherTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own value. The value is
     * appended to every code the test creates (D, E, OD, PC, P, WK, BC…), which keeps one test's
     * rows apart from another's.
     */
    private final String run = WorkReportData.run();

    /** A new report of the department, opened as the user's current one; its number. */
    private static String head(String deptCode) throws Exception {
        // appendHead redirects to the new report's page, and the client follows redirects, so
        // uri() is the final address. Its query is expected to hold only tbNo=…, which is why
        // stripping that prefix leaves the number.
        String tbNo = send("TFrmBOMDayProduce.appendHead?deptCode=" + deptCode).uri().getQuery().replace("tbNo=", "");
        assertTrue(tbNo.startsWith("OP"), tbNo);
        return tbNo;
    }

    /** A report of department D{run} with the dispatch WK{run} (WorkReportData.order) as line 1, made 10, qualified 8, scrapped 2. */
    private String saved(String head) throws Exception {
        // head must be empty or a JSON fragment that begins with a comma, such as ,"WorkType_":1,
        // because it is spliced straight after the TBNo_ pair.
        String tbNo = head("D" + run);
        // A product key has the form order=item=process=dispatch, joined with '='.
        assertTrue(page("TFrmBOMDayProduce.importFromWP", "tbNo", tbNo, "products",
                "OD" + run + "=1=PC" + run + "=WK" + run).contains("添加成功"));
        // The quantities are consistent: 8 good plus 2 scrap make Num_ 10, and Amount_ 20 is 8 ×
        // 2.5.
        String saved = page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"" + head
                + "},\"body\":[{\"It_\":1,\"ProcCode_\":\"PC" + run + "\",\"Num_\":10,\"OutNum_\":8,\"SrcapNum_\":2,"
                + "\"OriUP_\":2.5,\"Amount_\":20,\"Rate1_\":1,\"Num1_\":0}]}");
        assertTrue(saved.contains("保存成功"), saved);
        return tbNo;
    }

    private String checked(String head) throws Exception {
        String tbNo = saved(head);
        // This makes the saved report effective, which later steps rely on, such as the hand-on to
        // another department or the final-report list.
        assertTrue(page("TFrmBOMDayProduce.check?tbNo=" + tbNo).contains("单据生效成功"));
        return tbNo;
    }

    private static String message(String page) {
        // This captures the text of the page-message element up to the first tag. If no such
        // element exists, the result is "", so an assertEquals against an expected message fails
        // with an empty actual value.
        Matcher m = Pattern.compile("class=\"page-message\" id=\"msg\">([^<]*)<").matcher(page);
        return m.find() ? m.group(1) : "";
    }

    /** The first sheet of the spreadsheet that the export link (service and key) of the page queues at url. */
    private static Sheet exported(String page, String url) throws Exception {
        // The link appears HTML-escaped in the page, hence &amp;, and the url is quoted because it
        // contains a dot. group(1) is the service and group(2) is the export key.
        Matcher link = Pattern.compile(Pattern.quote(url) + "\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(page);
        assertTrue(link.find(), page);
        // This request only queues the export. The loop then queries export_excel up to 50 times,
        // sleeping 100 ms after each try, so it waits about 5 seconds for a finished row
        // (Status_=1) that carries the file name.
        send(url + "?service=" + link.group(1) + "&exportKey=" + link.group(2));
        String file = "";
        for (int i = 0; i < 50 && file.isEmpty(); i++, Thread.sleep(100))
            file = row("select FileName_ from export_excel where ExportKey_=? and Status_=1", link.group(2))
                    .getString("FileName_");
        return Workbook.getWorkbook(new File(file)).getSheet(0);
    }

    @Test
    void orderLinesAndDispatchesArePickedIntoTheReport() throws Exception {
        WorkReportData.order(run);
        String tbNo = head("D" + run);
        // Opening the report makes it the current one, so FrmShopping.appendBody below adds to it;
        // the success message names tbNo.
        page("TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        String orders = page("TFrmBOMDayProduce.searchODToOP?submit=search&TBNo_=OD" + run);
        assertTrue(orders.contains("value=\"OD" + run + "=1=PC" + run + "\""), orders);
        // The product key is order=item=process. Adding the same key a second time is refused as a
        // duplicate.
        String added = page("FrmShopping.appendBody", "form", "TFrmBOMDayProduce", "products", "OD" + run + "=1=PC" + run);
        assertTrue(added.contains("已添加商品至单据 " + tbNo), added);
        var line = row("select * from ProDayB where CorpNo_=? and TBNo_=?", CORP, tbNo);
        assertEquals("OD" + run, line.getString("OrdNo_"));
        // The line takes the order line's process price, 2.5, without it being posted.
        assertEquals(2.5, line.getDouble("OriUP_"));
        assertTrue(page("FrmShopping.appendBody", "form", "TFrmBOMDayProduce", "products", "OD" + run + "=1=PC" + run)
                .contains("已经存在，不允许添加"));
        assertTrue(page("TFrmBOMDayProduce.setODCustomGrid").contains("加工单价"));

        // Dispatches are listed with a four-part key that ends in the dispatch number. This is the
        // same key form that importFromWP accepts.
        String dispatches = page("TFrmBOMDayProduce.importWP?submit=search&TBNo_=OD" + run);
        assertTrue(dispatches.contains("value=\"OD" + run + "=1=PC" + run + "=WK" + run + "\""), dispatches);
        assertTrue(page("TFrmBOMDayProduce.setImportWPCustomGrid").contains("欠交"));
    }

    @Test
    void scrapIsTakenFromEarlierLinesAndLinesFromTheLastDepartment() throws Exception {
        WorkReportData.order(run);
        sql("insert into Dept (CorpNo_,Code_,Name_) values (?,?,?)", CORP, "E" + run, "装配" + run);
        // The report is saved with WorkType_ 1 and handed on to department E, then made effective.
        // This feeds both the scrap lookup and E's import below.
        checked(",\"WorkType_\":1,\"TakeDept_\":\"E" + run + "\"");

        String scrap = head("D" + run);
        page("TFrmBOMDayProduce.modify?tbNo=" + scrap);
        // Keys on these screens are joined with backticks: order`item`process`department.
        String product = "OD" + run + "`1`PC" + run + "`D" + run;
        assertTrue(page("TFrmBOMDayProduce.importSrcap?submit=search&OrdNo_=OD" + run).contains(product));
        assertTrue(page("TFrmBOMDayProduce.importSrcapData", "products", product).contains("添加成功"));
        // the line keeps the price of the reported line that the page showed
        DataRow line = row("select ProcCode_,OriUP_ from ProDayB where TBNo_=?", scrap);
        assertEquals("PC" + run + ":2.5", line.getString("ProcCode_") + ":" + line.getDouble("OriUP_"));
        assertTrue(page("TFrmBOMDayProduce.importSrcapData", "products", product).contains("已经存在，不允许添加"));
        // Posting no products field at all yields the empty-data message rather than an error.
        assertTrue(page("TFrmBOMDayProduce.importSrcapData", "x", "").contains("提交的数据为空"));

        // A fresh report of E is opened as current, so importFromDept searches for what was handed
        // on to E.
        page("TFrmBOMDayProduce.modify?tbNo=" + head("E" + run));
        String handed = page("TFrmBOMDayProduce.importFromDept?submit=search&OrdNo_=OD" + run + "&ProcCode_=PC" + run);
        assertTrue(handed.contains("OD" + run + "`1`PC" + run + "`E" + run), handed);
        // An empty process code is rejected before any search, and the rejection shows in the page
        // message.
        assertTrue(message(page("TFrmBOMDayProduce.importFromDept?submit=search&ProcCode_=")).contains("制程名称不允许为空"));
    }

    @Test
    void barcodesAreScannedInAndBack() throws Exception {
        WorkReportData.order(run);
        String tbNo = head("D" + run);
        page("TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        sql("insert into partbarcode (CorpNo_,Barcode_,TBNo_,It_,PartCode_) values (?,?,?,1,?),(?,?,?,1,?)", CORP,
                "BC" + run, "OD" + run, "P" + run, CORP, "BD" + run, "OD" + run, "P" + run);
        assertTrue(page("TFrmBOMDayProduce.scanBarcode").contains("name=\"Barcode_\""));
        for (String barcode : new String[] { "BC" + run, "BD" + run })
            assertEquals("扫描成功！", message(page("TFrmBOMDayProduce.scanGoods", "ProcCode_", "PC" + run, "Barcode_",
                    barcode, "num", "1")));
        var line = row("select * from ProDayB where TBNo_=?", tbNo);
        assertEquals(2, line.getDouble("OutNum_"));
        // Two scans of 1 each give OutNum_ 2. Amount_ is then 2 × the 2.5 price, which is 5.
        assertEquals(5, line.getDouble("Amount_"));
        assertEquals("不允许重复扫描序列号 BC" + run, message(page("TFrmBOMDayProduce.scanGoods", "ProcCode_", "PC" + run,
                "Barcode_", "BC" + run, "num", "1")));

        // A negative num is a return scan. It is allowed only for a barcode that was already
        // scanned into this report.
        assertEquals("扫描成功！", message(page("TFrmBOMDayProduce.scanGoods", "ProcCode_", "PC" + run, "Barcode_",
                "BC" + run, "num", "-1")));
        assertEquals(1, row("select OutNum_ from ProDayB where TBNo_=?", tbNo).getDouble("OutNum_"));
        // After BC is returned, the report keeps exactly one barcode record.
        assertEquals(1, rows("select UID_ from tranbarcode where CorpNo_=? and OPNo_=?", CORP, tbNo).size());
        assertEquals("该条码还未扫描过，不允许做退回扫描！", message(page("TFrmBOMDayProduce.scanGoods", "ProcCode_",
                "PC" + run, "Barcode_", "BC" + run, "num", "-1")));
        assertEquals("制程不允许为空！", message(page("TFrmBOMDayProduce.scanGoods", "ProcCode_", "", "Barcode_",
                "BD" + run, "num", "1")));
        // a scan onto a line with scrap adds to the good quantity and counts the scrap once
        sql("update ProDayB set SrcapNum_=1,Num_=OutNum_+1 where TBNo_=?", tbNo);
        assertEquals("扫描成功！", message(page("TFrmBOMDayProduce.scanGoods", "ProcCode_", "PC" + run, "Barcode_",
                "BC" + run, "num", "1")));
        line = row("select * from ProDayB where TBNo_=?", tbNo);
        // Before the scan the line held OutNum_ 1 and Num_ 2 (1 good plus 1 scrap). The scan
        // raised both by one, to 2 and 3, so the scrap is not counted again.
        assertEquals("2.0 3.0", line.getDouble("OutNum_") + " " + line.getDouble("Num_"));
    }

    @Test
    void boxesAreGradedCopiedDeletedAndTransferred() throws Exception {
        WorkReportData.order(run);
        // The part is set to use lot numbers with boxes of 4. The department remark is set to
        // L{run}~, and BOMDayProduceTest shows lots starting with L{run} under this setting.
        sql("update PartInfo set UseLotNumber_=1,BoxNum_=4 where CorpNo_=? and Code_=?", CORP, "P" + run);
        sql("update Dept set Remark_=? where CorpNo_=? and Code_=?", "L" + run + "~", CORP, "D" + run);
        String tbNo = saved(",\"WorkType_\":1");
        page("TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        // Opening the box page with status 0 creates the boxes for the saved 8 good pieces: 8 / 4
        // gives 2 rows.
        page("TFrmBOMDayProduce.prodayDetail?tbNo=" + tbNo + "&status=0");
        String boxes = "select UID_,LotNo_,Num_,Reject_,Cause_ from t_proday_detail where CorpNo_=? and TBNo_=? order by UID_";
        var lots = rows(boxes, CORP, tbNo);
        assertEquals(2, lots.size(), lots.toString());

        // The copied box gets a new UID_ and becomes the third row by UID_ order, with the same
        // quantity.
        assertEquals("复制成功！", message(page("TFrmBOMDayProduce.copyDetailItem?uid=" + lots.get(1).getString("UID_"))));
        var copied = rows(boxes, CORP, tbNo);
        assertEquals(lots.get(1).getDouble("Num_"), copied.get(2).getDouble("Num_"));
        assertEquals("删除成功！", message(page("TFrmBOMDayProduce.deleteDetailItem?uid=" + copied.get(2).getString("UID_"))));
        assertEquals(2, rows(boxes, CORP, tbNo).size());

        assertEquals("请先勾选需要修改等级的明细", message(page("TFrmBOMDayProduce.updateReject", "opera", "3")));
        // checkBoxName holds uid`1 for the first box. opera 3 is the new grade, and cause is
        // stored as the reason.
        assertEquals("修改成功", message(page("TFrmBOMDayProduce.updateReject", "checkBoxName",
                lots.get(0).getString("UID_") + "`1", "opera", "3", "cause", "C" + run)));
        var graded = rows(boxes, CORP, tbNo);
        assertEquals(3, graded.get(0).getInt("Reject_"));
        assertEquals("C" + run, graded.get(0).getString("Cause_"));
        // The box that was not selected stays at grade 1.
        assertEquals(1, graded.get(1).getInt("Reject_"));

        // only boxes that are not of grade 1 (合格) are offered for transfer
        String lot = lots.get(0).getString("LotNo_");
        String offered = page("TFrmBOMDayProduce.transferOrder");
        assertTrue(offered.contains(lot) && !offered.contains(lots.get(1).getString("LotNo_")), offered);
        // A transfer item is part`quantity`lot. The quantity is the double as read back, e.g. 4.0.
        String item = "P" + run + "`" + lots.get(0).getDouble("Num_") + "`" + lot;
        assertEquals("请选择调入仓别！", message(page("TFrmBOMDayProduce.createTransferOrder", "tbNo", tbNo, "checkBoxName",
                item, "srcWHCode", "A" + run, "tarWHCode", "")));
        HttpResponse<String> made = send("TFrmBOMDayProduce.createTransferOrder", "tbNo", tbNo, "checkBoxName", item,
                "srcWHCode", "A" + run, "tarWHCode", "B" + run);
        // The client follows the redirect to the new transfer document's page, so the number is
        // read from the final query.
        String ahNo = made.uri().getQuery().replace("tbNo=", "");
        assertTrue(made.uri().getPath().endsWith("TFrmTranAH.modify") && made.body().contains(lot), made.body());
        var ah = row("select * from TranC2H where CorpNo_=? and TBNo_=?", CORP, ahNo);
        assertEquals("B" + run, ah.getString("TarWHCode_"));
        // The transfer keeps the report number in Remark_ and carries the box's 4 pieces.
        assertEquals(tbNo, ah.getString("Remark_"));
        assertEquals(4, row("select Num_ from TranC2B where CorpNo_=? and TBNo_=?", CORP, ahNo).getDouble("Num_"));
    }

    @Test
    void linesGetTheirWorkersAndCopiesForTheirProductionLines() throws Exception {
        WorkReportData.order(run);
        String tbNo = saved("");
        page("TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        assertTrue(page("TFrmBOMDayProduce.modifyWorker?tbNo=" + tbNo + "&it=1").contains("机台长"));
        assertEquals("修改成功", message(page("TFrmBOMDayProduce.modifyWorker", "TBNo_", tbNo, "It_", "1", "StaffCodes_",
                "S1" + run + ",S2" + run, "MachineHead_", "M" + run, "submit", "search")));
        var line = row("select * from ProDayB where TBNo_=? and It_=1", tbNo);
        assertEquals("S1" + run + ",S2" + run, line.getString("StaffCodes_"));
        assertEquals("M" + run, line.getString("MachineHead_"));

        // D{run}01 has a code that extends D{run}, while F{run} does not. The copy below accepts
        // the first and refuses the second.
        sql("insert into Dept (CorpNo_,Code_,Name_) values (?,?,?),(?,?,?)", CORP, "D" + run + "01", "一线" + run, CORP,
                "F" + run, "他部" + run);
        page("TFrmBOMDayProduce.modifyBody?tbNo=" + tbNo + "&it=1");
        String depts = page("TFrmBOMDayProduce.appendBodyStep1?deptCode=D" + run + "&deptName=x");
        assertTrue(depts.contains("TFrmBOMDayProduce.copyBody?deptCode=D" + run + "01"), depts);
        // The copy redirects to the new line, It_ 2. WatchStaff_ holds the line's department code,
        // the dispatch is kept, and the good quantity starts at 0.
        HttpResponse<String> copied = send("TFrmBOMDayProduce.copyBody?deptCode=D" + run + "01");
        assertEquals("添加成功", message(copied.body()));
        assertTrue(copied.uri().getQuery().endsWith("it=2"), copied.uri().toString());
        var second = row("select * from ProDayB where TBNo_=? and It_=2", tbNo);
        assertEquals("D" + run + "01", second.getString("WatchStaff_"));
        assertEquals("WK" + run, second.getString("WPNo_"));
        assertEquals(0, second.getDouble("OutNum_"));

        page("TFrmBOMDayProduce.modifyBody?tbNo=" + tbNo + "&it=1");
        // Copying to a line department that already has a line does not add a row; the page moves
        // to the existing line instead.
        assertEquals("已为您自动跳转到线别相同的单身记录上",
                message(page("TFrmBOMDayProduce.copyBody?deptCode=D" + run + "01")));
        assertEquals("报工线别必须是报工部门的子部门", message(page("TFrmBOMDayProduce.copyBody?deptCode=F" + run)));
        // Neither the repeat copy nor the refused department added a line.
        assertEquals(2, rows("select It_ from ProDayB where TBNo_=?", tbNo).size());
    }

    @Test
    void finalReportsAreFollowedAndExported() throws Exception {
        WorkReportData.order(run);
        String tbNo = checked("");
        String list = page("TFrmBOMDayProduce", "submit", "search", "SearchText_", "P" + run);
        assertTrue(exported(list, "TFrmBOMDayProduce.exportDetailNew").findCell(tbNo) != null);
        // the detail export holds the lines of every report that the list finds
        String other = saved("");
        Sheet lines = exported(page("TFrmBOMDayProduce", "submit", "search", "SearchText_", "P" + run),
                "TFrmBOMDayProduce.exportDetail");
        assertTrue(lines.findCell(tbNo) != null && lines.findCell(other) != null && lines.findCell("PC" + run) != null);

        String progress = page("TFrmBOMDayProduce.searchOPProcess?submit=search&OrdNo_=OD" + run);
        assertTrue(progress.contains("车间" + run) && progress.contains("英文名称"), progress);
        Sheet sheet = exported(progress, "TFrmBOMDayProduce.exportOPProcess");
        // Row 0 of the sheet holds the field names, so a column is located by its header and the
        // value by the order's row. The numbers match the saved 8 good and 2 scrap.
        int line = sheet.findCell("OD" + run).getRow();
        assertTrue(sheet.findCell("OutNum_").getRow() == 0, sheet.getRow(0).toString());
        assertEquals("8", sheet.getCell(sheet.findCell("OutNum_").getColumn(), line).getContents());
        assertEquals("2", sheet.getCell(sheet.findCell("SrcapNum_").getColumn(), line).getContents());

        assertTrue(page("TFrmBOMDayProduce.setSearchCustomGrid").contains("英文名称"));
        try {
            // Saving with no columns hides the English-name column from the progress page.
            page("TFrmBOMDayProduce.setSearchCustomGrid", "opera", "save");
            assertFalse(page("TFrmBOMDayProduce.searchOPProcess?submit=search&OrdNo_=OD" + run).contains("英文名称"));
        } finally {
            // The grid setting is shared, so the default EnDescSpec column is restored even when
            // an assertion above fails.
            page("TFrmBOMDayProduce.setSearchCustomGrid", "opera", "save", "columns", "EnDescSpec");
        }
    }

    @Test
    void processPriceIsTheDepartmentsQuote() throws Exception {
        // An effective (Status_ 1, Final_ 1) process quote of department D for process PC, with
        // price 3 for part P on its line.
        sql("insert into ProcDeputeH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_) values (?,'PD',?,now(),?,?,1,1)",
                CORP, "PD" + run, "D" + run, "PC" + run);
        sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values (?,?,1,?,3,1)", CORP, "PD" + run,
                "P" + run);
        assertEquals("3.0", page("TFrmBOMDayProduce.getOriUP", "partCode", "P" + run, "deptCode", "D" + run, "procCode",
                "PC" + run, "num", "5").trim());
        // a department code under 8 characters fails the lookup, which answers 0
        assertEquals("0.0", page("TFrmBOMDayProduce.getOriUP", "partCode", "P" + run, "deptCode", "D1", "procCode",
                "PC" + run, "num", "5").trim());
    }

    @Test
    void photosAreKeptWithTheReport() throws Exception {
        WorkReportData.order(run);
        String tbNo = head("D" + run);
        // The multipart body is assembled by hand, because send only posts URL-encoded forms. The
        // nanoTime suffix keeps the boundary from occurring inside the content.
        String boundary = "----h6" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"tbNo\"\r\n\r\n" + tbNo + "\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo" + run
                + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG" + run + "\r\n--" + boundary + "--\r\n";
        // The final address of TMake, cut after its last '/', gives the forms directory to post
        // the upload to.
        String home = send("TMake").uri().toString();
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(java.net.URI.create(home.substring(0,
                home.lastIndexOf('/') + 1) + "TFrmBOMDayProduce.photographUpload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(answer.contains("\"result\":true") && answer.contains("已上传 1 个附件"), answer);
        // The stored file row is keyed by the report number, and its content is exactly the bytes
        // that were sent.
        var file = row("select * from s_oss_file where corp_no_=? and key1_=?", CORP, tbNo);
        assertEquals("TFrmBOMDayProduce", file.getString("form_id_"));
        assertEquals("JPEG" + run, file.getString("content_"));
        assertTrue(page("TFrmBOMDayProduce.uploadFile?tbNo=" + tbNo).contains("photo" + run + ".jpg"));
    }

    @Test
    void lotLabelFieldsAreRenamedHiddenAndReset() throws Exception {
        String defaults = page("TFrmBOMDayProduce.setLotNoShowInfo");
        assertTrue(defaults.contains("WarrantyDay_"), defaults);
        try {
            // The two listed fields replace the defaults: Spec_ is renamed and hidden, and Desc_
            // is kept. After saving, WarrantyDay_ is gone and the fields keep the order in which
            // they were sent.
            String saved = page("TFrmBOMDayProduce.setLotNoShowInfo", "opera", "modify", "showColumns",
                    "{\"body\":[{\"field_\":\"Spec_\",\"title_\":\"规格" + run + "\",\"show_\":false},"
                            + "{\"field_\":\"Desc_\",\"title_\":\"品名\",\"show_\":true}]}");
            assertEquals("保存成功！", message(saved));
            assertTrue(saved.contains("规格" + run) && !saved.contains("WarrantyDay_"), saved);
            assertTrue(saved.indexOf("Spec_") < saved.indexOf("Desc_"), saved);
        } finally {
            // The label setting is shared, so it is reset to defaults in finally. The reset page
            // shows WarrantyDay_ again and the custom title is gone.
            String reset = page("TFrmBOMDayProduce.setLotNoShowInfo", "opera", "restoreDefault");
            assertEquals("重置成功！", message(reset));
            assertTrue(reset.contains("WarrantyDay_") && !reset.contains("规格" + run), reset);
        }
    }
}
