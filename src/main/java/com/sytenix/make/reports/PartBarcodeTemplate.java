package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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
 * A 40×30 small label of an order line, one page for each code: the name and spec with the line's remark, a QR
 * code of the code, and the code's text.
 */
public class PartBarcodeTemplate extends PrintTemplate {
    public PartBarcodeTemplate() {
        setPageWidth(40);
        setPageHeight(30);
        setMarginTop(2F);
        setMarginBottom(0F);
        setMarginLeft(2F);
        setMarginRight(2F);
        setFileName(Lang.as("条码打印"));
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 解决中文无法打印问题
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font f6 = new Font(bfChinese, 6, Font.NORMAL);
        Font f7 = new Font(bfChinese, 7, Font.NORMAL);
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100F);
            table.setWidths(new int[] { 14, 22 });

            // A name and spec over 18 wide comes with the remark on the same line (DescLarge18): smaller font
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(dataSet.getString("DescSpec"), dataSet.getBoolean("DescLarge18") ? f6 : f7));
            table.addCell(cell);

            BarcodeQRCode qrCode = new BarcodeQRCode(dataSet.getString("Barcode_"), 1, 1, null);
            Image image = qrCode.getImage();
            cell = new PdfPCell(image, true);
            cell.setBorder(-1);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPhrase(codeText(dataSet, f6, f7));
            table.addCell(cell);

            document.add(table);
            document.newPage();
        }
    }

    /** The text beside the QR code: the code. */
    protected Paragraph codeText(DataSet dataSet, Font f6, Font f7) {
        return new Paragraph(dataSet.getString("Barcode_"), f7);
    }
}
