/*
 * Prints an outer-box label on a small page and draws all of its content when the page ends, from
 * the head row of the template's dataset. The constructor fixes page size, margins, file name and
 * no borders. The table hooks inherited from AbstractTranReport are kept minimal: one placeholder
 * column, no sum row and no footer. onEndPage builds a two-column table holding the department, a
 * fixed caption, a date, the box code, a QR code from QRCode_, the order number and line, the
 * inner-box count with total and unit, and a shortened description. It writes that table at a
 * fixed position on the page.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * @Description: 外箱码需送打印机的模版类文件
 */
public class Report_Box_Std_QRCode extends AbstractTranReport {

    /**
     * Page 60 wide and 40 high with margins of 5 on every side, leaving 50 by 30 for content in
     * the template's units.
     */
    public Report_Box_Std_QRCode(HttpServletResponse response) {
        super(response);
        super.setShowBorder(false);
        getTemplate().setPageWidth(60);
        getTemplate().setPageHeight(40);
        getTemplate().setMarginLeft(5);
        getTemplate().setMarginRight(5);
        getTemplate().setMarginTop(5);
        getTemplate().setMarginBottom(5);
        getTemplate().setFileName(Lang.as("外箱码"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // A single narrow column gives the base report a body structure; the label itself is not
        // drawn through it.
        template.addColumn(new StringColumn("It", "", 2));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // No footer table is built for the label.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Both fonts use the base report's Chinese font so the Chinese captions render; 10 is
            // for the two top cells and 8 for the detail lines.
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            DataSet dataSet = getTemplate().dataSet();
            // Only the head row is read, so body rows of the dataset have no effect on the label.
            DataRow dataRow = dataSet.head();
            // Cells fill left to right and wrap, and rowspans shape the grid: cells 1 and 2 take
            // rows 0-1, cells 3 and 4 take row 2, the QR code takes the left of rows 3-5, and
            // cells 6, 7 and 8 fill the right of those rows. That makes six rows in all.
            PdfPTable table = new PdfPTable(2);

            //设置行高
            table.getDefaultCell().setMinimumHeight(6);
            // The table spans the page width less the template's left and right margins, matching
            // the x offset used when it is written.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths 20:30 give the left column 40% and the right column 60% of the total
            // width.
            table.setWidths(new int[]{20, 30});

            //1
            PdfPCell cell01 = new PdfPCell();
            cell01.setBorder(Rectangle.UNDEFINED);
            cell01.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell01.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell01.setColspan(1);
            cell01.setRowspan(2);
            cell01.setPhrase(new Paragraph(dataRow.getString("DeptName_"), f10));
            table.addCell(cell01);

            //2
            PdfPCell cell02 = new PdfPCell();
            cell02.setColspan(1);
            cell02.setRowspan(2);
            cell02.setBorder(Rectangle.UNDEFINED);
            cell02.setVerticalAlignment(Element.ALIGN_TOP);
            cell02.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell02.setPhrase(new Paragraph("外箱码", f10));
            table.addCell(cell02);

            //3
            PdfPCell cell03 = new PdfPCell();
            cell03.setBorder(Rectangle.UNDEFINED);
            cell03.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell03.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell03.setColspan(1);
            // Printed with the default toString of the value that getFastDate returns.
            cell03.setPhrase(new Paragraph(dataRow.getFastDate("WPDate_").toString(), f8));
            table.addCell(cell03);

            //4
            PdfPCell cell04 = new PdfPCell();
            cell04.setBorder(Rectangle.UNDEFINED);
            cell04.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell04.setVerticalAlignment(Element.ALIGN_LEFT);
            cell04.setColspan(1);
            String text04 = dataRow.getString("box_code_");
            cell04.setPhrase(new Paragraph(text04, f8));
            table.addCell(cell04);

            //5
            BarcodeQRCode qrcode1 = new BarcodeQRCode(dataRow.getString("QRCode_"), 300, 300, null);
            Image codeQrImage = qrcode1.getImage();
            codeQrImage.setBorderColor(BaseColor.RED); //二维码边框（暂时无边框，与背景色一致）
            codeQrImage.setBackgroundColor(BaseColor.RED); //二维码背景色
            codeQrImage.setAlignment(Element.ALIGN_LEFT);
            // Passing true scales the image to fit the cell instead of keeping its natural size.
            PdfPCell cell05 = new PdfPCell(codeQrImage, true);
            cell05.setColspan(1);
            // Spanning three rows puts the QR code beside the order, quantity and name lines.
            cell05.setRowspan(3);
            cell05.setBorder(Rectangle.UNDEFINED);
            cell05.setVerticalAlignment(Element.ALIGN_TOP);
            cell05.setHorizontalAlignment(Element.ALIGN_TOP);
            table.addCell(cell05);

            //6
            PdfPCell cell06 = new PdfPCell();
            cell06.setBorder(Rectangle.UNDEFINED);
            cell06.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell06.setVerticalAlignment(Element.ALIGN_LEFT);
            cell06.setColspan(1);
            cell06.setPhrase(new Paragraph(Lang.as("订单：") + dataRow.getString("OrdNo_") + "-" +
                    dataRow.getString("OrdIt_"), f8));
            table.addCell(cell06);

            //7
            PdfPCell cell07 = new PdfPCell();
            cell07.setBorder(Rectangle.UNDEFINED);
            cell07.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell07.setVerticalAlignment(Element.ALIGN_LEFT);
            cell07.setColspan(1);
            // For example, box_size_ 12, box_sum_ 240.5 and Unit_ "PCS" give "内箱：12，合计：240.5/PCS".
            String cell07Text = String.format(Lang.as("内箱：%s，合计：%s/%s"), dataRow.getInt("box_size_"),
                    Utils.formatFloat("#.##", dataRow.getDouble("box_sum_")),
                    dataRow.getString("Unit_"));
            cell07.setPhrase(new Paragraph(cell07Text, f8));
            table.addCell(cell07);

            String DescSpec_ = dataRow.getString("DescSpec_");
            // Only descriptions longer than 35 characters are cut down, which keeps the name line
            // short enough for the narrow right column; shorter text is printed unchanged.
            if (DescSpec_.length() > 35) {
                DescSpec_ = Utils.copy(DescSpec_, 1, 35);
            }

            //8
            PdfPCell cell08 = new PdfPCell();
            cell08.setBorder(Rectangle.UNDEFINED);
            cell08.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell08.setVerticalAlignment(Element.ALIGN_LEFT);
            cell08.setColspan(1);
            cell08.setPhrase(new Paragraph(Lang.as("品名：") + DescSpec_, f8));
            table.addCell(cell08);

            // The range 0 to 8 covers all six rows built above. The table's top edge sits 10 below
            // the top of the page and its left edge at the left margin.
            table.writeSelectedRows(0, 8, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
