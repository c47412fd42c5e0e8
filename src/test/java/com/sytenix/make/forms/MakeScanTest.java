/*
 * One test walks the start-of-work scan page. A production_equipment row for the test user places
 * the device on line V1C0001, step MS+run and workstation W-01. Staff cards are qrcode rows whose
 * JSON Data_ names a user_code_. The scanned text is an address ending in "i." followed by the
 * qrcode code. The page resolves that code to a staff member and shows the name, asks for
 * confirmation, or answers with a message, and the online request signs the chosen staff member in
 * and issues a token.
 */
package com.sytenix.make.forms;

import static com.sytenix.make.forms.ShopFloorData.CORP;
import static com.sytenix.make.forms.ShopFloorData.USER;
import static com.sytenix.make.forms.ShopFloorData.sql;
import static com.sytenix.make.forms.ShopFloorData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

/** 开工扫码 (FrmMakeScan): a line device shows its station, a staff code is scanned and the device signs the staff in. */
class MakeScanTest extends DispatcherTest {
    /**
     * A base-36 suffix from the clock, up to six characters, keeps user, step and qrcode codes
     * unique across runs.
     */
    private final String run = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    @Test
    void staffCodeIsScannedAndSignedIn() throws Exception {
        ShopFloorData.dept("V1C0001", "一线", false, 2);
        ShopFloorData.step("MS" + run, "插件" + run, "");
        // The equipment row is keyed by the fixed test user, so the row from a previous run is
        // deleted first to leave only this run's row.
        sql("delete from production_equipment where CorpNo_=? and ProductCode_=?", CORP, USER);
        sql("insert into production_equipment (CorpNo_,ProductCode_,MachineCode_,LineCode_,StepCode_,Workstation_)"
                + " values (?,?,'ab1234567890cdef','V1C0001',?,'W-01')", CORP, USER, "MS" + run);
        // Role R1 has a fixed code, so it is inserted only when the company does not already have
        // it.
        if (value("select Code_ from userroles where CorpNo_=? and Code_='R1'", CORP) == null)
            sql("insert into userroles (CorpNo_,Code_,Name_) values (?,'R1','操作员')", CORP);
        sql("insert into userinfo (CorpNo_,Code_,Name_,RoleCode_,Enabled_) values (?,?,'张三','R1',1)", CORP, "U" + run);
        sql("insert into qrcode (Code_,CorpNo_,Data_) values (?,?,?)", "qu" + run, CORP,
                "{\"user_code_\":\"U" + run + "\"}");

        String station = page("FrmMakeScan");
        // The station page masks the machine code: 'ab1234567890cdef' is expected as AB**90CDEF,
        // that is the first two and last six characters, uppercased, with ** between them.
        assertTrue(station.contains("插件" + run) && station.contains("工位：W-01") && station.contains("AB**90CDEF"),
                station);
        String scanned = page("FrmMakeScan", "opera", "scan", "scanInput", "http://localhost/i.qu" + run);
        assertTrue(scanned.contains("张三(U" + run + ")"), scanned);

        // a staff card without a role, whose code another company also uses
        sql("insert into userinfo (CorpNo_,Code_,Name_,RoleCode_,Enabled_) values ('OTHER',?,'别家','R1',1)", "N" + run);
        // N+run exists twice: under company OTHER with a role, and under the test company with an
        // empty role. The scan must pick the test company's 李四 and ask for confirmation, since
        // that row has no role.
        sql("insert into userinfo (CorpNo_,Code_,Name_,RoleCode_,Enabled_) values (?,?,'李四','',1)", CORP, "N" + run);
        sql("insert into qrcode (Code_,CorpNo_,Data_) values (?,?,?)", "qn" + run, CORP, "{\"user_code_\":\"N" + run + "\"}");
        String noRole = page("FrmMakeScan", "opera", "scan", "scanInput", "http://localhost/i.qn" + run);
        assertTrue(noRole.contains("李四(N" + run + ")，请确定"), noRole);
        // a scanned text that is no address, or a code that is no staff card, is answered with a message
        assertTrue(page("FrmMakeScan", "opera", "scan", "scanInput", "qu " + run).contains("二维码识别错误"));
        // This code's Data_ is an empty JSON object with no user_code_, which gives the message
        // that no matching user was found.
        sql("insert into qrcode (Code_,CorpNo_,Data_) values (?,?,'{}')", "qx" + run, CORP);
        assertTrue(page("FrmMakeScan", "opera", "scan", "scanInput", "http://localhost/i.qx" + run)
                .contains("未找到对应的用户信息"));

        HttpResponse<String> online = send("FrmMakeScan", "opera", "online", "userCode", "U" + run);
        // The regex keeps the hex digits after sid= in the redirect query. If the query has no
        // sid, the whole query is left and the token lookup below finds no user.
        String sid = online.uri().getQuery().replaceAll(".*sid=([0-9a-f]+).*", "$1");
        assertEquals("U" + run, value("select UserCode_ from user_token where Token_=?", sid));
        assertTrue(online.body().contains("action=\"FrmQRDedecode\" id=\"scanForm\""),
                "the station lands on its scan page: " + online.body());
    }
}
