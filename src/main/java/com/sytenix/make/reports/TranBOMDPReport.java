/*
 * Lays out a work-report document as a PDF, with priced lines. initColumns defines seven body
 * columns. outputTableSum appends a totals row that sums Amount_. outputReportFoot builds the
 * signature footer from the head row. onEndPage writes a fixed header table at the top of the
 * page, holding the title, the page number, a total-page image, a Code128 barcode of TBNo_ and the
 * head details. Every part reads the same template data set, and most parts read its head row. The
 * 120-point top margin set in the constructor leaves room above the body for that header.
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

public class TranBOMDPReport extends AbstractTranReport {

    /**
     * The file name set here is also appended to CorpName_ to form the title that onEndPage draws.
     */
    public TranBOMDPReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("报工单"));
        getTemplate().setMarginTop(120);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative units (2+17+3+3+3+6+10 = 44). outputTableSum must fill exactly these
        // seven columns.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 17)
                .setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("Amount_", Lang.as("金额"), 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // Only Amount_ is totalled, across all rows of the template's data set.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Amount_");
        sum.run();
        // 合计行数据
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        // The same cell object is reused for every addCell, so colspan and alignment must be reset
        // after the wide label. Otherwise every later cell would also span two columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // The Amount_ total is the fourth single cell, so it lands under the 金额 column.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Amount_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns. FootRemark spans the whole first row, and the second row holds 审核, 备货, a
        // blank, 制单 with AppUser_, and 打印 with PrintUser_. setKeepTogether asks iText not to split
        // the footer across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        DataRow head = dataSet.head();

        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // The reused cell keeps its padding-top of 6 for the signature row; only the colspan goes
        // back to 1.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // An absolutely positioned table needs an explicit total width. Using the page width
            // minus both template margins lines the header up with the body table.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);

            // Relative widths 19:15:13:2, out of 49. The last narrow column holds the total-page
            // image.
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("ISO-OP01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            // 报表名称
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // Title spans columns 1–2 over two rows. The page number and the total-page image take
            // columns 3 and 4 of the first of those rows.
            cell2.setRowspan(2);
            Paragraph cell2Paragraph2 = new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(),
                    f18);
            cell2.setPhrase(cell2Paragraph2);
            table.addCell(cell2);
            // 页数
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(-1);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the current page, for example 第3页 , on page 3. The total count follows in the
            // next cell as an image made from getTotalPage(), so it can show a count that is only
            // known later.
            cell31.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell31);
            // 总页数
            PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(2);
            // The barcode spans columns 3–4 for two rows. The row beside the title's second row
            // has only those two columns free, and the row below uses columns 1–2 for the head
            // remark.
            cell51.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            // The barcode encodes TBNo_ with a bar height of 11 and is drawn through the
            // under-content canvas.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);
            // 表头备注
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(-1);
            cell61.setColspan(2);
            cell61.setMinimumHeight(12);
            Paragraph cell61Paragraph = new Paragraph(head.getString("HeadRemark"), f8);
            cell61.setPhrase(cell61Paragraph);
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(-1);
            cell71.setColspan(2);
            cell71.setPadding(1);
            String text1 = String.format(Lang.as("报工单：%s  报工日期：%s"), head.getString("TBNo_"), head.getFastDate("TBDate_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(-1);
            cell81.setColspan(2);
            cell81.setPadding(1);
            // An empty cell that completes the four columns of the row that starts with the
            // document number and date.
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(-1);
            cell91.setColspan(4);
            cell91.setPadding(1);
            cell91.setPhrase(
                    new Paragraph(String.format(Lang.as("报工部门 ：%s"), head.getString("DeptName_")),
                            f10));
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setBorder(-1);
            cell101.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell101);

            // Row range 0–9 covers all seven rows built above. The top edge sits 20 points below
            // the page top, inside the 120-point top margin.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20.0f, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
