/*
 * Checks that each print variant of the production report, fetched as a PDF through
 * FrmBOMDayReport.exportPdf_ plus its key, holds the line saved through TFrmBOMDayProduce. The
 * report head is opened first, and its number is then used to import and save the line. A second
 * test checks that the ReportHead parameter appears in the PDF.
 */
package com.sytenix.make.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** The prints of a production report (FrmBOMDayReport): each one carries the saved line of the report. */
class BOMDayReportTest extends DispatcherTest {
    private final String run = WorkReportData.run();

    @Test
    void printsCarryTheReportedLine() throws Exception {
        WorkReportData.order(run);
        HttpResponse<String> head = send("TFrmBOMDayProduce.appendHead?deptCode=D" + run);
        // appendHead redirects to an address whose whole query is tbNo= plus the number, so
        // stripping the prefix leaves the number; any further parameter in that query would spoil
        // every later step.
        String tbNo = head.uri().getQuery().replace("tbNo=", "");
        page("TFrmBOMDayProduce.importFromWP", "tbNo", tbNo, "products", "OD" + run + "=1=PC" + run + "=WK" + run);
        assertTrue(page("TFrmBOMDayProduce.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":1,"
                + "\"ProcCode_\":\"PC" + run + "\",\"Num_\":10,\"OutNum_\":8,\"SrcapNum_\":2,\"OriUP_\":2.5,\"Amount_\":20,"
                + "\"Rate1_\":1,\"Num1_\":4}]}").contains("保存成功"));
        // made 8 (2 scrapped) at 2.5: 20; 4 boxes (narrow columns of codes wrap)
        String part = "齿轮" + run + " M2 ";
        // Insertion order is kept, so the prints are checked, and fail, in the order listed.
        Map<String, String> lines = new LinkedHashMap<>();
        lines.put("OP01L", part + "8 PCS 2.5 20");
        lines.put("OP03_L2", part + "8 PCS 2.5 20");
        // The same values as the other prints, but in the column order in which this print's text
        // comes out.
        lines.put("OP04_L2", part + "PCS 8 2.5 20");
        lines.put("OP05_L2", part + "4");
        lines.put("OP06_L2", "汇总 8");
        lines.put("OP13_L2", part + "0 0 8 2 0 PCS");
        lines.put("Process", " 8 0 2");
        lines.put("Rework", " 0 0 2");
        for (var print : lines.entrySet()) {
            // send("TMake") supplies the program's address, against which the export path is
            // requested.
            String text = WorkReportData.pdfText(send("TMake").uri(), "FrmBOMDayReport.exportPdf_" + print.getKey()
                    + "?tbNo=" + tbNo);
            assertTrue(text.contains(print.getValue()), print.getKey() + ": " + text);
        }
    }

    @Test
    void printCarriesTheCaptionOfTheRequest() throws Exception {
        WorkReportData.order(run);
        String tbNo = send("TFrmBOMDayProduce.appendHead?deptCode=D" + run).uri().getQuery().replace("tbNo=", "");
        String text = WorkReportData.pdfText(send("TMake").uri(), "FrmBOMDayReport.exportPdf_OP01?tbNo=" + tbNo
                + "&ReportHead=HEAD" + run);
        assertTrue(text.contains("HEAD" + run), text);
    }
}
