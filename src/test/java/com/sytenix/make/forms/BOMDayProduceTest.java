package com.sytenix.make.forms;

import static com.sytenix.make.forms.WorkReportData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import jxl.Workbook;

/** The production report (TFrmBOMDayProduce): a head, a line taken from a dispatch, saved, made final, printed. */
class BOMDayProduceTest extends DispatcherTest {
    /**
     * A per-test value appended to every code, so rows from different tests do not collide.
     */
    private final String run = WorkReportData.run();

    /** A new report of department D{run} with the dispatch WK{run} as its line; its number. */
    private String report() throws Exception {
        WorkReportData.order(run);
        return withDispatch(head("D" + run));
    }

    /** A new, empty report of the department; its number. */
    private static String head(String deptCode) throws Exception {
        // The client follows appendHead's redirect. The final query tbNo=… gives the new number,
        // which starts with OP.
        HttpResponse<String> head = send("TFrmBOMDayProduce.appendHead?deptCode=" + deptCode);
        String tbNo = head.uri().getQuery().replace("tbNo=", "");
        assertTrue(tbNo.startsWith("OP"), head.uri().toString());
        return tbNo;
    }

    private String withDispatch(String tbNo) throws Exception {
        // The key order=item=process=dispatch links the line to the dispatch WK{run}.
        String added = page("TFrmBOMDayProduce.importFromWP", "tbNo", tbNo, "products",
                "OD" + run + "=1=PC" + run + "=WK" + run);
        assertTrue(added.contains("添加成功"), added);
        return tbNo;
    }

    /** Saves line 1 of the report with num made (at price oriUP), and the head fields given as JSON pairs. */
    private String save(String tbNo, int num, double oriUP, String head) throws Exception {
        // head must be empty or begin with a comma, because it is spliced after TBNo_. Num_ and
        // OutNum_ both get num, with no scrap and Amount_ 0.
        return page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"" + head
                + "},\"body\":[{\"It_\":1,\"ProcCode_\":\"PC" + run + "\",\"Num_\":" + num + ",\"OutNum_\":" + num
                + ",\"SrcapNum_\":0,\"OriUP_\":" + oriUP + ",\"Amount_\":0,\"Rate1_\":1,\"Num1_\":0}]}");
    }

    private static DataRow line(String tbNo) {
        // Returns the first line by It_ when a report has several.
        return row("select * from ProDayB where CorpNo_=? and TBNo_=? order by It_", WorkReportData.CORP, tbNo);
    }

    private static int status(String tbNo) {
        // The tests here read 1 for an effective report and 2 for one waiting on its workflow.
        return row("select Status_ from ProDayH where CorpNo_=? and TBNo_=?", WorkReportData.CORP, tbNo).getInt("Status_");
    }

    private static String pdfText(String path) throws Exception {
        // The final address of TMake is handed over as the base for the PDF request.
        return WorkReportData.pdfText(send("TMake").uri(), path);
    }

    @Test
    void reportIsFilledSavedMadeFinalAndPrinted() throws Exception {
        String tbNo = report();
        assertTrue(page("TFrmBOMDayProduce.modify?tbNo=" + tbNo).contains("WK" + run));
        String saved = page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo
                + "\",\"Remark_\":\"R" + run + "\"},\"body\":[{\"It_\":1,\"ProcCode_\":\"PC" + run
                + "\",\"Num_\":10,\"OutNum_\":8,\"SrcapNum_\":2,\"OriUP_\":2.5,\"Amount_\":20,\"Rate1_\":1,\"Num1_\":0}]}");
        assertTrue(saved.contains("保存成功"), saved);
        DataRow line = row("select * from ProDayB where CorpNo_=? and TBNo_=?", WorkReportData.CORP, tbNo);
        assertEquals(8, line.getDouble("OutNum_"));
        assertEquals("WK" + run, line.getString("WPNo_"));

        String copied = page("TFrmBOMDayProduce.copyItem?tbNo=" + tbNo + "&it=1");
        assertTrue(copied.contains("复制成功"), copied);
        assertEquals(2, WorkReportData.rows("select It_ from ProDayB where CorpNo_=? and TBNo_=?", WorkReportData.CORP,
                tbNo).size());

        String list = page("TFrmBOMDayProduce", "submit", "search", "SearchText_", "P" + run);
        assertTrue(list.contains(tbNo), list);
        Matcher export = Pattern.compile("TFrmBOMDayProduce\\.exportList\\?service=([^&]+)&amp;exportKey=(\\w+)").matcher(list);
        assertTrue(export.find(), list);
        // This only queues the export. The loop waits up to about 5 seconds for the finished row
        // in export_excel that names the file.
        page("TFrmBOMDayProduce.exportList?service=" + export.group(1) + "&exportKey=" + export.group(2));
        String file = "";
        for (int i = 0; i < 50 && file.isEmpty(); i++, Thread.sleep(100))
            file = row("select FileName_ from export_excel where ExportKey_=? and Status_=1", export.group(2))
                    .getString("FileName_");
        assertTrue(Workbook.getWorkbook(new File(file)).getSheet(0).findCell(tbNo) != null, file);

        String checked = page("TFrmBOMDayProduce.check?tbNo=" + tbNo);
        assertTrue(checked.contains("单据生效成功"), checked);
        assertEquals(1, row("select Status_ from ProDayH where CorpNo_=? and TBNo_=?", WorkReportData.CORP, tbNo)
                .getInt("Status_"));
        // Making the report effective records its scrap, the 2 from the first line, in linestock.
        assertEquals(2, row("select srcap_num_ from linestock where corp_no_=? and tb_no_=?", WorkReportData.CORP,
                tbNo).getDouble("srcap_num_"));

        String pdf = pdfText("TFrmBOMDayProduce.exportPdf?tbNo=" + tbNo);
        assertTrue(pdf.contains(tbNo) && pdf.contains("齿轮" + run) && pdf.contains("R" + run), pdf);
    }

    @Test
    void reportPrintsCarryTheDocument() throws Exception {
        String tbNo = report();
        // Each name selects one print layout of FrmBOMDayReport. Every layout must carry the
        // report number and the workshop name.
        for (String print : new String[] { "OP01", "OP01L", "OP03_L2", "OP04_L2", "OP05_L2", "OP06_L2", "OP13_L2",
                "Process", "Rework" }) {
            String text = pdfText("FrmBOMDayReport.exportPdf_" + print + "?tbNo=" + tbNo);
            assertTrue(text.contains(tbNo) && text.contains("车间" + run), print + ": " + text);
        }
        // The job is queued rather than printed directly. The answer confirms it and links to
        // FrmSendPrint.download with the job's uid, and that PDF is checked as well.
        String sent = page("TFrmBOMDayProduce.sendPrint?service=TAppODToTB.download&tbNo=" + tbNo
                + "&status=0&class=TExportTranOP&printClassName=TRptTranOP");
        assertTrue(sent.contains(tbNo + " 已送打印"), sent);
        Matcher job = Pattern.compile("FrmSendPrint\\.download\\?uid=\\d+").matcher(sent);
        assertTrue(job.find(), sent);
        assertTrue(pdfText(job.group()).contains("车间" + run));

        // Without tbNo, the PDF holds the message that the report number is required.
        String missing = pdfText("FrmBOMDayReport.exportPdf_OP01");
        assertTrue(missing.contains("生产日报表单号不允许为空"), missing);
    }

    @Test
    void reportIsSentToPrintWhenItTakesEffectAndItsTypeSaysSo() throws Exception {
        String tbNo = report();
        save(tbNo, 4, 2.5, "");
        // This is an upsert, so it also works when the OP row already exists. The property and the
        // option are set only around the check and undone in finally.
        WorkReportData.sql("insert into tboptions (CorpNo_,TB_,TBName_,AutoPrint_) values (?,'OP','生产报工单',1)"
                + " on duplicate key update AutoPrint_=1", WorkReportData.CORP);
        System.setProperty("plugin.OEM_214021", WorkReportData.CORP);
        String checked;
        try {
            checked = page("TFrmBOMDayProduce.check?tbNo=" + tbNo + "&submit=true");
        } finally {
            System.clearProperty("plugin.OEM_214021");
            WorkReportData.sql("update tboptions set AutoPrint_=0 where CorpNo_=? and TB_='OP'", WorkReportData.CORP);
        }
        // The check still makes the report effective, and the answer says it was sent to print.
        assertEquals(1, status(tbNo));
        assertTrue(checked.contains(tbNo + " 已送打印"), checked);
    }

    @Test
    void reportOverTheOrderIsSignedThroughItsWorkflow() throws Exception {
        String first = report();
        assertTrue(save(first, 12, 2.5, "").contains("保存成功"));
        assertTrue(page("TFrmBOMDayProduce.check?tbNo=" + first + "&submit=true").contains("单据生效成功"));
        // the order line (10) is already over-reported: the next report waits for approval
        String second = withDispatch(head("D" + run));
        // This second report of 3 comes after 12 were already reported against the order line of
        // 10.
        save(second, 3, 2.5, "");
        WorkReportData.sql("insert into tboptions (CorpNo_,TB_,TBName_,WorkFlowEnabled_) values (?,'OP','生产报工单',1)"
                + " on duplicate key update WorkFlowEnabled_=1", WorkReportData.CORP);
        // This names the approver of step 1 of the OP workflow; the row is removed in finally.
        WorkReportData.sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values (?,'OP',1,'10010001')",
                WorkReportData.CORP);
        try {
            page("TFrmBOMDayProduce.check?tbNo=" + second + "&submit=true");
        } finally {
            WorkReportData.sql("update tboptions set WorkFlowEnabled_=0 where CorpNo_=? and TB_='OP'", WorkReportData.CORP);
            WorkReportData.sql("delete from s_workflow_user where CorpNo_=? and TB_='OP'", WorkReportData.CORP);
        }
        // The check leaves the report waiting, with status 2, instead of making it effective.
        assertEquals(2, status(second));
        assertTrue(page("TFrmBOMDayProduce.showFlowRecord?TBNo=" + second).contains("待签核"));
        // A refusal (isAgree 0) needs a remark, so an empty one is rejected and nothing is signed.
        assertTrue(page("TFrmBOMDayProduce.examine", "flowTBNo", second, "flowIt", "1", "isAgree", "0", "flowRemark", "")
                .contains("请输入拒签备注！"));
        // Agreeing completes step 1 and makes the report effective, with status 1.
        String signed = page("TFrmBOMDayProduce.examine", "flowTBNo", second, "flowIt", "1", "isAgree", "1",
                "flowRemark", "可");
        assertTrue(signed.contains("签核处理完成"), signed);
        assertEquals(1, status(second));
        assertTrue(page("TFrmBOMDayProduce.showFlowRecord?TBNo=" + second).contains("已同意"));
    }

    @Test
    void boxedLotsAreKeptAndScannedIntoAnotherReport() throws Exception {
        String first = report();
        WorkReportData.sql("update PartInfo set UseLotNumber_=1,BoxNum_=4 where CorpNo_=? and Code_=?",
                WorkReportData.CORP, "P" + run);
        WorkReportData.sql("update Dept set Remark_=? where CorpNo_=? and Code_=?", "L" + run + "~", WorkReportData.CORP,
                "D" + run);
        save(first, 10, 2.5, ",\"WorkType_\":1");
        // With boxes of 4, opening the box page splits the 10 pieces into boxes of 4, 4 and 2,
        // ordered by BoxNo_.
        String boxes = page("TFrmBOMDayProduce.prodayDetail?tbNo=" + first + "&status=0");
        var lots = WorkReportData.rows("select UID_,LotNo_,Num_ from t_proday_detail where CorpNo_=? and TBNo_=?"
                + " order by BoxNo_", WorkReportData.CORP, first);
        assertEquals("[4.0, 4.0, 2.0]", lots.stream().map(lot -> lot.getDouble("Num_")).toList().toString());
        String lot = lots.get(1).getString("LotNo_");
        assertTrue(lot.startsWith("L" + run) && boxes.contains(lot), boxes);
        // The first box is saved with quantity 3 and a remark, and the remark is read back from
        // the stored row.
        assertTrue(page("TFrmBOMDayProduce.saveProdayDetail", "data", "{\"body\":[{\"UID_\":"
                + lots.get(0).getString("UID_") + ",\"Num_\":3,\"Remark_\":\"R" + run + "\"}]}").contains("保存成功"));
        assertEquals("R" + run, row("select Remark_ from t_proday_detail where UID_=?", lots.get(0).getString("UID_"))
                .getString("Remark_"));
        assertTrue(page("TFrmBOMDayProduce.selectProdayDetail?barcode=" + lot).contains(lot));
        assertTrue(page("TFrmBOMDayProduce.setExecuteProdayDetail").contains("表格自定义"));

        String second = head("D" + run);
        assertTrue(page("TFrmBOMDayProduce.scanLotNo?tbNo=" + second + "&status=0").contains("批号条码"));
        // A URL is not a lot code, so it is refused.
        assertTrue(page("TFrmBOMDayProduce.appendLotNoDetail", "barcode", "http://localhost/i.x", "ProcCode_", "PC" + run)
                .contains("您扫描的二维码不是批号二维码"));
        assertTrue(page("TFrmBOMDayProduce.appendLotNoDetail", "barcode", lot, "ProcCode_", "PC" + run)
                .contains("添加批号成功"));
        String uid = row("select UID_ from t_proday_detail where CorpNo_=? and TBNo_=?", WorkReportData.CORP, second)
                .getString("UID_");
        // The lot line's quantity of 3 becomes the report line's OutNum_.
        assertTrue(page("TFrmBOMDayProduce.saveLotNoNum", "data", "{\"body\":[{\"UID_\":" + uid + ",\"Num_\":3}]}")
                .contains("保存成功"));
        assertEquals(3, line(second).getDouble("OutNum_"));
        // No tbNo is given, so this makes the report opened by scanLotNo above effective.
        assertTrue(page("TFrmBOMDayProduce.scanLotNo?submit=true").contains("单据生效成功"));
        assertEquals(1, status(second));

        // a report with two lines of one part, order and item takes the lot too
        String third = withDispatch(head("D" + run));
        assertTrue(page("TFrmBOMDayProduce.copyItem?tbNo=" + third + "&it=1").contains("复制成功"));
        // The third report has two lines of the same part, order and item, and the lot of 2 is
        // still added to it.
        page("TFrmBOMDayProduce.scanLotNo?tbNo=" + third + "&status=0");
        String scanned = page("TFrmBOMDayProduce.appendLotNoDetail", "barcode", lots.get(2).getString("LotNo_"),
                "ProcCode_", "PC" + run);
        assertTrue(scanned.contains("添加批号成功"), scanned);
    }

    @Test
    void reportsComeFromScansAndFromWhatTheLastDepartmentHandedOn() throws Exception {
        WorkReportData.order(run);
        WorkReportData.sql("insert into Dept (CorpNo_,Code_,Name_) values (?,?,?)", WorkReportData.CORP, "E" + run,
                "装配" + run);
        // The dispatch QR scan creates a report of D{run} with the dispatch's line and redirects
        // to it, so the number is read from the final query.
        HttpResponse<String> scanned = send("TFrmBOMDayProduce.scanQrcode?deptCode=D" + run + "&wpNo=WK" + run
                + "&procCode=PC" + run);
        assertTrue(scanned.body().contains("扫描添加完成"), scanned.body());
        String first = scanned.uri().getQuery().replace("tbNo=", "");
        assertEquals("WK" + run, line(first).getString("WPNo_"));
        // A pending QC registration whose source is the dispatch. scanQrcodeToCheck must redirect
        // to that registration.
        WorkReportData.sql("insert into qc_check_registerh (corp_no_,tb_no_,type_,part_code_,src_no_,status_)"
                + " values (?,?,0,?,?,0)", WorkReportData.CORP, "QC" + run, "P" + run, "WK" + run);
        assertTrue(send("TFrmBOMDayProduce.scanQrcodeToCheck?wpNo=WK" + run).uri().toString()
                .endsWith("FrmWorkTranQC.modify?tbNo=QC" + run));

        // handed on to department E, which gets its final-process report
        save(first, 10, 2.5, ",\"WorkType_\":1,\"TakeDept_\":\"E" + run + "\"");
        assertTrue(page("TFrmBOMDayProduce.check?tbNo=" + first + "&submit=true").contains("单据生效成功"));
        // Once the handed-on report is effective, createOP makes E's final-process report. Its
        // line points back to the first report through OPNo_.
        HttpResponse<String> made = send("TFrmBOMDayProduce.createOP?tbNo=" + first);
        assertTrue(made.body().contains("已生成最终制程报工单"), made.body());
        String second = made.uri().getQuery().replace("tbNo=", "");
        assertEquals(first, line(second).getString("OPNo_"));
        assertEquals("E" + run, row("select DeptCode_ from ProDayH where TBNo_=?", second).getString("DeptCode_"));

        String third = head("E" + run);
        // This imports what was handed on to E, using the key order`item`process`department.
        assertTrue(page("TFrmBOMDayProduce.importLastDept", "tbNo", third, "products",
                "OD" + run + "`1`PC" + run + "`E" + run).contains("添加成功"));
        assertEquals("OD" + run, line(third).getString("OrdNo_"));
        // the price of E's quote for the process
        send("TFrmProcDepute.appendStep2?deptCode=E" + run);
        // These steps build E's quote for process PC: pick the department, open a head for the
        // process, add part P, save price 3, and make the quote effective.
        page("TFrmProcDepute.appendHead?procCode=PC" + run);
        page("TFrmProcDepute.selectProduct", "opera", "append", "items", "P" + run);
        page("TFrmProcDepute.saveData", "data", "{\"body\":[{\"It_\":\"1\",\"PartCode_\":\"P" + run
                + "\",\"OriUP_\":\"3\"}]}");
        assertTrue(page("TFrmProcDepute.check").contains("单据生效成功"));
        save(third, 4, 0, "");
        page("TFrmBOMDayProduce.modify?tbNo=" + third);
        // The line was saved at price 0, so updating the price from the quote gives Amount_ 4 × 3
        // = 12.
        assertTrue(page("TFrmBOMDayProduce.updateOriUP").contains("单价更新成功"));
        assertEquals(12, line(third).getDouble("Amount_"));
    }
}
