// Stand-in for the platform's base of document print reports: export writes the document as a PDF (iText 5) to the response, with the page size and margins of its PrintTemplate (millimetres), the body table of its columns, the sum row and the foot of the subclass, and a header that the subclass draws on every page (onEndPage).
package site.diteng.common.admin.report;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractTranReport extends PdfPageEventHelper {
    private static final float MM = 72f / 25.4f;
    private static BaseFont chineseFont;
    private final HttpServletResponse response;
    private final PrintTemplate template;
    private boolean showBorder = true;
    private final float bodyCellMinimumHeight = 20;
    private PdfTemplate totalPage;
    private int pageCount;
    private Font font10;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        this.template = new PrintTemplate() {
            @Override
            public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
                outputBody(document, dataSet());
            }
        };
    }

    /** Adds the columns of the body table to the template. */
    public abstract void initColumns(PrintTemplate template);

    /** Writes the whole document for the data (head: the document head; rows: its lines) to the response. */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        if (template.getColumns().isEmpty())
            initColumns(template);
        Rectangle size = new Rectangle(template.getPageWidth() * MM, template.getPageHeight() * MM);
        Document document = new Document(size, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        String fileName = Utils.isEmpty(template.getFileName()) ? "report" : template.getFileName();
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition",
                "inline; filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20") + ".pdf");
        OutputStream out = response.getOutputStream();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        writer.setPageEvent(this);
        document.open();
        template.output(document, writer);
        // a document without lines still has its first page (a label drawn in onEndPage)
        if (writer.getPageNumber() == 1)
            writer.setPageEmpty(false);
        document.close();
        out.flush();
    }

    /** The default body: the table of the columns with the sum row, then the foot (when there is one). */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        outputTableSum(table);
        document.add(table);
        PdfPTable foot = outputReportFoot(dataSet);
        if (foot != null)
            document.add(foot);
    }

    /** A table with a caption row (repeated on every page) and one row per record of the data. */
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setHeaderRows(1);
        int total = 0;
        for (Column column : columns)
            total += column.getWidth();
        if (total > 0) {
            float[] widths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++)
                widths[i] = columns.get(i).getWidth() * 100f / total;
            table.setWidths(widths);
        }
        Font font = getFont10();
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Paragraph(column.getName(), font));
            table.addCell(cell);
        }
        for (DataRow row : dataSet) {
            for (Column column : columns) {
                column.setRecord(row);
                Object value = column.getValue();
                String text;
                if (column instanceof NumberColumn && value instanceof Number number)
                    text = Utils.formatFloat("#.####", number.doubleValue());
                else
                    text = value == null ? "" : value.toString();
                PdfPCell cell = createDataCell();
                cell.setHorizontalAlignment(alignOf(column.getAlign()));
                cell.setPhrase(new Paragraph(text, font));
                table.addCell(cell);
            }
        }
        return table;
    }

    /** Adds the sum row to the body table; none by default. */
    public void outputTableSum(PdfPTable table) {
    }

    /** The table printed after the body (signatures and the like); none by default. */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /** A body cell: centred, with the minimum height of body cells, bordered unless borders are off. */
    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setUseAscender(true);
        cell.setMinimumHeight(bodyCellMinimumHeight);
        if (!showBorder)
            cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    /** A font with Chinese glyphs (STSong-Light, from the iText Asian fonts), or Helvetica when those are missing. */
    public BaseFont getChineseFont() {
        synchronized (AbstractTranReport.class) {
            if (chineseFont == null) {
                try {
                    chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
                } catch (DocumentException | IOException e) {
                    try {
                        chineseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
                    } catch (DocumentException | IOException e2) {
                        throw new IllegalStateException(e2.getMessage(), e2);
                    }
                }
            }
            return chineseFont;
        }
    }

    public Font getFont10() {
        if (font10 == null)
            font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        return font10;
    }

    /** The place where the number of pages is written when the document closes ("共 n 页"). */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public float getBodyCellMinimumHeight() {
        return bodyCellMinimumHeight;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        totalPage = writer.getDirectContent().createTemplate(40, 14);
        pageCount = 0;
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        pageCount++;
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase(String.format("共%d页", pageCount), new Font(getChineseFont(), 8, Font.NORMAL)), 2, 4, 0);
    }

    private static int alignOf(String align) {
        if ("left".equalsIgnoreCase(align))
            return Element.ALIGN_LEFT;
        if ("right".equalsIgnoreCase(align))
            return Element.ALIGN_RIGHT;
        return Element.ALIGN_CENTER;
    }
}
