/*
 * Lays out a PDF stock-preparation notice by overriding the hooks of AbstractTranReport: the
 * detail columns, the summary row, the footer table and a per-page header. initColumns defines
 * nine detail columns. outputTableSum and outputReportFoot read the template's DataSet: they total
 * detail fields and read head fields, and the summary cells must add up to those nine columns.
 * onEndPage runs as an iText page event at the end of each page and draws the header at an
 * absolute position. That header sits in the room kept free by the 130 top margin, so the header
 * height and the margin must stay in step.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranMKReport extends AbstractTranReport {

    public TranMKReport(HttpServletResponse response) {
        super(response);
        // The file name also becomes the title suffix, since onEndPage appends it to CorpName_ in
        // the header.
        this.getTemplate().setFileName(Lang.as("备货通知单"));
        // This margin reserves room for the eight-row header that onEndPage draws starting 20
        // units below the page top. Shrinking it lets body rows run under the header.
        this.getTemplate().setMarginTop(130);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order fixes the cell positions outputTableSum must match: the summary row puts
        // the Num_ total in the third column and the OriAmount_ total in the sixth. ComplexColumn
        // lets Desc_ and Spec_ share one column.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 4));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("仓库存"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell title = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the detail rows of the template's data set,
        // and run() is called before either total is read.
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();
        // One cell object is reused for the whole row, and the label spans the sequence and
        // description columns.
        title.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        title.setColspan(2);
        title.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(title);

        // Colspan is reset to 1 so the remaining cells take one column each: the Num_ total, blank
        // Unit_ and OriUP_, the OriAmount_ total, then blank Stock_, CurStock_ and Remark_. That
        // gives 2+1+1+1+1+3 = 9 columns, the count from initColumns.
        title.setColspan(1);
        title.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern #.## prints the total with at most two decimal places.
        title.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(title);

        // These three blank cells close the row. Adding or removing a column in initColumns needs
        // the same change here, or the row no longer matches the table width.
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The footer is a five-column table at full width, and keepTogether asks iText not to
        // split it across pages.
        PdfPTable reportTail = new PdfPTable(5);
        reportTail.setWidthPercentage(100);
        reportTail.setHorizontalAlignment(Element.ALIGN_LEFT);
        reportTail.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

        cell.setBorder(-1);

        // All footer text comes from the head row of the data set, not from the detail rows.
        DataRow headIn = dataSet.head();
        // The first row holds the free-form FootRemark across all five columns.
        cell.setPhrase(new Paragraph(headIn.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        reportTail.addCell(cell);

        // The second row uses single-column cells for five labels; the review and
        // stock-preparation labels carry no value, while the others append a head field.
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        reportTail.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        reportTail.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), this.getFont10()));
        reportTail.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_")), this.getFont10()));
        reportTail.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), this.getFont10()));
        reportTail.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(4);
        reportTail.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(headIn.getString("AppDate_")), this.getFont10()));
        reportTail.addCell(cell);
        return reportTail;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {

            // Fonts are built on every page from getChineseFont(); the one named font18 is
            // actually 16-point and is used for the title.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // Header values come only from the head row, so every page repeats the same header.
            DataRow headIn = getTemplate().dataSet().head();

            PdfPTable headReport = new PdfPTable(4);
            headReport.getDefaultCell().setMinimumHeight(8);
            // The header width is the page width minus the template's side margins, so it lines up
            // with the body. writeSelectedRows places the table absolutely, which needs this total
            // width set.
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            headReport.setTotalWidth(width);

            // Relative widths are 19:15:13:2 (sum 49); the narrow last column holds only the
            // getTotalPage() image.
            headReport.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(-1);
            // The first row is a right-aligned tag line that includes the product's PDF system
            // name.
            cellTitle.setPhrase(new Paragraph("ISO-OD11-A4  " + MyConfig.product().pdfSysName() + " 010-55550100", font8_1));
            cellTitle.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cellTitle.setColspan(4);
            headReport.addCell(cellTitle);

            // The title spans two columns and two rows. This leaves columns three and four of the
            // second row for the page label and image, and of the third row for the barcode.
            PdfPCell cellTitle2 = new PdfPCell();
            cellTitle2.setBorder(-1);
            cellTitle2.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTitle2.setColspan(2);
            cellTitle2.setRowspan(2);
            cellTitle2.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            headReport.addCell(cellTitle2);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // This is the current page number from the writer, and the getTotalPage() image
            // follows it in the narrow column.
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            headReport.addCell(cell2);
            PdfPCell cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(Paragraph.ALIGN_LEFT);
            headReport.addCell(cell);

            // The barcode cell spans columns three and four of rows three and four. Its rowspan is
            // what leaves only columns one and two free on row four for HeadRemark.
            PdfPCell barcode = new PdfPCell();
            barcode.setBorder(-1);
            barcode.setColspan(2);
            barcode.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            // A Code 128 barcode encodes the document number TBNo_ with a bar height of 11, and
            // its image is created against the under-content layer.
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(headIn.getString("TBNo_"));
            barcode128.setBarHeight(11);
            com.itextpdf.text.Image bci = barcode128.createImageWithBarcode(cb, null, null);
            barcode.setImage(bci);
            headReport.addCell(barcode);

            PdfPCell cellTitle6 = new PdfPCell();
            cellTitle6.setBorder(-1);
            cellTitle6.setColspan(2);
            cellTitle6.setMinimumHeight(12);
            cellTitle6.setPhrase(new Paragraph(headIn.getString("HeadRemark"), font8));
            headReport.addCell(cellTitle6);

            // The last four rows each span all four columns with 1-unit padding: settlement unit,
            // date and warehouse; receiving customer with contact and phone; address; and the
            // remark.
            PdfPCell head = new PdfPCell();
            head.setBorder(-1);
            head.setColspan(4);
            head.setPadding(1f);
            String title1 = String.format(Lang.as("结算单位：%s  日期：%s  仓别：%s"), headIn.getString("CusName_"), headIn.getFastDate("TBDate_"), headIn.getString("WHCode_"));
            head.setPhrase(new Paragraph(title1, font10));
            headReport.addCell(head);

            PdfPCell head2 = new PdfPCell();

            head2.setBorder(-1);
            head2.setColspan(4);
            head2.setPadding(1f);
            head2.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), headIn.getString("RecName_"), headIn.getString("Contact_"), headIn.getString("Tel1_")), font10));
            headReport.addCell(head2);

            PdfPCell head3 = new PdfPCell();
            head3.setBorder(-1);

            head3.setColspan(4);
            head3.setPadding(1f);
            head3.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), headIn.getString("Address_")), font10));
            headReport.addCell(head3);

            PdfPCell head9 = new PdfPCell();
            head9.setColspan(4);
            head9.setPadding(1f);
            head9.setBorder(-1);
            head9.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headIn.getString("Remark_")), font10));
            headReport.addCell(head9);

            // The end bound 9 covers all eight rows built above. The table's top edge is placed at
            // the left margin, 20 units below the page top, on the writer's direct content.
            headReport.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
