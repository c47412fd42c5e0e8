/*
 * Builds the printed production notice as a PDF report on top of AbstractTranReport. The
 * constructor sets the file name, the broadwise flag and the top margin. initColumns binds each
 * body column to a record field with a relative width. outputReportFoot appends a sign-off block
 * read from the data set head, and onEndPage draws a title and page counter at the top of every
 * page. outputTableSum does nothing, so no totals row follows the body.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 生产通知单
 */
public class PTNoticeMKReport extends AbstractTranReport {
    /**
     * The file name set here is also the title that onEndPage prints, and the top margin of 50
     * keeps the body below that header, which is written 20 below the page top.
     */
    public PTNoticeMKReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("生产通知单"));
        getTemplate().setBroadwise(true);
        getTemplate().setMarginTop(50F);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Each column reads the named field of every body record. The last number is the column's
        // relative width, and the fifteen columns sum to 79.
        template.addColumn(new StringColumn("Remark_", Lang.as("生产批号"), 5));
        template.addColumn(new StringColumn("TBNo_", Lang.as("订单号"), 7));
        template.addColumn(new StringColumn("MKNo_", Lang.as("制令单号"), 7));
        template.addColumn(new StringColumn("MKIt_", Lang.as("制项"), 3));
        // ComplexColumn puts two fields in one cell, so product name and specification share a
        // column. The component column below does the same with L1Desc and L1Spec.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("产品名称"), 8));
        template.addColumn(new NumberColumn("Num_", Lang.as("总数量"), 4));
        template.addColumn(new ComplexColumn(new String[] { "L1Desc", "L1Spec" }, Lang.as("部件名称"), 8));
        template.addColumn(new NumberColumn("AssNum_", Lang.as("部件数量"), 3));
        template.addColumn(new NumberColumn("TotalAssNum_", Lang.as("部件总数量"), 4));
        // Dates and the hand-over quantity are bound as string columns, so they print as the
        // field's text and are not number-formatted.
        template.addColumn(new StringColumn("FinishDate_", Lang.as("完成日期"), 5));
        template.addColumn(new StringColumn("ProcDate_", Lang.as("各工序完成日期"), 5));
        template.addColumn(new StringColumn("HandOverDate_", Lang.as("交接日期"), 5));
        template.addColumn(new StringColumn("HandOverNum_", Lang.as("交接数量"), 5));
        template.addColumn(new StringColumn("TakeName", Lang.as("下工序负责人"), 5));
        template.addColumn(new StringColumn("Remark", Lang.as("附注"), 5));
    }

    /**
     * Adds nothing to the body table, so this report prints no totals row.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

    }

    /**
     * Builds a three-column footer table. It has a blank spacer row across all columns, then
     * review and approval captions with nothing after them, then a preparer caption filled from
     * the head's PrintUser.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = null;
        PdfPCell cell = null;
        DataRow head = dataSet.head();
        table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        // Asks iText not to split this small footer table across a page break.
        table.setKeepTogether(true);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(" ", getFont10()));
        // One cell object is reused for every entry, so its settings carry over. It first spans
        // all three columns as a blank line. The colspan is then reset to 1 so the three signature
        // captions each take one column and complete the row.
        cell.setColspan(3);
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("审批："), getFont10()));
        table.addCell(cell);
        // PrintUser is read from the data set head, not from the body records.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("PrintUser")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Called at the end of each page to draw a header band: the report title across three of five
     * columns, the current page number, and the image from getTotalPage() beside it. Any failure,
     * including font or image errors, is rethrown wrapped in ExceptionConverter because this
     * callback cannot declare checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);//设置字体大小
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            // The width must be set explicitly because writeSelectedRows places the table at
            // absolute coordinates. It spans the page width less both template margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The title (colspan 3) gets 21+15+13 = 49 of the 54 width parts, the page label gets
            // 3 and the total-page image gets 2.
            table.setWidths(new int[] { 21, 15, 13, 3, 2 });
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(-1);
            cell4.setColspan(3);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell4);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setColspan(1);
            cell2.setPadding(1.0F);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Only the current page number is known at this point; the page total is shown by the
            // image in the next cell.
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            cell2.setUseAscender(true);
            cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell2);
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(-1);
            cell3.setPadding(1.0F);
            cell3.setRight(0);
            cell3.setUseAscender(true);
            cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell3);
            //定义表格显示位置  
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
