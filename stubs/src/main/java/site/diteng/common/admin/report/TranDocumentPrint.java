// Stand-in for the platform's plain document print template: the title (head RptTitle_), the head's fields and a table of the lines of the data set (a list of fields per line when they are too many for one table).
package site.diteng.common.admin.report;

import java.io.IOException;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.PrintTemplate;

public class TranDocumentPrint extends PrintTemplate {

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        BaseFont base;
        try {
            base = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        } catch (DocumentException | IOException e) {
            base = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        }
        Font font = new Font(base, 8);
        DataSet data = dataSet();
        Paragraph caption = new Paragraph(data.head().getString("RptTitle_"), new Font(base, 14, Font.BOLD));
        caption.setAlignment(Element.ALIGN_CENTER);
        document.add(caption);
        PdfPTable head = new PdfPTable(4);
        head.setWidthPercentage(100);
        head.setSpacingBefore(8);
        for (String field : data.head().fields().names()) {
            if ("RptTitle_".equals(field))
                continue;
            head.addCell(new Paragraph(field, font));
            head.addCell(new Paragraph(data.head().getString(field), font));
        }
        head.completeRow();
        document.add(head);
        List<String> names = data.fields().names();
        if (data.size() == 0 || names.isEmpty())
            return;
        if (names.size() > 10) {
            // too wide for one table: each line as its own list of fields
            for (DataRow row : data) {
                PdfPTable line = new PdfPTable(4);
                line.setWidthPercentage(100);
                line.setSpacingBefore(8);
                for (String field : names) {
                    line.addCell(new Paragraph(field, font));
                    line.addCell(new Paragraph(row.getString(field), font));
                }
                line.completeRow();
                document.add(line);
            }
            return;
        }
        PdfPTable body = new PdfPTable(names.size());
        body.setWidthPercentage(100);
        body.setSpacingBefore(8);
        for (String field : names)
            body.addCell(new Paragraph(field, font));
        for (DataRow row : data)
            for (String field : names)
                body.addCell(new Paragraph(row.getString(field), font));
        document.add(body);
    }
}
