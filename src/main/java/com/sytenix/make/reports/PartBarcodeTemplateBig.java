/*
 * Prints one big label per record of the template's data set. Each label is a two-column table:
 * the name and spec, then the remark, across the full width, followed by the QR code of Barcode_
 * beside the code, ID code and price text. A new page follows each table. The remark row goes
 * through setRemark, which PartBarcodeTemplateBig2 overrides to fit long remarks.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * A 60×40 big label, one page for each code: the name and spec, the line's remark (up to 16 characters on one
 * line), a QR code of the code, and the code's text with the part's ID code and list price.
 */
public class PartBarcodeTemplateBig extends PrintTemplate {
    /**
     * Small margins leave almost the whole label for the table, with no bottom margin.
     */
    public PartBarcodeTemplateBig() {
        setPageWidth(60);
        setPageHeight(40);
        setMarginTop(3F);
        setMarginBottom(0F);
        setMarginLeft(3F);
        setMarginRight(3F);
        setFileName(Lang.as("条码打印"));
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 解决中文无法打印问题
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font f8 = new Font(bfChinese, 8, Font.NORMAL);
        Font f9 = new Font(bfChinese, 9, Font.NORMAL);
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100F);
            // The QR code gets 20/54 of the width and the text column 34/54.
            table.setWidths(new int[] { 20, 34 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(dataSet.getString("DescSpec"), f9));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // bfChinese is passed in so an override can build another size, as
            // PartBarcodeTemplateBig2 does with a 6-point font.
            setRemark(cell, dataSet, bfChinese, f8);
            table.addCell(cell);

            BarcodeQRCode qrCode = new BarcodeQRCode(dataSet.getString("Barcode_"), 1, 1, null);
            Image image = qrCode.getImage();
            // Passing true scales the QR image to fit its column, so the 1, 1 sizes given to
            // BarcodeQRCode do not set the printed size.
            cell = new PdfPCell(image, true);
            cell.setBorder(-1);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Three lines of text: the code, IDCode_ and the list price with up to two decimals.
            cell.setPhrase(new Paragraph(dataSet.getString("Barcode_") + "\n" + dataSet.getString("IDCode_") + "\n"
                    + Lang.as("售价：") + Utils.formatFloat("0.##", dataSet.getDouble("ListUP_")), f8));
            table.addCell(cell);

            document.add(table);
            // A page break follows every record, so each label gets its own page.
            document.newPage();
        }
    }

    /** The line's remark in the label's font, on one line. */
    protected void setRemark(PdfPCell cell, DataSet dataSet, BaseFont bfChinese, Font f8) {
        cell.setPhrase(new Paragraph(dataSet.getString("Remark_"), f8));
    }
}
