/*
 * Produces a process-step quotation PDF in A4 through AbstractTranReport, with detail rows of
 * item, unit, unit price and remark. The constructor fixes the file name and page geometry, and
 * initColumns decides which detail fields print. outputReportFoot appends a remark row and a
 * signature row after the lines, and onEndPage draws the header at an absolute position on each
 * page. The header and the footer both take their values from the dataset's head row. The file
 * name set in the constructor is reused in the header title after CorpName_.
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

public class TranSTD_SD24_A4_01_Report extends AbstractTranReport {

    public TranSTD_SD24_A4_01_Report(HttpServletResponse resp) {
        super(resp);

        // 抬头信息
        getTemplate().setFileName(Lang.as("工序报价单"));
        // Top margin 110 reserves room for the header that onEndPage writes at a fixed position,
        // keeping body rows clear of it. The 210 by 297 page matches A4 proportions.
        getTemplate().setMarginTop(110);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths 2, 14, 4, 4 and 8 sum to 32. The merged Desc_/Spec_ column therefore takes 14 of
        // 32, and the remark column gets 8.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    // 取消统计功能
    @Override
    public void outputTableSum(PdfPTable pdfPTable) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The signature row needs exactly five cells to fill this five-column table; the remark
        // cell spans all five on its own row.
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
        // The foot remark is read from the head row, so it appears once after the detail lines.
        cell.setPhrase(new Paragraph(String.format("%s", fd.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        tableFoot.addCell(cell);

        // Foot第二行，审核人 财务等签字
        cell = new PdfPCell();
        // The signature cells after this one reuse its border, alignment and 15 top padding,
        // changing only the phrase. If the number of signatures changes, the table's column count
        // must change with it or the last row is left incomplete.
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
            // These fonts are rebuilt on every page event from the superclass's Chinese base font.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            // The header is drawn from the head row each time a page ends, so the same values
            // repeat on every page.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);

            // A table placed with writeSelectedRows needs an absolute width, here the page width
            // minus both margins. The weights 19:15:11:2 split it; for a 470-wide body that is
            // about 190, 150, 110 and 20.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 11, 2 });

            // 报表代号
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("STD-SD24-A4-01  " + MyConfig.product().pdfSysName(), font8));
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
            // The page-number text goes in column three, and the superclass's total-page image is
            // placed next to it in the narrow column four.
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
            // TBNo_ becomes a Code 128 barcode image 14 high, spanning two columns and four rows
            // next to the title block.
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
            // A minimum height of 12 holds this row open when HeadRemark is blank. The bottom
            // padding spaces it from the department line.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            cell.setPaddingBottom(20f);
            table.addCell(cell);

            // 表头 部门 工序 单据日期 管理编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13f);
            cell.setPaddingBottom(1f);
            cell.setPaddingLeft(1f);
            cell.setPaddingRight(1f);
            // StepName_ fills the step slot; the date comes from TBDate_ through getFastDate.
            String value = String.format(Lang.as("部门：%s      工序：%s      日期：%s      管理编号：%s"),
                  head.getString("DeptName_"), head.getString("StepName_"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));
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

            // Row end 10 exceeds the rows this table can form, so all of them are written. They
            // start at the left margin, 20 units below the top of the page.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                  document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Checked exceptions from setWidths, image creation or barcode creation cannot leave a
            // page event, so they are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
