// Stand-in for the framework's Excel import: the posted form and its uploaded .xls files (jxl), read by the template's columns.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.excel.output.Column;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String templateId;
    private ImportExcelTemplate template;
    private DataSet dataSet;
    private boolean dataGiven;
    private final List<Part> files = new ArrayList<>();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public String getTemplateId() {
        return templateId;
    }

    public ImportExcel setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    /** Takes the template: the ImportExcelTemplate bean named by the template id, else an empty one. */
    public ImportExcel init(IHandle handle) {
        Object bean = null;
        try {
            bean = Application.getBean(handle, templateId);
        } catch (RuntimeException e) {
            // no such bean
        }
        if (bean instanceof ImportExcelTemplate item) {
            template = new ImportExcelTemplate().setId(templateId).setFileName(item.getFileName());
            template.getColumns().addAll(item.getColumns());
        } else
            template = new ImportExcelTemplate().setId(templateId);
        return this;
    }

    public ImportExcelTemplate getTemplate() {
        if (template == null)
            template = new ImportExcelTemplate().setId(templateId);
        return template;
    }

    /**
     * The posted request: the head holds the parameters, each record an uploaded file (name, fileName, size).
     * Data given with setDataSet is returned instead.
     */
    public DataSet dataSet() throws IOException, ServletException {
        if (dataSet != null)
            return dataSet;
        dataSet = new DataSet();
        for (Map.Entry<String, String[]> item : request.getParameterMap().entrySet())
            if (item.getValue().length > 0)
                dataSet.head().setValue(item.getKey(), item.getValue()[0]);
        files.clear();
        files.addAll(MultipartFiles.get(request));
        for (int i = 0; i < files.size(); i++) {
            Part part = files.get(i);
            dataSet.append().setValue("_index_", i).setValue("name", part.getName())
                    .setValue("fileName", part.getSubmittedFileName()).setValue("size", part.getSize());
        }
        dataSet.first();
        return dataSet;
    }

    public ImportExcel setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        this.dataGiven = true;
        return this;
    }

    /**
     * The rows of the uploaded file of that record: sheet 1, the first row being the captions; the cells are
     * read into the template's columns by position (a template without columns takes the captions as codes).
     */
    public DataSet readFileData(DataRow file) throws IOException, ColumnValidateException {
        Part part = files.get(file.getInt("_index_"));
        DataSet result = new DataSet();
        try (InputStream input = part.getInputStream()) {
            Workbook workbook = Workbook.getWorkbook(input);
            try {
                Sheet sheet = workbook.getSheet(0);
                List<Column> columns = getTemplate().getColumns();
                String[] codes = new String[sheet.getColumns()];
                for (int col = 0; col < codes.length; col++) {
                    if (col < columns.size())
                        codes[col] = columns.get(col).getCode();
                    else if (columns.isEmpty())
                        codes[col] = sheet.getCell(col, 0).getContents().trim();
                }
                for (int row = 1; row < sheet.getRows(); row++) {
                    Cell[] cells = sheet.getRow(row);
                    boolean empty = true;
                    for (Cell cell : cells)
                        if (!cell.getContents().trim().isEmpty())
                            empty = false;
                    if (empty)
                        continue;
                    result.append();
                    for (int col = 0; col < codes.length; col++) {
                        if (codes[col] == null || codes[col].isEmpty())
                            continue;
                        String text = col < cells.length ? cells[col].getContents() : "";
                        Object value = text.trim();
                        if (col < columns.size() && columns.get(col) instanceof ImportColumn column)
                            value = column.read(text, row, col);
                        result.setValue(codes[col], value);
                    }
                }
            } finally {
                workbook.close();
            }
        } catch (BiffException e) {
            throw new IOException(e.getMessage(), e);
        }
        result.first();
        return result;
    }

    /** Writes the template as an .xls (captions, then the rows of setDataSet's data) to the response. */
    public void exportTemplate() throws IOException {
        String name = getTemplate().getFileName() == null ? "template" : getTemplate().getFileName();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition",
                "attachment; filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + ".xls");
        OutputStream out = response.getOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        try {
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            List<Column> columns = getTemplate().getColumns();
            for (int col = 0; col < columns.size(); col++) {
                sheet.addCell(new Label(col, 0, columns.get(col).getName()));
                if (columns.get(col).getWidth() > 0)
                    sheet.setColumnView(col, columns.get(col).getWidth() * 2);
            }
            if (dataGiven && dataSet != null) {
                int row = 1;
                for (DataRow record : dataSet) {
                    for (int col = 0; col < columns.size(); col++) {
                        Column column = columns.get(col);
                        sheet.addCell(new Label(col, row, record.getString(column.getCode())));
                    }
                    row++;
                }
            }
            workbook.write();
            workbook.close();
        } catch (WriteException e) {
            throw new IOException(e.getMessage(), e);
        }
        out.flush();
    }
}
