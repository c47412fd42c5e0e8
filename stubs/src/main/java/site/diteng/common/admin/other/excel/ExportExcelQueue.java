// Stand-in for the platform's Excel export queue: queues (table export_excel) the export of a search: its service (the request parameter service) and input (kept in the user's ExportKey buffer under the request parameter exportKey, with the head values set here); a worker of this process runs the search again and writes its rows, or with a download service set the lines that it gives for each document (TBNo_) found, to an .xls file (jxl) in export.dir.
package site.diteng.common.admin.other.excel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import site.diteng.common.admin.other.exception.WorkingException;

public class ExportExcelQueue {
    private static final Logger log = LoggerFactory.getLogger(ExportExcelQueue.class);
    public static final String TABLE = "export_excel";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "export-excel");
        thread.setDaemon(true);
        return thread;
    });
    private final IForm form;
    private final DataSet dataIn = new DataSet();
    private ServiceSign downloadService;

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    /** The input of the export; its head values are added to the input of the search. */
    public DataSet getDataIn() {
        return dataIn;
    }

    public ExportExcelQueue headIn(String field, Object value) {
        dataIn.head().setValue(field, value);
        return this;
    }

    /** The service that gives the lines of each document that the search finds. */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    /** Queues the export titled title (templateId: the layout it is made for) and goes back to the form title, or to the list when title is the exporting screen. */
    public IPage export(String title, String templateId) throws WorkingException {
        return export(form.getRequest().getRequestURI().endsWith("/" + title) ? form.getId() : title, title, templateId);
    }

    /** Queues the export titled title (templateId: the layout it is made for) and goes back to returnUrl. */
    public IPage export(String returnUrl, String title, String templateId) throws WorkingException {
        String service = form.getRequest().getParameter("service");
        if (Utils.isEmpty(service))
            throw new WorkingException("导出参数不完整，请重新查询后再导出");
        DataSet input = new DataSet();
        String exportKey = form.getRequest().getParameter("exportKey");
        if (!Utils.isEmpty(exportKey)) {
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
                String saved = buff.getString("data");
                if (Utils.isEmpty(saved))
                    throw new WorkingException("导出数据已过期，请重新查询后再导出");
                input.setJson(saved);
            }
        }
        input.head().copyValues(dataIn.head());
        for (DataRow row : dataIn)
            input.append().current().copyValues(row);
        String data = input.json();

        MysqlQuery ds = new MysqlQuery(form);
        ds.add("select * from %s", TABLE);
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", form.getCorpNo());
        ds.setValue("UserCode_", form.getUserCode());
        ds.setValue("Service_", service);
        ds.setValue("Download_", downloadService != null ? downloadService.id() : "");
        ds.setValue("ExportKey_", exportKey);
        ds.setValue("DataIn_", data);
        ds.setValue("Title_", title);
        ds.setValue("FuncCode_", templateId);
        ds.setValue("Status_", 0);
        ds.setValue("CreateTime_", new Datetime());
        ds.post();
        long uid = ds.current().getLong("UID_");
        IHandle handle = new Handle(form.getSession());
        worker.submit(() -> run(handle, uid));
        return new RedirectPage(form, returnUrl);
    }

    private static void run(IHandle handle, long uid) {
        MysqlQuery job = new MysqlQuery(handle);
        job.add("select * from %s", TABLE);
        job.addWhere().eq("UID_", uid).build();
        job.open();
        if (job.eof())
            return;
        try {
            DataSet dataIn = new DataSet().setJson(job.getString("DataIn_"));
            ServiceSign svr = new ServiceSign(job.getString("Service_")).callLocal(handle, dataIn);
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet dataOut = svr.dataOut();
            if (!Utils.isEmpty(job.getString("Download_"))) {
                dataOut = new DataSet();
                for (DataRow row : svr.dataOut()) {
                    ServiceSign doc = new ServiceSign(job.getString("Download_")).callLocal(handle,
                            DataRow.of("TBNo_", row.getString("TBNo_")));
                    if (doc.isFail())
                        throw new WorkingException(doc.message());
                    dataOut.appendDataSet(doc.dataOut());
                }
            }
            File file = write(job.getString("Title_"), uid, dataOut);
            job.edit();
            job.setValue("Status_", 1);
            job.setValue("FileName_", file.getAbsolutePath());
        } catch (Exception e) {
            log.error("export {} failed: {}", uid, e.getMessage(), e);
            job.edit();
            job.setValue("Status_", -1);
            job.setValue("Message_", e.getMessage());
        }
        job.setValue("FinishTime_", new Datetime());
        job.post();
    }

    /** One sheet: a title row (field names, or their titles when set) and a row per record. */
    private static File write(String title, long uid, DataSet dataOut) throws IOException, WriteException {
        File dir = new File(ConfigReader.instance().getProperty("export.dir",
                new File(System.getProperty("java.io.tmpdir"), "exports").getPath()));
        dir.mkdirs();
        File file = new File(dir, String.format("%s-%d.xls", title.replaceAll("[^A-Za-z0-9_.\\-]", "_"), uid));
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        try {
            WritableSheet sheet = workbook.createSheet(title, 0);
            List<String> names = dataOut.fields().names();
            for (int c = 0; c < names.size(); c++) {
                FieldMeta meta = dataOut.fields().get(names.get(c));
                String caption = meta != null && !Utils.isEmpty(meta.name()) ? meta.name() : names.get(c);
                sheet.addCell(new Label(c, 0, caption));
            }
            int r = 1;
            for (DataRow row : dataOut) {
                for (int c = 0; c < names.size(); c++)
                    sheet.addCell(new Label(c, r, row.getString(names.get(c))));
                r++;
            }
            workbook.write();
        } finally {
            workbook.close();
        }
        return file;
    }
}
