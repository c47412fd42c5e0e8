/*
 * Lays out a PDF outsourced-processing order by overriding the hooks of AbstractTranReport: seven
 * detail columns, a summary row that totals Num_, no footer table, and a per-page header drawn in
 * onEndPage. Both the summary row and the header are built from the template's DataSet, the header
 * from its head row only. The summary cells must add up to the seven columns set in initColumns.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranMK_33_L3_Report extends AbstractTranReport {

    public TranMK_33_L3_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("委外加工单"));
        // This top margin reserves room for the four-row header that onEndPage draws starting 20
        // units below the page top.
        this.getTemplate().setMarginTop(80);
        this.getTemplate().setPageHeight(93);
        this.getTemplate().setPageWidth(216);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Num_ is the third column, which is where outputTableSum places its total.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("产品名称"), 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("订单数量"), 5));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell title = createDataCell();
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();
        // The label spans the sequence and product-name columns. The Num_ total and four blanks
        // follow for Unit_, OriUP_, OriAmount_ and Remark_, so 2+1+1+4 = 7 columns match
        // initColumns.
        title.setPhrase(new Paragraph(" TOTAL：", this.getFont10()));
        title.setColspan(2);
        title.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(title);

        title.setColspan(1);
        title.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern #.## prints the Num_ total with at most two decimal places.
        title.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);

        title.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(title);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // No footer table is built for this report, so null is returned.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font20 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow headIn = getTemplate().dataSet().head();

            // The header has four columns with relative widths 19:15:13:2. Its total width is the
            // page width less the side margins, which writeSelectedRows needs for absolute
            // placement.
            PdfPTable headReport = new PdfPTable(4);
            headReport.getDefaultCell().setMinimumHeight(8);
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            headReport.setTotalWidth(width);

            headReport.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(-1);
            // The first row is a right-aligned tag line with the product's PDF system name.
            cellTitle.setPhrase(new Paragraph("MK33-L3  " + MyConfig.product().pdfSysName() + " 010-55550100", font8_1));
            cellTitle.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cellTitle.setColspan(4);
            headReport.addCell(cellTitle);

            // The second row is an empty three-column cell, then the getTotalPage() image in the
            // narrow last column; no page-number label comes before it here.
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell2.setColspan(3);
            headReport.addCell(cell2);
            PdfPCell cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(Paragraph.ALIGN_LEFT);
            headReport.addCell(cell);

            PdfPCell cellTitle2 = new PdfPCell();
            cellTitle2.setBorder(-1);
            cellTitle2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cellTitle2.setColspan(4);
            // The third row holds the centred title, and the negative top padding pulls it up
            // toward the row above.
            cellTitle2.setPaddingTop(-10);
            cellTitle2.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), font20));
            headReport.addCell(cellTitle2);

            PdfPCell head = new PdfPCell();
            head.setBorder(-1);
            head.setColspan(4);
            head.setPadding(1f);
            head.setPaddingTop(10);
            String title1 = String.format(Lang.as("加工单位：%s\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000  加工单号：%s\u3000\u3000\u3000\u3000\u3000\u3000 \u3000\u3000\u3000\u3000下单日期：%s"), headIn.getString("Remark_"), headIn.getString("TBNo_"), headIn.getFastDate("TBDate_"));
            head.setPhrase(new Paragraph(title1, font10));
            headReport.addCell(head);

            // The end bound 9 covers all four rows. Errors are wrapped in ExceptionConverter
            // because onEndPage cannot throw checked exceptions.
            headReport.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
