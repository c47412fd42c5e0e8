package com.sytenix.make.forms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlDatabase;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Rows of other modules' tables (parts, processes, steps, departments, customers, orders, work plans, work
 * reports, BOMs) that the tests put in by SQL, all coded with one run code.
 */
final class ProcessData {
    static final String CORP = "100001";
    final String run = Long.toString(System.nanoTime() % 60000000L, 36).toUpperCase();
    final String part1 = run + "P1", part2 = run + "P2", proc = run + "PR", step1 = run + "S1", step2 = run + "S2";
    final String dept = run + "D", line = (run + "L0000000000000000").substring(0, 16), cus = run + "C";
    final String order = "MK" + run, manageNo = run + "MN", plan = run + "WK", report = run + "OP";

    static void sql(String sql, Object... params) {
        MysqlDatabase.execute(sql, List.of(params));
    }

    static String value(String sql, Object... params) {
        List<DataRow> rows = new ArrayList<>();
        MysqlDatabase.query(sql, List.of(params), rows::add, DataRow::new);
        return rows.isEmpty() ? null : rows.get(0).getString(rows.get(0).fields().names().get(0));
    }

    /** Parts, a process with two steps, a department with one line, a customer. */
    ProcessData base() {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,Brand_,Used_,BomLevel_,ModelCode_) values "
                + "(?,?,?,'规格1','PCS','五金','',1,1,?),(?,?,?,'规格2','PCS','五金','',1,1,'')", CORP, part1, "品一" + run,
                run + "M", CORP, part2, "品二" + run);
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,7),(?,?,0)", CORP, part1, CORP, part2);
        sql("insert into BOMProcess (CorpNo_,Code_,Name_,DeptCode_) values (?,?,?,?)", CORP, proc, "制程" + run, dept);
        sql("insert into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StdHour_,StepWage_,GroupName_,It_) values "
                + "(?,?,?,?,30,1.5,'加工段',1),(?,?,?,?,20,1.2,'加工段',2)", CORP, step1, "切割" + run, proc, CORP, step2,
                "打磨" + run, proc);
        sql("insert into dept (CorpNo_,Code_,Name_,ProcCode_,MakeDept_,PersonMachineryNum_) values "
                + "(?,?,?,?,1,10),(?,?,?,?,0,4)", CORP, dept, "车间" + run, proc, CORP, line, "一线" + run, proc);
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,?,?,0)", CORP, cus, "客户" + run,
                "客户" + run);
        return this;
    }

    /** A production order of three lines (part1 x50, part2 x20, part1 x5) with a work plan of its first line. */
    ProcessData order() {
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,DeptCode_,ManageNo_,Status_,Final_,MakeDate_,OutDate_) "
                + "values (?,'MK',?,curdate(),?,?,?,1,1,curdate(),curdate())", CORP, order, cus, dept, manageNo);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,PlanNum_,OutDate_,Final_,ToMK_) "
                + "values (?,?,1,?,'品一','规格1','PCS',50,50,50,curdate(),1,1),(?,?,2,?,'品二','规格2','PCS',20,20,0,curdate(),1,1),"
                + "(?,?,3,?,'品一','规格1','PCS',5,5,0,curdate(),1,1)", CORP, order, part1, CORP, order, part2, CORP, order, part1);
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,DeptCode_,ProcCode_,Num_,Status_) "
                + "values (?,?,1,curdate(),?,1,?,?,50,1)", CORP, plan, order, dept, proc);
        return this;
    }

    /** A work report of the plan (9 good, 1 scrap, price 1.2) and one of the line yesterday (100 good). */
    ProcessData reports() {
        sql("insert into ProDayH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,Status_,Final_,ManageNo_) values "
                + "(?,'OP',?,curdate(),?,1,1,?),(?,'OP',?,curdate()-interval 1 day,?,1,1,'')", CORP, report, dept, manageNo,
                CORP, report + "L", line);
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,PartCode_,Num_,OutNum_,SrcapNum_,WPNo_,"
                + "WatchStaff_,Technician_,StaffCodes_,OriUP_,Amount_,Final_,DeptCode_,LineDept_,Remark_) values "
                + "(?,?,1,?,1,?,?,10,9,1,?,?,?,?,1.2,10.8,1,?,?,?),(?,?,1,?,1,?,?,100,100,0,?,'','','',0,0,1,?,?,'')", CORP,
                report, order, proc, part1, plan, run + "E1", run + "E2", run + "E1", dept, dept, plan, CORP, report + "L",
                order, proc, part1, plan, line, line);
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP, run + "BM", part1);
        sql("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,BomType_,StandardTime_,Final_) values (?,?,1,?,'',60,1)", CORP,
                run + "BM", proc);
        sql("insert into t_make_capacity (corp_no_,dept_code_,date_,work_times_) values (?,?,curdate()-interval 1 day,28800)",
                CORP, line);
        return this;
    }

    /** Waits (at most 30 s) for the last export of the service to be written; true when it was. */
    static boolean exported(String service) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if ("1".equals(value("select Status_ from export_excel where Service_=? order by UID_ desc limit 1", service)))
                return true;
            Thread.sleep(200);
        }
        return false;
    }

    /** The captions (first row) of an .xls, such as a downloaded import template. */
    static String[] captions(byte[] xls) throws Exception {
        jxl.Sheet sheet = Workbook.getWorkbook(new java.io.ByteArrayInputStream(xls)).getSheet(0);
        String[] captions = new String[sheet.getColumns()];
        for (int c = 0; c < captions.length; c++)
            captions[c] = sheet.getCell(c, 0).getContents();
        return captions;
    }

    /** An .xls of one sheet: the first row the captions, then the rows. */
    static byte[] xls(String[]... rows) throws Exception {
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

    /** Posts a multipart form (the pairs, then the file as file1) to a form of the program; the page's text. */
    static String upload(String url, byte[] file, String... pairs) throws IOException, InterruptedException {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2)
            body.writeBytes(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary,
                    pairs[i], pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        body.writeBytes(String.format("--%s\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        body.writeBytes(file);
        body.writeBytes(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // a redirect is followed with a plain GET (the client would resend the multipart header without its body)
        if (response.statusCode() / 100 != 3)
            return response.body();
        URI next = URI.create(url).resolve(response.headers().firstValue("Location").orElseThrow());
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
