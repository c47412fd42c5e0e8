// Stand-in for the platform's print sending screen: takes the document that a print link left in the user's FrmSendPrint buffer (with the detail lines UIDS that it left), gets its data from the print class's source, handed all the values that the form left there (a PDF report address of the print class with the parameters it names taken from this buffer, run with this buffer; else IRemotePrinter; else the head table named by the form and its body table), hands the job to the print service (SvrRemotePrint, which keeps the PDF of template TranDocumentPrint in print_queue) and offers that PDF at FrmSendPrint.download?uid=...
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
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.TranDocumentPrint;
import site.diteng.common.admin.services.SvrRemotePrint;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiSendPrint;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("发送打印");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // one print request: its values are taken now, none of them is left for the next one
            DataRow values = new DataRow();
            values.copyValues(buff.getRecord());
            String tbNo = values.hasValue("tbNos") ? values.getString("tbNos") : values.getString("tbNo");
            String rptClass = values.getString("printClassName");
            String lastUrl = values.getString("lastUrl");
            if (!Utils.isEmpty(lastUrl))
                page.getHeader().addLeftMenu(lastUrl, "返回单据");
            // a print class whose report file is a PDF address (a form that prints the document of this buffer)
            String address = reportAddress(rptClass, values);
            if (address != null) {
                DataSet job = SpringBean.get(SvrRemotePrint.class).saveReportData(this, DataRow.of("RptClass_",
                        rptClass, "RptTitle_", rptClass, "RptNum_", 1, "MachineCode_", "PDF", "TBNo_", tbNo, "IsPDF_",
                        true, "PrintData_", address));
                buff.clear();
                if (job.isFail())
                    return page.setMessage(job.message());
                String uid = job.head().getString("UID_");
                page.setMessage(String.format("%s %s 已送打印", rptClass, tbNo));
                page.appendContent(html -> html.print("<p><a href=\"FrmSendPrint.download?uid=%s\">%s.pdf</a></p>",
                        uid, rptClass));
                return page;
            }
            IRemotePrinter printer = SpringBean.context().getBeansOfType(IRemotePrinter.class).values().stream()
                    .filter(item -> rptClass.equals(item.getRptClass())).findFirst().orElse(null);
            // a print class of its own (labels chosen on a print page) may print without a document number
            if (Utils.isEmpty(rptClass) || (Utils.isEmpty(tbNo) && printer == null))
                return page.setMessage("没有要打印的单据，请从单据的打印链接进入");
            buff.clear();
            // the print class reads what the form left (tbNos, Batch, serialNo ...): one job a document, all
            // documents of tbNos in one job when the form asks for a batch
            String[] docs = values.getBoolean("Batch") || printer == null ? new String[] { tbNo } : tbNo.split(",");
            for (String doc : docs) {
                DataRow printIn = new DataRow();
                printIn.copyValues(values);
                printIn.setValue("TBNo_", doc).setValue("RptNum_", 1);
                if (!printIn.hasValue("ReportNum_"))
                    printIn.setValue("ReportNum_", 1);
                DataSet data = printer != null ? printer.getPrintData(this, printIn)
                        : readTables(Utils.isEmpty(values.getString("service")) ? getCorpNo() : values.getString("service"),
                                values.getString("tableName"), doc);
                if (data == null)
                    return page.setMessage(String.format("找不到打印类别 %s 的单据 %s", rptClass, doc));
                String title = printer != null ? printer.getRptName() : rptClass;
                data.head().setValue("RptTitle_", title);
                DataSet job = SpringBean.get(SvrRemotePrint.class).saveReportData(this,
                        DataRow.of("RptClass_", rptClass, "RptTitle_", title, "RptNum_", 1, "FileName_",
                                TranDocumentPrint.class.getSimpleName(), "MachineCode_", "PDF", "TBNo_", doc,
                                "PrintData_", data.json()));
                if (job.isFail())
                    return page.setMessage(job.message());
                String uid = job.head().getString("UID_");
                page.setMessage(String.format("%s %s 已送打印", title, tbNo));
                page.appendContent(html -> html.print("<p><a href=\"FrmSendPrint.download?uid=%s\">%s-%s.pdf</a></p>",
                        uid, title, doc));
            }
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

    /**
     * The address of the print class's PDF report file (file type 1) with the parameters that the report names
     * filled from the values the form left, null when it has none.
     */
    private String reportAddress(String rptClass, DataRow values) {
        if (Utils.isEmpty(rptClass))
            return null;
        ApiSendPrint api = CspServer.target(ApiSendPrint.class);
        for (DataRow row : api.searchReport(this, DataRow.of("Class_", rptClass, "ClientID_", getClient().getId())))
            if (row.getInt("FileType_") == 1) {
                DataSet url = api.getReportUrl(this, DataRow.of("UID_", row.getString("UID_")));
                if (!url.eof() && !Utils.isEmpty(url.getString("Class_"))) {
                    UrlRecord address = new UrlRecord().setSite(url.getString("Class_"));
                    for (String name : url.fields().names())
                        if (!"Class_".equals(name) && !"tb".equals(name) && values.hasValue(name))
                            address.putParam(name, values.getString(name));
                    return address.getUrl();
                }
            }
        return null;
    }

    /**
     * The head of the document of company corpNo (the company whose service keeps it, else this one) in the head
     * table, its lines in the body table (name ending in b for h).
     */
    private DataSet readTables(String corpNo, String headTable, String tbNo) {
        if (Utils.isEmpty(headTable))
            return null;
        DataSet dataOut = new DataSet();
        MysqlQuery head = open(corpNo, headTable, tbNo);
        if (head == null || head.eof())
            return null;
        dataOut.head().copyValues(head.current());
        String last = headTable.substring(headTable.length() - 1);
        if ("h".equalsIgnoreCase(last)) {
            MysqlQuery body = open(corpNo, headTable.substring(0, headTable.length() - 1) + ("h".equals(last) ? "b" : "B"),
                    tbNo);
            if (body != null)
                for (DataRow row : body)
                    dataOut.append().current().copyValues(row);
        }
        return dataOut;
    }

    private MysqlQuery open(String corpNo, String table, String tbNo) {
        for (String[] keys : List.of(new String[] { "corp_no_", "tb_no_" }, new String[] { "CorpNo_", "TBNo_" })) {
            try {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", table);
                ds.addWhere().eq(keys[0], corpNo).eq(keys[1], tbNo).build();
                ds.openReadonly();
                return ds;
            } catch (RuntimeException e) {
                // the table names its keys the other way, or is missing
            }
        }
        return null;
    }
}
