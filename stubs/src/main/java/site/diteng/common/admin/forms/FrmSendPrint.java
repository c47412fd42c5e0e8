// Stand-in for the platform's print sending screen: takes the document that a print link left in the user's FrmSendPrint buffer, gets its data from the print class's source (IRemotePrinter; else the head table named by the form and its body table), hands the job to the print service (SvrRemotePrint, which keeps the PDF of template TranDocumentPrint in print_queue) and offers that PDF at FrmSendPrint.download?uid=...
package site.diteng.common.admin.forms;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.TranDocumentPrint;
import site.diteng.common.admin.services.SvrRemotePrint;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("发送打印");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNo = buff.getString("tbNo");
            String rptClass = buff.getString("printClassName");
            String lastUrl = buff.getString("lastUrl");
            if (!Utils.isEmpty(lastUrl))
                page.getHeader().addLeftMenu(lastUrl, "返回单据");
            if (Utils.isEmpty(tbNo) || Utils.isEmpty(rptClass))
                return page.setMessage("没有要打印的单据，请从单据的打印链接进入");
            IRemotePrinter printer = SpringBean.context().getBeansOfType(IRemotePrinter.class).values().stream()
                    .filter(item -> rptClass.equals(item.getRptClass())).findFirst().orElse(null);
            DataSet data = printer != null ? printer.getPrintData(this, DataRow.of("TBNo_", tbNo))
                    : readTables(buff.getString("tableName"), tbNo);
            if (data == null)
                return page.setMessage(String.format("找不到打印类别 %s 的单据 %s", rptClass, tbNo));
            String title = printer != null ? printer.getRptName() : rptClass;
            data.head().setValue("RptTitle_", title);
            DataSet job = SpringBean.get(SvrRemotePrint.class).saveReportData(this,
                    DataRow.of("RptClass_", rptClass, "RptTitle_", title, "RptNum_", 1, "FileName_",
                            TranDocumentPrint.class.getSimpleName(), "MachineCode_", "PDF", "TBNo_", tbNo,
                            "PrintData_", data.json()));
            if (job.isFail())
                return page.setMessage(job.message());
            String uid = job.head().getString("UID_");
            page.setMessage(String.format("%s %s 已送打印", title, tbNo));
            page.appendContent(html -> html.print("<p><a href=\"FrmSendPrint.download?uid=%s\">%s-%s.pdf</a></p>",
                    uid, title, tbNo));
        }
        return page;
    }

    /** The PDF of a print job of this company (read as bytes: the query layer reads blobs as text). */
    public IPage download() throws IOException {
        byte[] pdf = MysqlDatabase.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select Pdf_ from " + SvrRemotePrint.TABLE + " where CorpNo_=? and UID_=?")) {
                ps.setString(1, getCorpNo());
                ps.setString(2, getRequest().getParameter("uid"));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        });
        if (pdf == null) {
            getResponse().sendError(404, "print job has no PDF");
            return null;
        }
        getResponse().setContentType("application/pdf");
        try (OutputStream out = getResponse().getOutputStream()) {
            out.write(pdf);
        }
        return null;
    }

    /** The head of the document in the head table, its lines in the body table (name ending in b for h). */
    private DataSet readTables(String headTable, String tbNo) {
        if (Utils.isEmpty(headTable))
            return null;
        DataSet dataOut = new DataSet();
        MysqlQuery head = open(headTable, tbNo);
        if (head == null || head.eof())
            return null;
        dataOut.head().copyValues(head.current());
        String last = headTable.substring(headTable.length() - 1);
        if ("h".equalsIgnoreCase(last)) {
            MysqlQuery body = open(headTable.substring(0, headTable.length() - 1) + ("h".equals(last) ? "b" : "B"),
                    tbNo);
            if (body != null)
                for (DataRow row : body)
                    dataOut.append().current().copyValues(row);
        }
        return dataOut;
    }

    private MysqlQuery open(String table, String tbNo) {
        for (String[] keys : List.of(new String[] { "corp_no_", "tb_no_" }, new String[] { "CorpNo_", "TBNo_" })) {
            try {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", table);
                ds.addWhere().eq(keys[0], getCorpNo()).eq(keys[1], tbNo).build();
                ds.openReadonly();
                return ds;
            } catch (RuntimeException e) {
                // the table names its keys the other way, or is missing
            }
        }
        return null;
    }
}
