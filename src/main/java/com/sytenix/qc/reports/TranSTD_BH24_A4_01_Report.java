/*
 * Lays out a handling sheet for nonconforming products as an A4 PDF on top of AbstractTranReport.
 * The constructor fixes the page size and a top margin, initColumns defines six body columns,
 * outputTableSum adds a totals row under them, and outputReportFoot adds the remark and signature
 * block. onEndPage draws the header on each page at a fixed position above the body. It reads
 * company name, barcode, dates and remarks from the head row of the template's data set.
 */
package com.sytenix.qc.reports;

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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranSTD_BH24_A4_01_Report extends AbstractTranReport {

    public TranSTD_BH24_A4_01_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("不合格品处理单"));
        // The 110 top margin keeps the body clear of the header table, which onEndPage writes at
        // an absolute position near the page top.
        getTemplate().setMarginTop(110);
        // 210 by 297 matches the A4 sheet size.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The six columns declared here must stay in step with outputTableSum, which fills one
        // totals row as 2 + 1 + 3 cells.
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "desc_", "spec_" }, Lang.as("品名规格"), 12)
                .setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("suggestion_", Lang.as("处理意见"), 4));
        template.addColumn(new StringColumn("subject_", Lang.as("摘要"), 8));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 4).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable dataTable) {
        PdfPCell cell = createDataCell();
        // SumRecord totals num_ over every row of the template's data set, and no other column is
        // summed.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField("num_");
        sr.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning two columns puts the label under the sequence and name columns, so the total
        // lands under the quantity column.
        cell.setColspan(2);
        // iText copies a cell when it is added, so the same cell object can be reconfigured and
        // added again for each following column.
        dataTable.addCell(cell);
        // The span is reset to one before the sum and the three blank cells; otherwise each would
        // span two columns and overflow the row.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("num_")), getFont10()));
        dataTable.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataOut) {
        // Five columns match the five signature cells of the second row, and the remark row spans
        // all of them.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the remark and the signatures together rather than splitting them across a page
        // break.
        table.setKeepTogether(true);
        DataRow dr = dataOut.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // FootRemark comes from the head row of the data set passed in, not from the template's
        // set that onEndPage uses.
        cell.setPhrase(new Paragraph(String.format("%s", dr.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_LEFT);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(15);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell2);
        // Only the maker and printer cells are filled from data; the review, finance and warehouse
        // cells are left as fields for signing.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), dr.getString("create_name_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), dr.getString("print_name_")), getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 设置字体
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow dr = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table needs a total width before writeSelectedRows can place it at absolute
            // coordinates; here it spans the page minus the left and right margins.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths of 19:15:11:2 give most of the row to the first two columns, which
            // hold the title and the barcode.
            table.setWidths(new int[] { 19, 15, 11, 2 });// 四列宽度

            // 第一行
            // 第一单元格，单据受控编号
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("STD-BH24-A4-01  " + MyConfig.product().pdfSysName(), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 第二行
            // 第一单元格，公司名称
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(dr.getString("corp_name_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);
            // 第二单元格，页码
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell3);
            // 第三单元格，总页码(这个单元格需要单独处理)
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);
            // 第三行
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(4);
            // 输出条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(dr.getString("tb_no_"));
            code128.setBarHeight(14);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(img);
            table.addCell(cell5);
            // 处理描述
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(4);
            cell6.setMinimumHeight(12);
            cell6.setPhrase(new Paragraph(dr.getString("HeadRemark"), f8));
            cell6.setPaddingBottom(20);
            table.addCell(cell6);
            // 日期和管理编号
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(4);
            cell7.setPaddingTop(13);
            cell7.setPaddingBottom(1);
            cell7.setPaddingLeft(1);
            cell7.setPaddingRight(1);
            String content = String.format(Lang.as("日期：%s      管理编号：%s"), dr.getString("tb_date_"),
                    dr.getString("manage_no_"));
            cell7.setPhrase(new Paragraph(content, f10));
            table.addCell(cell7);
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(4);
            cell8.setPadding(1);
            String remark = String.format(Lang.as("备注说明：%s"), dr.getString("remark_"));
            cell8.setPhrase(new Paragraph(remark, f10));
            table.addCell(cell8);
            // 将表输出到文档
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so font, image and layout errors are
            // wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
