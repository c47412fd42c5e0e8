/*
 * Lays out the printed material requisition for a production notice with iText. Each body row
 * pairs a product line (MKNo_, MKIt_, Num_) with one material, its unit usage AssNum_ and its
 * requisitioned TotalAssNum_. outputTableSum totals only TotalAssNum_, outputReportFoot adds a
 * signature row, and onEndPage draws the title, page number, notice number, date and department at
 * the top of the page from the data set's head row. The totals row places its cells by position,
 * so it depends on the eight-column order of initColumns.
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

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Prints the materials a production notice needs (its BOM parts and their total quantities).
 */
public class TranMKMaterialReport extends AbstractTranReport {

    /**
     * The file name is also the page title, which onEndPage prints after CorpName_.
     */
    public TranMKMaterialReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("生产领料单"));
        // Room for the header that onEndPage draws at the top of every page.
        getTemplate().setMarginTop(90);
    }

    /**
     * Eight columns with relative widths that add up to 45; outputTableSum relies on this order.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("MKNo_", Lang.as("制令单号"), 6));
        template.addColumn(new StringColumn("MKIt_", Lang.as("制项"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("产品名称"), 10).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("生产数量"), 4));
        // L1Desc and L1Spec are the material fields as the data set names them, without trailing
        // underscores.
        template.addColumn(new ComplexColumn(new String[] { "L1Desc", "L1Spec" }, Lang.as("材料名称"), 10).setAlign("left"));
        template.addColumn(new NumberColumn("AssNum_", Lang.as("单位用量"), 3));
        template.addColumn(new NumberColumn("TotalAssNum_", Lang.as("领料数量"), 4));
        // Reads the row field Remark, which differs from the underscore style of the other fields.
        template.addColumn(new StringColumn("Remark", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Only the requisitioned quantity is summed; Num_ and AssNum_ get no total.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("TotalAssNum_");
        sum.run();
        PdfPCell cell = this.createDataCell();
        // The label spans the columns before the first sum; each column after gets its own cell.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Span 6 covers every column before TotalAssNum_; with one sum cell and one blank cell
        // under Remark this makes 6 + 1 + 1 = 8 columns.
        cell.setColspan(6);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        // Reset to a single centred column before the total, or the sum cell would also span six
        // columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("TotalAssNum_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Four fields in one row: review and issuing carry no name, while maker and printer come from
     * the head's AppUser_ and PrintUser_.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row from being split across a page break.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(6);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("发料："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Redrawn for each page from the same head row: a title row, then two text rows, with no
     * remark line.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Relative widths of 49 in all: the title spans 34/49, the page text takes 13/49 and
            // the total-page image 2/49.
            table.setWidths(new int[] { 19, 15, 13, 2 });

            // 报表名称，页次与总页数
            PdfPCell title = new PdfPCell();
            title.setBorder(-1);
            title.setColspan(2);
            title.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f16));
            table.addCell(title);
            PdfPCell page = new PdfPCell();
            page.setBorder(-1);
            page.setHorizontalAlignment(Element.ALIGN_RIGHT);
            page.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber gives the current page, e.g. 第2页, with the total image beside
            // it.
            page.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(page);
            PdfPCell total = new PdfPCell(Image.getInstance(this.getTotalPage()));
            total.setBorder(-1);
            table.addCell(total);

            PdfPCell line1 = new PdfPCell();
            line1.setBorder(-1);
            line1.setColspan(4);
            line1.setPadding(1);
            // TBNo_ is printed as the production notice number and TBDate_ as its date.
            line1.setPhrase(new Paragraph(String.format(Lang.as("生产通知单：%s  日期：%s"), head.getString("TBNo_"), head.getFastDate("TBDate_")), f10));
            table.addCell(line1);
            PdfPCell line2 = new PdfPCell();
            line2.setBorder(-1);
            line2.setColspan(4);
            line2.setPadding(1);
            line2.setPhrase(new Paragraph(String.format(Lang.as("生产部门：%s"), head.getString("DeptName_")), f10));
            table.addCell(line2);

            // Rows 0 to -1 writes every row, left edge at the left margin and top edge 20 points
            // below the page top, inside the top margin of 90 set in the constructor.
            table.writeSelectedRows(0, -1, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20.0f, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
