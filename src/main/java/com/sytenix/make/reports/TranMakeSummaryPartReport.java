/*
 * Lays out a PDF production notice for parts by overriding the hooks of AbstractTranReport: ten
 * detail columns, a summary row totalling Num_, no footer table, and a two-row header drawn by
 * onEndPage at the end of each page. The constructor turns on setBroadwise and sets narrow side
 * margins. The header width is derived from those margins, and the summary cells must add up to
 * the ten columns defined in initColumns.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

import site.diteng.common.admin.report.AbstractTranReport;

public class TranMakeSummaryPartReport extends AbstractTranReport {

    public TranMakeSummaryPartReport(HttpServletResponse response) {
        super(response);
        // The 65 top margin reserves room for the header, which is written 20 units below the page
        // top. The left and right margins of 10 also set the header's width.
        getTemplate().setBroadwise(true);
        getTemplate().setMarginTop(65);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(25);
        getTemplate().setFileName(Lang.as("生产通知单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column positions matter to outputTableSum, where Num_ is the seventh column after the
        // six that the label spans. Remark_ and Remark are separate fields, shown under the
        // process heading and the notes heading.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("EnDesc_", Lang.as("箱号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("部件名称"), 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", Lang.as("部件规格"), 6).setAlign("left"));
        template.addColumn(new NumberColumn("AssNum_", Lang.as("单套数量"), 4));
        template.addColumn(new NumberColumn("OrderNum", Lang.as("订单数量"), 4));
        template.addColumn(new NumberColumn("Num_", Lang.as("总数量"), 4));
        template.addColumn(new StringColumn("PartType_", Lang.as("材质"), 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("生产工艺"), 10).setAlign("left"));
        template.addColumn(new StringColumn("Remark", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell title = createDataCell();
        DataSet dataSet = this.getTemplate().dataSet();
        SumRecord sumRecord = new SumRecord(dataSet);
        // Only Num_ is totalled; AssNum_ and OrderNum get no totals.
        sumRecord.addField("Num_");
        sumRecord.run();
        title.setHorizontalAlignment(Element.ALIGN_CENTER);
        title.setPhrase(new Paragraph(Lang.as("汇总："), this.getFont10()));
        // The label spans the first six columns, from sequence through OrderNum, so the total
        // lands under Num_. Three single-space cells then fill PartType_, Remark_ and Remark, for
        // 6+1+3 = 10 columns.
        title.setColspan(6);
        tableBody.addCell(title);
        title.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern #.## shows the total with at most two decimal places.
        title.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        title.setColspan(1);
        tableBody.addCell(title);

        title.setPhrase(new Paragraph(" ", this.getFont10()));
        title.setColspan(1);
        tableBody.addCell(title);
        title.setPhrase(new Paragraph(" ", this.getFont10()));
        tableBody.addCell(title);
        title.setPhrase(new Paragraph(" ", this.getFont10()));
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
            // Style 0 is the normal font style; these sizes serve the page label, the field rows
            // and the title.
            Font font8 = new Font(this.getChineseFont(), 8f, 0);
            Font font10 = new Font(this.getChineseFont(), 10f, 0);
            Font font11 = new Font(this.getChineseFont(), 11f, 0);
            Font font16 = new Font(this.getChineseFont(), 16f, 0);
            DataRow head = this.getTemplate().dataSet().head();
            // The header has five columns with relative widths 10:10:15:3:2 (sum 40). Its total
            // width is the page width less the side margins, which writeSelectedRows needs for
            // absolute placement.
            PdfPTable headTab = new PdfPTable(5);
            headTab.getDefaultCell().setMinimumHeight(5);
            headTab.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            headTab.setWidths(new int[]{10, 10, 15, 3, 2});
            // The first row puts the company name plus file name across three columns, shifted by
            // 40 of left padding. The page label and the getTotalPage() image follow in the two
            // narrow columns.
            PdfPCell title = new PdfPCell();
            title.setBorder(-1);
            title.setHorizontalAlignment(Element.ALIGN_CENTER);
            title.setColspan(3);
            title.setPaddingLeft(40);
            title.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font16));
            headTab.addCell(title);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            // This is the current page number from the writer, and the total follows as the image
            // in the next cell.
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
            headTab.addCell(cell2);
            PdfPCell cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setRight(Paragraph.ALIGN_LEFT);
            headTab.addCell(cell);

            // The second row holds review, customer, issue and maker, filling 1+1+1+2 = 5 columns.
            // Each cell has 10 top padding to separate it from the title, and the issue and maker
            // cells use -20 left padding to pull their text left.
            PdfPCell reviewCell = new PdfPCell();
            reviewCell.setColspan(1);
            reviewCell.setPaddingTop(10);
            reviewCell.setBorder(-1);
            reviewCell.setPhrase(new Paragraph(Lang.as("审核："), font10));
            headTab.addCell(reviewCell);

            PdfPCell cusName = new PdfPCell();
            cusName.setColspan(1);
            cusName.setPaddingTop(10);
            cusName.setBorder(-1);
            cusName.setPhrase(new Paragraph(String.format(Lang.as("客户：%s"), head.getString("CusName_")), font11));
            headTab.addCell(cusName);

            PdfPCell issue = new PdfPCell();
            issue.setColspan(1);
            issue.setPaddingTop(10);
            issue.setBorder(-1);
            issue.setPaddingLeft(-20);
            issue.setPhrase(new Paragraph(String.format(Lang.as("期号：%s"), head.getString("Issue")), font11));
            headTab.addCell(issue);

            PdfPCell printer = new PdfPCell();
            printer.setColspan(2);
            printer.setPaddingTop(10);
            printer.setBorder(-1);
            printer.setPaddingLeft(-20);
            printer.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), font10));
            headTab.addCell(printer);

            // The end bound 10 covers both rows, and the table's top sits at the left margin, 20
            // units below the page top. Errors are wrapped in ExceptionConverter because onEndPage
            // cannot throw checked exceptions.
            headTab.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }

    }

}
