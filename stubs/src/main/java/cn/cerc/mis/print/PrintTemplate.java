// Stand-in for the framework's PDF print template: page size (mm), margins (points), columns and data; output draws the document (iText 5).
package cn.cerc.mis.print;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import jakarta.servlet.http.HttpServletResponse;

public abstract class PrintTemplate {
    private static final float MM = 72f / 25.4f;
    private float pageWidth = 210;
    private float pageHeight = 297;
    private float marginTop = 36;
    private float marginBottom = 36;
    private float marginLeft = 36;
    private float marginRight = 36;
    private boolean broadwise;
    private String fileName;
    private DataSet dataSet;
    private final List<Column> columns = new ArrayList<>();

    /** Draws the document for dataSet(). */
    public abstract void output(Document document, PdfWriter writer) throws DocumentException, IOException;

    /** Page width in millimetres (the longer side when broadwise). */
    public float getPageWidth() {
        return broadwise ? Math.max(pageWidth, pageHeight) : pageWidth;
    }

    public PrintTemplate setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public float getPageHeight() {
        return broadwise ? Math.min(pageWidth, pageHeight) : pageHeight;
    }

    public PrintTemplate setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
        return this;
    }

    public boolean isBroadwise() {
        return broadwise;
    }

    /** Landscape. */
    public PrintTemplate setBroadwise(boolean broadwise) {
        this.broadwise = broadwise;
        return this;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public PrintTemplate setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public PrintTemplate setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public PrintTemplate setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return this;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public PrintTemplate setMarginRight(float marginRight) {
        this.marginRight = marginRight;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public PrintTemplate setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public PrintTemplate setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public PrintTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    /** The page size in points. */
    public Rectangle getPageSize() {
        return new Rectangle(getPageWidth() * MM, getPageHeight() * MM);
    }

    /** Writes the document as a PDF (inline, named after the file name) to the response. */
    public void export(HttpServletResponse response) throws DocumentException, IOException {
        Document document = new Document(getPageSize(), marginLeft, marginRight, marginTop, marginBottom);
        String name = fileName == null || fileName.isEmpty() ? "report" : fileName;
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition",
                "inline; filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + ".pdf");
        OutputStream out = response.getOutputStream();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        output(document, writer);
        document.close();
        out.flush();
    }
}
