/*
 * Exercises the program's MQTT scan handling. Each test inserts the equipment, step, dispatch and
 * code rows it needs, publishes a scan message on the device topic, waits for the reply the
 * program publishes back, and then checks the tables the handling wrote. Before each test, a
 * client is connected and subscribed, and two user options are written: a default step and a staff
 * code, which is the staff the scan records. The client is closed after each test. Replies are
 * matched to the test by the run code in their topic, and scan() republishes until the expected
 * text arrives.
 */
package com.sytenix.make.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;
import com.sytenix.make.forms.WorkReportData;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;
import site.diteng.common.admin.services.options.UserOption;
import site.diteng.common.admin.task.ProducerHandle;

/** A scanner publishes a serial number's QR code on the broker; the running program records the step. */
class MakingConsumerTest extends DispatcherTest {
    private static final String CORP = "100001";
    private static final String USER = "10010001";
    private final String run = WorkReportData.run();
    /**
     * Filled from the MQTT client's callback thread and drained by scan(). The blocking queue lets
     * scan wait for a reply with a timeout.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private MqttClient client;

    private static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, Arrays.asList(params));
    }

    /**
     * Keeps the last row the query yields, or an empty DataRow when there is none.
     */
    private static DataRow row(String sql, Object... params) {
        DataRow[] found = { new DataRow() };
        MysqlDatabase.query(sql, Arrays.asList(params), row -> found[0] = row, DataRow::new);
        return found[0];
    }

    @BeforeEach
    void connect() throws Exception {
        // The broker address comes from configuration, with an empty string when unset. The client
        // id carries the run code, because a broker drops an existing session when a second client
        // connects with the same id.
        client = new MqttClient(ConfigReader.instance().getProperty("mqtt.broker", ""), "test_" + run,
                new MemoryPersistence());
        client.connect();
        // The filter sits two levels below the user's topic, one deeper than the scan topic
        // published to. The callback keeps only topics containing the run code, which every
        // equipment code in these tests carries, so other programs' replies are ignored.
        client.subscribe("device/auto/" + CORP + "/" + USER + "/+/+",
                (topic, message) -> {
                    if (topic.contains(run))
                        replies.add(new String(message.getPayload(), StandardCharsets.UTF_8));
                });
        // the user's default step and reporting worker
        try (ProducerHandle handle = new ProducerHandle()) {
            // The corp number is set on the session before the options are written under this
            // user.
            handle.getSession().setProperty("corp_no", CORP);
            UserOption.write(handle, USER, "PieceDefaultStepCode", "ST" + run);
            UserOption.write(handle, USER, "BomStaffCode", "SF" + run);
        }
    }

    @AfterEach
    void disconnect() throws Exception {
        client.disconnect();
        client.close();
    }

    /**
     * Publishes the scan of value by equipment code until the reply holds expected (other programs on the same
     * broker share the subscription and may answer first); that reply, else the last one.
     */
    private String scan(String code, String value, String expected) throws Exception {
        // The scan message names corp, user, equipment code and scanned value as JSON; the program
        // replies to it on the broker.
        String json = String.format("{\"book\":\"%s\",\"user\":\"%s\",\"code\":\"%s\",\"type\":\"scan\",\"value\":\"%s\"}",
                CORP, USER, code, value);
        String reply = "no reply";
        // At most 15 attempts, each waiting up to 3 seconds, so a missing reply costs about 45
        // seconds before the last answer (or "no reply") is returned.
        for (int i = 0; i < 15 && !reply.contains(expected); i++) {
            // Cleared before each publish, so a late reply to an earlier attempt is not taken as
            // the answer to this one.
            replies.clear();
            client.publish("device/auto/" + CORP + "/" + USER + "/" + code,
                    new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
            String answer = replies.poll(3, TimeUnit.SECONDS);
            if (answer != null)
                reply = answer;
        }
        return reply;
    }

    @Test
    void scannedSerialIsRecordedWithItsPieceWork() throws Exception {
        // Registers this run's equipment as a scanner of the user, which the unknown-equipment
        // test leaves out.
        sql("insert into s_qc_equipment (corp_no_,code_,user_code_,type_) values (?,?,?,'scan')", CORP, "EQ" + run, USER);
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_) values (?,?,?,?,0.5,1)",
                CORP, "ST" + run, "装配" + run, "PC" + run);
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,Num_,DeptCode_) values (?,?,1,?,1,?,10,'D01')",
                CORP, "WK" + run, "OD" + run, "PC" + run);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,?,1,?,10)", CORP, "OD" + run, "P" + run);
        sql("insert into t_technological_process (corp_no_,part_code_,it_,step_code_) values (?,?,1,?)", CORP,
                "P" + run, "ST" + run);
        // Serial WK{run}.1 is set up with a quantity of 2, which becomes the piece work's Num_. At
        // the step wage of 0.5, that gives the amount 2 × 0.5 = 1 asserted below.
        sql("insert into make_sn_info (corp_no_,wk_no_,make_sn_,it_,num_) values (?,?,?,1,2)", CORP, "WK" + run,
                "WK" + run + ".1", 2);
        sql("insert into qrcode (Code_,CorpNo_,Data_,IsLong_) values (?,?,?,1)", "q" + run, CORP,
                "{\"corp_no_\":\"" + CORP + "\",\"tb_no_\":\"WK" + run + ".1\"}");

        // The scanned value ends with the code of the qrcode row above, whose data names serial
        // WK{run}.1.
        String reply = scan("EQ" + run, "https://qr.example/i.q" + run, "生产序列号消费成功");
        assertTrue(reply.contains("生产序列号消费成功"), reply);
        // The staff recorded for the scan is the BomStaffCode option written in the setup.
        assertEquals("SF" + run, row("select staff_code_ from t_serialno_scan where corp_no_=? and serial_no_=?", CORP,
                "WK" + run + ".1").getString("staff_code_"));
        DataRow piece = row("select * from workpiece where CorpNo_=? and WKNo_=?", CORP, "WK" + run);
        assertEquals(2, piece.getDouble("Num_"));
        assertEquals(1, piece.getDouble("Amount_"));
    }

    @Test
    void unknownEquipmentIsWarned() throws Exception {
        // The code row exists but equipment NO{run} is never registered, so the reply names that
        // code with a warning.
        sql("insert into qrcode (Code_,CorpNo_,Data_,IsLong_) values (?,?,?,1)", "q" + run, CORP,
                "{\"corp_no_\":\"" + CORP + "\",\"tb_no_\":\"WK" + run + ".1\"}");
        String reply = scan("NO" + run, "https://qr.example/i.q" + run, "自动设备信息未注册");
        assertTrue(reply.contains("NO" + run + " 自动设备信息未注册"), reply);
        // Because the scan was refused, nothing was recorded for the serial.
        assertFalse(row("select * from t_serialno_scan where serial_no_=?", "WK" + run + ".1").hasValue("serial_no_"));
    }

    @Test
    void pastedCustomerCodeGetsTheNextSerialOfTheLineDispatch() throws Exception {
        sql("insert into s_qc_equipment (corp_no_,code_,user_code_,type_) values (?,?,?,'scan')", CORP, "EQ" + run, USER);
        // DataUpdate_ 1 marks this step as one whose scan also writes production progress, which
        // the report checks below depend on.
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_,Piecework_,DataUpdate_)"
                + " values (?,?,?,?,0.5,1,1)", CORP, "ST" + run, "贴码" + run, "PC" + run);
        WorkReportData.order(run);
        sql("insert into t_technological_process (corp_no_,part_code_,it_,step_code_) values (?,?,1,?)", CORP,
                "P" + run, "ST" + run);
        sql("insert into partbarcode (CorpNo_,Barcode_,TBNo_,It_,PartCode_) values (?,?,?,1,?)", CORP, "B" + run,
                "OD" + run, "P" + run);
        try (ProducerHandle handle = new ProducerHandle()) {
            handle.getSession().setProperty("corp_no", CORP);
            // The user's current dispatch, from which the pasted code takes its serial.
            UserOption.write(handle, USER, "MyWorkPlanNo", "WK" + run);
        }

        String reply = scan("EQ" + run, "B" + run, "生产序列号消费成功");
        // No make_sn_info row existed for WK{run} before, so the code gets the first serial,
        // WK{run}.1.
        assertTrue(reply.contains("WK" + run + ".1 (B" + run + ") 生产序列号消费成功"), reply);
        assertEquals("WK" + run + ".1", row("select make_sn_ from qc_make_sn_bind where corp_no_=? and qrcode_=?", CORP,
                "B" + run).getString("make_sn_"));
        assertEquals("WK" + run, row("select wk_no_ from partbarcode where CorpNo_=? and Barcode_=?", CORP, "B" + run)
                .getString("wk_no_"));
        // the step updates the process progress, and the code is tied to that production report
        String opNo = row("select OPNo_ from tranbarcode where CorpNo_=? and Barcode_=?", CORP, "B" + run)
                .getString("OPNo_");
        // That production report's line counts one piece for this scan.
        assertEquals(1, row("select OutNum_ from ProDayB where CorpNo_=? and TBNo_=?", CORP, opNo).getDouble("OutNum_"));

        // Scanning the same barcode again still succeeds. The count of one serial shows that it
        // reuses the bound serial instead of creating another.
        String again = scan("EQ" + run, "B" + run, "生产序列号消费成功");
        assertTrue(again.contains("生产序列号消费成功"), again);
        assertEquals(1, row("select count(*) as n from make_sn_info where corp_no_=? and wk_no_=?", CORP, "WK" + run)
                .getInt("n"));
    }
}
