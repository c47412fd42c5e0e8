/*
 * Drives the QC base data forms over HTTP through the dispatcher's page and send helpers, reading
 * results from the HTML: the id="msg" element, table cells and link parameters matched by regular
 * expressions. checkCode and category create a check code or check plan through their append
 * screens and read the new numeric code back from the search list, so later steps can address it.
 * Several form posts carry no key, and the asserts expect them to act on the record whose screen
 * was opened or saved just before, so the call order inside a test matters. The part standard test
 * also seeds parts and a customer by SQL, builds an xls sheet in memory and posts it as a
 * multipart upload.
 */
package com.sytenix.qc.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.DispatcherTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The QC base data forms through the dispatcher: bad-reason types, equipment, check codes, check plans (categories,
 * their check items and bad reasons) and the inspection standards of parts, with their import.
 */
class QCBaseDataTest extends DispatcherTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * suffix; the modulus is 36^6, keeping it to at most six base-36 characters for a non-negative
     * nanoTime.
     */
    private final String run = Long.toString(System.nanoTime() % 2176782336L, 36).toUpperCase();

    @Test
    void moduleEntryListsTheBaseDataForms() throws Exception {
        String html = page("FrmQCManage");
        // Each form must appear as an exact href on the module page; the form name labels a failed
        // check.
        for (String form : new String[] { "FrmQCCheckCode", "FrmQCCheckPlan", "FrmQCCheckStandard",
                "FrmQCBadReasonType", "FrmQCEquipment" })
            assertTrue(html.contains("href=\"" + form + "\""), form);
    }

    @Test
    void badReasonTypesAreAddedListedAndEdited() throws Exception {
        String list = page("FrmQCBadReasonType.append", "name_", "划伤类" + run, "remark_", "外观", "opera", "append");
        // The new type's code is read from the list cell just before its name.
        String code = find(list, "<td>(\\d+)</td><td>划伤类" + run + "</td>");
        // enable_ false disables the type, which the list then shows as 已停用 beside the new name.
        page("FrmQCBadReasonType.modify?code_=" + code, "name_", "刮伤类" + run, "enable_", "false", "opera", "append");
        assertTrue(page("FrmQCBadReasonType").contains("<td>" + code + "</td><td>刮伤类" + run + "</td><td>已停用</td>"));

        // An empty name is refused with a message.
        String empty = page("FrmQCBadReasonType.append", "name_", "", "opera", "append");
        assertEquals("类别名称不能为空", message(empty));
    }

    @Test
    void equipmentIsRegisteredEditedAndDeleted() throws Exception {
        String code = "Q" + run;
        String added = page("FrmQCEquipment.append", "name_", "卡尺", "type_", "KF", "code_", code, "user_code_",
                "10010001", "dept_code_", "D" + run, "baud_rate_", "9600", "opera", "append");
        assertEquals("添加成功", message(added));
        // Posting the same code_ a second time is refused with the code in the message.
        String again = page("FrmQCEquipment.append", "name_", "卡尺", "type_", "KF", "code_", code, "user_code_",
                "10010001", "opera", "append");
        assertEquals(code + " 设备编码已经存在", message(again));
        // No code_ is posted; the list checks below expect the change to land on the equipment
        // just added.
        String saved = page("FrmQCEquipment.modify", "name_", "千分尺", "type_", "KF", "user_code_", "10010001",
                "dept_code_", "D" + run, "com_", "COM3", "opera", "modify");
        assertEquals("修改成功", message(saved));
        assertTrue(saved.contains("value=\"COM3\""), saved);
        String list = page("FrmQCEquipment", "dept_code_", "D" + run, "submit", "search");
        assertTrue(list.contains("<td>" + code + "</td><td>千分尺</td>"), list);
        // SearchText_ matches part of the name, 千分 inside 千分尺.
        list = page("FrmQCEquipment", "SearchText_", "千分", "submit", "search");
        assertTrue(list.contains("<td>" + code + "</td><td>千分尺</td>"), list);

        assertEquals("删除成功", message(page("FrmQCEquipment.delete?code=" + code)));
        // After deletion, a search by the same department no longer shows the code.
        assertFalse(page("FrmQCEquipment", "dept_code_", "D" + run, "submit", "search").contains(code));
        // Without user_code_ the append is refused with the field's caption in the message.
        String noUser = page("FrmQCEquipment.append", "name_", "量规", "type_", "KG", "opera", "append");
        assertTrue(noUser.contains("使用人员 不允许为空"), noUser);
    }

    @Test
    void checkCodesAreAddedListedAndEdited() throws Exception {
        String code = checkCode("长度" + run);
        String form = page("FrmQCCheckCode.modify?code_=" + code);
        assertTrue(form.contains("value=\"长度" + run + "\"") && form.contains("<option value=\"1\">点检判定</option>"));
        // judge_type_ 1 is the option captioned 点检判定, and enable_ false shows as 否 in the list.
        String saved = page("FrmQCCheckCode.modify", "code_", code, "name_", "宽度" + run, "unit_", "cm", "judge_type_",
                "1", "enable_", "false", "opera", "save");
        assertEquals("保存成功", message(saved));
        String list = page("FrmQCCheckCode", "search_text_", run, "opera", "search");
        assertTrue(list.contains(">" + code + "</a></td><td>宽度" + run + "</td><td>cm</td>"), list);
        assertTrue(list.contains("<td>点检判定</td><td>否</td>"), list);

        assertEquals("名称 不允许为空", message(page("FrmQCCheckCode.append", "unit_", "mm", "opera", "save")));
        // An unknown code, X plus the suffix, gives a not-found message naming it.
        assertEquals("记录不存在：X" + run, message(page("FrmQCCheckCode.modify?code_=X" + run)));
    }

    /**
     * Attaches two check codes to a new plan, edits and removes one item, renames the plan and
     * adds a bad reason that, once disabled, drops out of the plan's bad-reason list.
     */
    @Test
    void checkPlanTakesItsItemsAndBadReasons() throws Exception {
        String length = checkCode("长度" + run), look = checkCode("外观" + run);
        String category = category("来料" + run);
        // selectCheck and appendBody below carry no category code; their asserts expect them to
        // act on the plan whose detail page is opened here.
        assertTrue(page("FrmQCCheckPlan.detail?category_code_=" + category).contains("value=\"来料" + run + "\""));
        String select = page("FrmQCCheckPlan.selectCheck", "search_text_", run, "opera", "search");
        assertTrue(select.contains("FrmQCCheckPlan.detail?category_code_=" + category), select);
        assertTrue(select.contains("name=\"check_\" value=\"" + look + "\""), select);
        // Two check_ values add both codes in one post.
        String detail = page("FrmQCCheckPlan.appendBody", "check_", length, "check_", look);
        assertEquals("新增成功", message(detail));
        assertTrue(detail.contains("来料" + run) && detail.contains("长度" + run) && detail.contains("外观" + run));
        // Adding a code already on the plan is refused with its code in the message.
        String twice = page("FrmQCCheckPlan.appendBody", "check_", look);
        assertEquals("检验代码 " + look + " 已存在", message(twice));

        String body = "FrmQCCheckPlan.modifyBody?category_code_=" + category + "&check_code_=" + look;
        // A new item starts with method 0, 全检.
        assertTrue(page(body).contains("<option value=\"0\" selected>全检</option>"));
        assertEquals("保存成功", message(page(body, "method_", "1", "num_", "5", "opera", "save")));
        detail = page("FrmQCCheckPlan.detail?category_code_=" + category);
        // Method 1 shows as 抽检 and the quantity 5 as posted; 正常 and G1 are shown although this
        // test never posts them.
        assertTrue(detail.contains(">外观" + run + "</a></td><td>抽检</td><td>正常</td><td>G1</td><td>5</td>"), detail);
        detail = page("FrmQCCheckPlan.deleteBody?category_code_=" + category + "&check_code_=" + look);
        assertEquals("删除成功", message(detail));
        assertFalse(detail.contains("外观" + run));

        // The rename keeps the code, so later pages still find the plan, now under the new name.
        page("FrmQCCheckPlan.modifyQCCategory", "code_", category, "name_", "进料" + run, "opera", "save");
        assertTrue(page("FrmQCCheckPlan", "search_text_", run, "opera", "search").contains("<td>进料" + run + "</td>"));

        page("FrmQCBadReasonType.append", "name_", "尺寸类" + run, "opera", "append");
        // categoryCode in the query ties the reason to this plan; the reply lists it under the
        // plan's new name.
        String reasons = page("FrmQCCheckPlan.appendBadReason?categoryCode=" + category, "name_", "偏大" + run,
                "opera", "save");
        String reason = find(reasons, "<td>(\\d+)</td><td>偏大" + run + "</td>");
        assertTrue(reasons.contains(">进料" + run + "</a>"), reasons);
        String saved = page("FrmQCCheckPlan.modifyBadReason?code=" + reason, "name_", "偏小" + run, "category_code_",
                category, "enable_", "false", "opera", "save");
        assertEquals("保存成功", message(saved));
        assertTrue(saved.contains("value=\"偏小" + run + "\""), saved);
        // The reason disabled just above no longer appears in the plan's bad-reason list.
        assertFalse(page("FrmQCCheckPlan.executeBadReason?category_code_=" + category).contains("<td>" + reason + "</td>"));
    }

    @Test
    void checkPlanRejectsWhatItCannotKeep() throws Exception {
        // send returns the whole response, so both the 500 status and the text of its body can be
        // checked.
        HttpResponse<String> detail = send("FrmQCCheckPlan.detail");
        assertEquals(500, detail.statusCode());
        assertTrue(detail.body().contains("类别代码不能为空"), detail.body());
        // Posting appendBody with no check_ value asks for at least one code.
        assertEquals("请至少选择一个检验代码", message(page("FrmQCCheckPlan.appendBody", "opera", "append")));
        assertEquals("品检方案代码不能为空", message(page("FrmQCCheckPlan.executeBadReason")));
    }

    /**
     * Adds a standard for one part, saves one by part class, rejects an inverted range, lists the
     * result, then imports two rows for a second part from a sheet and exports the successful
     * rows.
     */
    @Test
    void partStandardsAreAddedEditedListedAndImported() throws Exception {
        String part = "P" + run, other = "PI" + run;
        // Both parts share class1 五金 and class2 螺丝, the pair the append page shows as 五金-螺丝 and
        // the saveData head below names.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,Class2_,Used_) values "
                + "(?,?,?,'M3','PCS','五金','螺丝',1),(?,?,?,'M4','PCS','五金','螺丝',1)", "100001", part, "螺钉" + run,
                "100001", other, "螺栓" + run);
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,'质检客户',?,0)", "100001",
                "C" + run, "客" + run);
        String length = checkCode("长度" + run), weight = checkCode("重量" + run);
        String category = category("来料" + run);
        // Opening the plan's detail first makes the appendBody post that follows put both codes on
        // this plan.
        page("FrmQCCheckPlan.detail?category_code_=" + category);
        page("FrmQCCheckPlan.appendBody", "check_", length, "check_", weight);

        // usePartClass=false keys the standard on the part code; the reply shows the part's class
        // and both check items taken from the plan.
        String modify = page("FrmQCCheckStandard.append?usePartClass=false", "part_code_", part, "obj_code_", "C" + run,
                "tb_", "AB", "category_code_", category, "check_user_", "10010001", "check_equipment_", "卡尺", "opera",
                "append");
        assertEquals("新增成功！", message(modify));
        assertTrue(modify.contains("value=\"五金-螺丝\"") && modify.contains("长度" + run) && modify.contains("重量" + run));
        // The same part, customer, type AB and plan a second time is refused.
        String again = page("FrmQCCheckStandard.append", "part_code_", part, "obj_code_", "C" + run, "tb_", "AB",
                "category_code_", category, "check_user_", "10010001", "opera", "append");
        assertEquals("送检标准已存在", message(again));

        // This head names the class pair instead of a part code, with 千分尺 as equipment.
        String head = "\"head\":{\"class1_\":\"五金\",\"class2_\":\"螺丝\",\"obj_code_\":\"C" + run
                + "\",\"tb_\":\"AB\",\"category_code_\":\"" + category + "\",\"check_user_\":\"10010001\","
                + "\"check_equipment_\":\"千分尺\",\"enable_\":true}";
        // The length item gets standard 10 with bounds 10.5 and 9.5; a successful save answers
        // with exactly this JSON, ending in "reload".
        String saved = page("FrmQCCheckStandard.saveData", "data", "{" + head + ",\"body\":[{\"check_code_\":\""
                + length + "\",\"standard_value_\":\"10\",\"float_up_\":\"10.5\",\"float_down_\":\"9.5\","
                + "\"judge_type_\":\"1\",\"step_name_\":\"\",\"proc_name_\":\"\"}]}");
        assertEquals("{\"result\":true,\"message\":\"保存成功！\",\"data\":\"reload\"}", saved);
        // A lower bound of 7 above the standard of 5 is refused with both values in the message.
        String bad = page("FrmQCCheckStandard.saveData", "data", "{" + head + ",\"body\":[{\"check_code_\":\"" + weight
                + "\",\"standard_value_\":\"5\",\"float_up_\":\"6\",\"float_down_\":\"7\"}]}");
        assertTrue(bad.contains("下限值 7 不应该大于标准值 5"), bad);
        // Opened without parameters, the modify page shows the standard just saved, with 千分尺 and
        // the 10.5 upper bound.
        modify = page("FrmQCCheckStandard.modify");
        assertTrue(modify.contains("value=\"千分尺\"") && modify.contains("name=\"float_up_\" value=\"10.5\""), modify);

        String list = page("FrmQCCheckStandard", "search_text_", "螺钉" + run, "qc_category_", "0", "submit", "search");
        // The list row joins description and spec with a comma, then gives the customer's short
        // name, the type and the plan name.
        assertTrue(list.contains("<td>螺钉" + run + ",M3</td><td>客" + run + "</td><td>AB</td><td>来料" + run), list);
        assertTrue(list.contains("<label>单别列表</label> <span>AB：进货单</span>"), list);

        byte[] template = bytes("FrmQCCheckStandard.importExcel?submit=download").body();
        // jxl's getCell takes column then row, so (0, 0) is the top-left caption.
        Sheet captions = Workbook.getWorkbook(new ByteArrayInputStream(template)).getSheet(0);
        assertEquals("商品料号", captions.getCell(0, 0).getContents());
        // One caption row and three data rows: two for the second part, and a last one with no
        // part code.
        String imported = upload("FrmQCCheckStandard.importExcel", xls(
                new String[] { "商品料号", "对象代码", "送检单别", "检验人员", "品管代码", "工序代码", "设备类型", "标准值", "浮动上限", "浮动下限", "判定方式" },
                new String[] { other, "C" + run, "AB", "10010001", category, "", "D1", "20", "21", "19", "点检判定" },
                new String[] { other, "C" + run, "AB", "10010001", category, "", "", "3", "", "", "" },
                new String[] { "", "C" + run, "AB", "10010001", category, "", "", "", "", "", "" }));
        // The reply reports rows by number ranges, 1-2 succeeding and 3 failing for the missing
        // part code.
        assertTrue(imported.contains("序号 1-2 的商品送检标准导入成功！"), imported);
        assertTrue(imported.contains("序号 3-3 的商品送检标准导入失败，原因：商品料号不能为空"), imported);
        List<String> links = new ArrayList<>();
        // Both links of the second part, sorted by check code, come back as
        // code:standard:upper:judge; the text 点检判定 is stored as judge type 1, and the second row's
        // empty cells give an empty upper bound and judge type 0.
        MysqlDatabase.query("select check_code_,standard_value_,float_up_,judge_type_ from qc_check_standard_link "
                + "where corp_no_='100001' and part_code_=? order by check_code_", List.of(other),
                row -> links.add(String.join(":", row.getString("check_code_"), row.getString("standard_value_"),
                        row.getString("float_up_"), row.getString("judge_type_"))), DataRow::new);
        assertEquals(List.of(length + ":20:21:1", weight + ":3::0"), links);
        byte[] success = bytes("FrmQCCheckStandard.resultExport?type=success").body();
        Sheet rows = Workbook.getWorkbook(new ByteArrayInputStream(success)).getSheet(0);
        // Three sheet rows, one caption row and the two imported rows, with the part code in the
        // first cell of the first data row.
        assertEquals(3, rows.getRows());
        assertEquals(other, rows.getCell(0, 1).getContents());
    }

    /** A new check code made with the append screen; its code, read back from the list. */
    private String checkCode(String name) throws Exception {
        // Posts the name with unit mm, value 10 and judge type 0.
        page("FrmQCCheckCode.append", "name_", name, "unit_", "mm", "value_", "10", "judge_type_", "0", "opera", "save");
        String list = page("FrmQCCheckCode", "search_text_", name, "opera", "search");
        // The names used here hold only CJK and base-36 characters, so they need no regex quoting;
        // the code is taken from the link whose next cell carries the name.
        return assertFound(find(list, "code_=(\\d+)\">\\d+</a></td><td>" + name + "</td>"), list);
    }

    /** A new check plan (QC category) made with the append screen; its code, read back from the list. */
    private String category(String name) throws Exception {
        // Posts standard 1, type 0 and the QC user 10010001.
        page("FrmQCCheckPlan.append", "name_", name, "standard_", "1", "type_", "0", "qc_user_", "10010001", "opera",
                "save");
        String list = page("FrmQCCheckPlan", "search_text_", name, "opera", "search");
        return assertFound(find(list, "category_code_=(\\d+)\">\\d+</a></td><td>" + name + "</td>"), list);
    }

    /**
     * Returns the value after asserting it is not null, with the page text as the failure message.
     */
    private static String assertFound(String value, String text) {
        assertNotNull(value, text);
        return value;
    }

    /**
     * Returns the first group of the first match, or null when nothing matches, which callers then
     * assert against.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The text of the element with id="msg" up to the next tag; null when the page has none.
     */
    private static String message(String html) {
        return find(html, "id=\"msg\">([^<]*)");
    }

    /**
     * List.of throws NullPointerException on a null element, so every parameter must be non-null.
     */
    private static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    /**
     * Each array is one sheet row, its cell c going to column c of row r; write must come before
     * close, and the bytes are read only after close.
     */
    private static byte[] xls(String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("Sheet1", 0);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** A multipart post of submit=upload and the sheet as file1; the page's text. */
    private static String upload(String path, byte[] file) throws Exception {
        // A random UUID serves as the boundary, so it is unlikely to occur inside the file bytes.
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first part is the submit=upload field; the second opens file1 as a.xls with the
        // Excel content type, and the sheet's bytes follow directly.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"submit\"\r\n\r\nupload\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(file);
        // The closing boundary carries two trailing dashes to end the body.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The address is built by resolving path against the URI of a FrmQCManage request, so the
        // upload reaches the same server as send.
        URI uri = send("FrmQCManage").uri().resolve(path);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        // A new client posts the body, and the reply's text is returned as it is.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
