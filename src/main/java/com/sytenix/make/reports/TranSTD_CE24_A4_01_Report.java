/*
 * Builds a process quotation as an A4 PDF on top of AbstractTranReport, with rows of item, unit
 * price, three quality coefficients and remark. The constructor sets the file name and page size.
 * initColumns maps detail-row fields to printed columns, and outputReportFoot appends a remark row
 * and a signature row after the lines. onEndPage redraws a fixed header table on every page. Both
 * the header and the footer read the dataset's head row. The title joins the head's CorpName_ with
 * the file name set here, so renaming the file changes the printed heading.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranSTD_CE24_A4_01_Report extends AbstractTranReport {

    public TranSTD_CE24_A4_01_Report(HttpServletResponse resp) {
        super(resp);

        // 抬头信息
        getTemplate().setFileName(Lang.as("加工报价单"));
        // The 110 top margin leaves the band that onEndPage fills with its absolutely positioned
        // header, so body rows start below it. Width and height of 210 by 297 give the A4
        // proportions.
        getTemplate().setMarginTop(110);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Each column binds a detail field to a translated heading, and the last argument is the
        // column's width. The eight widths sum to 36, so the combined Desc_/Spec_ column takes 10
        // of 36 and each coefficient column takes 4.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 10).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("QualityA_", Lang.as("合格系数"), 4));
        template.addColumn(new NumberColumn("QualityB_", Lang.as("让步系数"), 4));
        template.addColumn(new NumberColumn("QualityC_", Lang.as("不合格系数"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 4).setAlign("left"));
    }

    // 取消统计功能
    @Override
    public void outputTableSum(PdfPTable pdfPTable) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns are chosen so that the signature row holds exactly five cells; the remark
        // cell above them spans all five and forms a row of its own.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100f);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true); // 当前页装不下，自动转入下一页

        // Foot 第一行，备注信息
        DataRow fd = ds.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // FootRemark comes from the head row, not from the detail lines, so it prints once after
        // all lines.
        cell.setPhrase(new Paragraph(String.format("%s", fd.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        tableFoot.addCell(cell);

        // Foot第二行，审核人 财务等签字
        cell = new PdfPCell();
        // Border, alignment and the 15 top padding set on this cell also apply to the four
        // signature cells below, which only replace the phrase before each addCell. Adding or
        // removing a signature leaves the five-column row incomplete unless the column count
        // changes too.
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(15f);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableFoot.addCell(cell);

        // 财务
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);

        // 仓管
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        tableFoot.addCell(cell);

        // 制单人员
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), fd.getString("AppName_")), getFont10()));
        tableFoot.addCell(cell);

        // 印表人员
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), fd.getString("PrintName_")), getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            // onEndPage runs as an iText page event after each page is filled. The fonts are built
            // from the superclass's Chinese base font on every call.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            // Every page's header reads the same head row, so the company, number, dates and
            // remarks repeat unchanged on each page.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);

            // writeSelectedRows needs an absolute total width, taken here as the page width less
            // both margins. The weights 19:15:11:2 split that width; a 470-wide body gives about
            // 190, 150, 110 and 20.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 11, 2 });

            // 报表代号
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("STD-CE24-A4-01  " + MyConfig.product().pdfSysName(), font8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 报表名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page text sits in the third column and the superclass's total-page image
            // follows in the narrow fourth one, so together they read as the current page followed
            // by the total.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            // 页数总计
            cell = new PdfPCell(Image.getInstance(super.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);
            // TBNo_ is encoded as a Code 128 image 14 high. It spans two columns and four rows,
            // placing it beside and below the title.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14f);
            Image img128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(img128);
            table.addCell(cell);

            // 表头 备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // The minimum height keeps this row's space even when HeadRemark is empty, and the 20
            // bottom padding separates it from the department line.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            cell.setPaddingBottom(20f);
            table.addCell(cell);

            // 表头 制程部门 单据日期 管理编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13f);
            cell.setPaddingBottom(1f);
            cell.setPaddingLeft(1f);
            cell.setPaddingRight(1f);
            String value = String.format(Lang.as("部门：%s      制程：%s      日期：%s      管理编号：%s"),
                  head.getString("DeptName_"), head.getString("ProcName_"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(value, font10));
            table.addCell(cell);

            // 备注说明
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            value = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(value, font10));
            table.addCell(cell);

            // The end index 10 is above the number of rows this table can form, so every header
            // row is drawn. The table starts at the left margin, 20 units below the page's top
            // edge.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                  document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // A page event cannot throw checked exceptions, so any failure from setWidths, the
            // images or the barcode is rethrown as iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
