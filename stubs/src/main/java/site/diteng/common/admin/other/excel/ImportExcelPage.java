// Stand-in for the platform's spreadsheet import page: shows an upload form for the columns of the import, and for a posted .xls file (jxl; first row: the column titles) imports each row through the form (IimportExcel), records the file in table import_file and shows the result of every row.
package site.diteng.common.admin.other.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import site.diteng.common.admin.entity.ImportFileEntity;

public class ImportExcelPage implements IPage {
    private final IForm form;
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String menuCode;
    private String funcCode;
    private String pageTitle = "导入Excel";

    public ImportExcelPage(IForm form) {
        this.form = form;
        this.menuCode = form.getId();
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    /** A column of the sheet: the field code that importExecute reads, and the title in the sheet's first row. */
    public void addColumn(String code, String name) {
        columns.put(code, name);
    }

    public IPage show() {
        return this;
    }

    @Override
    public String execute() throws ServletException, IOException {
        HttpServletRequest request = form.getRequest();
        HttpServletResponse response = form.getResponse();
        response.setContentType("text/html;charset=UTF-8");
        String action = funcCode == null ? menuCode : menuCode + "." + funcCode;
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>").append(escape(pageTitle))
                .append("</title></head><body>");
        html.append("<h3>").append(escape(pageTitle)).append("</h3>");
        if (JakartaServletFileUpload.isMultipartContent(request))
            html.append(runImport(request));
        html.append("<p>请上传 Excel 文件(.xls)，第一行为以下栏位：</p><table border='1' cellspacing='0'><tr>");
        for (String name : columns.values())
            html.append("<th>").append(escape(name)).append("</th>");
        html.append("</tr></table>");
        html.append("<form method='post' enctype='multipart/form-data' action='").append(escape(action)).append("'>");
        html.append("<input type='file' name='file' accept='.xls'/> <button type='submit'>导入</button></form>");
        html.append("</body></html>");
        PrintWriter writer = response.getWriter();
        writer.print(html);
        writer.flush();
        return null;
    }

    private String runImport(HttpServletRequest request) {
        if (!(form instanceof IimportExcel importer))
            return "<p style='color:red'>" + escape(form.getId()) + " 不支持导入</p>";
        String fileName = "";
        DataSet dataSet = new DataSet();
        try {
            JakartaServletFileUpload<?, ?> upload = new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
            List<? extends FileItem<?>> items = upload.parseRequest(request);
            for (FileItem<?> item : items) {
                if (item.isFormField())
                    continue;
                fileName = item.getName();
                try (InputStream input = item.getInputStream()) {
                    readSheet(input, dataSet);
                }
            }
        } catch (IOException | BiffException e) {
            return "<p style='color:red'>文件读取失败：" + escape(e.getMessage()) + "</p>";
        }
        if (fileName.isEmpty())
            return "<p style='color:red'>请选择要导入的文件</p>";

        int success = 0;
        ResultMessage result = new ResultMessage();
        try {
            importer.importBefore(form);
            for (DataRow row : dataSet) {
                ImportResult item;
                try {
                    item = importer.importExecute(form, row);
                } catch (RuntimeException e) {
                    item = ImportResult.fail(e.getMessage());
                }
                row.setValue("result", item.isResult());
                row.setValue("message", item.getMessage());
                if (item.isResult())
                    success++;
            }
            result.setResult(success == dataSet.size());
            result.setMessage(String.format("共 %d 笔，成功 %d 笔，失败 %d 笔", dataSet.size(), success,
                    dataSet.size() - success));
            ImportFileEntity file = saveFile(fileName, dataSet.size(), success);
            importer.importAfter(form, dataSet, file, result);
        } catch (Exception e) {
            result.setResult(false).setMessage(e.getMessage());
        }

        StringBuilder html = new StringBuilder();
        html.append("<p>").append(escape(result.getMessage())).append("</p><table border='1' cellspacing='0'><tr>");
        for (String name : columns.values())
            html.append("<th>").append(escape(name)).append("</th>");
        html.append("<th>结果</th></tr>");
        for (DataRow row : dataSet) {
            html.append("<tr>");
            for (String code : columns.keySet())
                html.append("<td>").append(escape(row.getString(code))).append("</td>");
            html.append("<td style='color:").append(row.getBoolean("result") ? "green" : "red").append("'>")
                    .append(escape(row.getString("message"))).append("</td></tr>");
        }
        html.append("</table>");
        return html.toString();
    }

    /** Rows of the first sheet; a column is matched by its title in the first row, else by its position. */
    private void readSheet(InputStream input, DataSet dataSet) throws IOException, BiffException {
        Workbook workbook = Workbook.getWorkbook(input);
        try {
            Sheet sheet = workbook.getSheet(0);
            if (sheet.getRows() == 0)
                return;
            List<String> codes = new ArrayList<>(columns.keySet());
            String[] fieldOfColumn = new String[sheet.getColumns()];
            for (int c = 0; c < sheet.getColumns(); c++) {
                String title = sheet.getCell(c, 0).getContents().trim();
                for (Map.Entry<String, String> e : columns.entrySet()) {
                    if (e.getValue().equals(title) || e.getKey().equals(title))
                        fieldOfColumn[c] = e.getKey();
                }
                if (fieldOfColumn[c] == null && c < codes.size())
                    fieldOfColumn[c] = codes.get(c);
            }
            for (int r = 1; r < sheet.getRows(); r++) {
                Cell[] cells = sheet.getRow(r);
                boolean empty = true;
                DataRow row = new DataRow();
                for (int c = 0; c < cells.length && c < fieldOfColumn.length; c++) {
                    if (fieldOfColumn[c] == null)
                        continue;
                    String value = cells[c].getContents().trim();
                    if (!value.isEmpty())
                        empty = false;
                    row.setValue(fieldOfColumn[c], value);
                }
                for (String code : columns.keySet())
                    if (!row.exists(code))
                        row.setValue(code, "");
                if (!empty)
                    dataSet.append().current().copyValues(row);
            }
        } finally {
            workbook.close();
        }
    }

    private ImportFileEntity saveFile(String fileName, int total, int success) {
        cn.cerc.db.mysql.MysqlQuery ds = new cn.cerc.db.mysql.MysqlQuery(form);
        ds.add("select * from %s", ImportFileEntity.TABLE);
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("corp_no_", form.getCorpNo());
        ds.setValue("user_code_", form.getUserCode());
        ds.setValue("form_code_", menuCode);
        ds.setValue("func_code_", funcCode);
        ds.setValue("file_name_", fileName);
        ds.setValue("total_", total);
        ds.setValue("success_", success);
        ds.setValue("fail_", total - success);
        ds.setValue("create_time_", new Datetime());
        ds.post();
        ImportFileEntity file = new ImportFileEntity();
        file.setCorp_no_(form.getCorpNo());
        file.setUser_code_(form.getUserCode());
        file.setForm_code_(menuCode);
        file.setFunc_code_(funcCode);
        file.setFile_name_(fileName);
        file.setTotal_(total);
        file.setSuccess_(success);
        file.setFail_(total - success);
        if (ds.current().hasValue("UID_"))
            file.setUID_(ds.current().getLong("UID_"));
        return file;
    }

    private static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
                .replace("\"", "&quot;");
    }
}
