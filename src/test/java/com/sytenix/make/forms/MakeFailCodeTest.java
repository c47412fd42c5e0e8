/*
 * Checks that the fail-code page makes a QR code whose qrcode row points to FrmMakeFailDecode, and
 * that decoding it with a serial writes a defective scan row. Before decoding, option gives the
 * user a default step and staff code when none is set. Two more tests insert qrcode rows by SQL.
 * One checks the message when the code is scanned before any serial, going through FrmQRDedecode.
 * The other checks that a code bound to another company is refused and writes no scan.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.ShopFloorData.CORP;
import static com.sytenix.make.forms.ShopFloorData.USER;
import static com.sytenix.make.forms.ShopFloorData.sql;
import static com.sytenix.make.forms.ShopFloorData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 企业生产异常码 (FrmMakeFailCode) and its decoder FrmMakeFailDecode, which marks the scanned serial defective. */
class MakeFailCodeTest extends DispatcherTest {
    /**
     * A short base-36 code for this run, at most six characters, that goes into the serial and
     * qrcode codes.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    /**
     * Inserts the option only when the user has no non-empty value for it, so a value that is
     * already set is kept as it is.
     */
    private static void option(String code, String value) {
        if (value("select Value_ from user_options where CorpNo_=? and UserCode_=? and Code_=? and Value_<>''", CORP,
                USER, code) == null)
            sql("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values (?,?,?,?)", CORP, USER, code, value);
    }

    @Test
    void failCodeMarksTheScannedSerial() throws Exception {
        String html = page("FrmMakeFailCode");
        assertTrue(html.contains("-生产异常码"), html);
        // The code is taken from a link of the form /i.<code>" in the page, which is the address
        // printed as the QR code.
        Matcher m = Pattern.compile("/i\\.([0-9a-z]+)\"").matcher(html);
        assertTrue(m.find(), html);
        String code = m.group(1);
        // The qrcode row of that code routes to the decoder by its Class_.
        assertEquals("FrmMakeFailDecode", value("select Class_ from qrcode where Code_=?", code));

        option("PieceDefaultStepCode", "V1S1");
        option("BomStaffCode", "V1E1");
        // The serial is the work-plan number WK+run plus .001, and the scan row must carry WK+run
        // as its work-plan number, with defect_ 1.
        String serial = "WK" + run + ".001";
        send("FrmMakeFailDecode?code=" + code + "&tbNo=" + serial);
        assertEquals("1", value("select count(*) from t_serialno_scan where corp_no_=? and serial_no_=? and wk_no_=?"
                + " and defect_=1", CORP, serial, "WK" + run));
    }

    @Test
    void scanBeforeAnySerialReturnsToTheScanPageWithItsMessage() throws Exception {
        sql("insert into qrcode (Code_,CorpNo_,Data_,Class_) values (?,?,?,'FrmMakeFailDecode')", "qs" + run, CORP,
                "{\"corp_no_\":\"" + CORP + "\"}");
        // The scan page is visited with an empty serial, so there is no serial yet when the code
        // is decoded.
        page("FrmScanStepInfo?tbNo=");
        // The scanned input is a full URL ending in i.<code>. The decoder sends the user back to
        // the scan page, with its scanInput field and the message asking for a serial first.
        String html = page("FrmQRDedecode", "scanInput", "http://localhost/i.qs" + run);
        assertTrue(html.contains("请先扫描生产序列号") && html.contains("name=\"scanInput\""), html);
    }

    @Test
    void codeOfAnotherCompanyIsRejected() throws Exception {
        // The code is bound to company V1X, which is not the user's company CORP.
        sql("insert into qrcode (Code_,CorpNo_,Data_,Class_) values (?,'V1X',?,'FrmMakeFailDecode')", "qf" + run,
                "{\"corp_no_\":\"V1X\"}");
        String html = page("FrmMakeFailDecode?code=qf" + run + "&tbNo=WK" + run + ".002");
        assertTrue(html.contains("异常码绑定的公司与当前用户公司不一致"), html);
        // The refused decode must leave no scan row for that serial.
        assertEquals("0", value("select count(*) from t_serialno_scan where serial_no_=?", "WK" + run + ".002"));
    }
}
