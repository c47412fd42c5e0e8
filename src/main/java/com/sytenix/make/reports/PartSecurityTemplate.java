/*
 * Prints one QR label per record of the bound data set, stacking the records in a single-column
 * table on a small page. output loads a CJK font and reads the site base address from
 * configuration, failing before any cell is built if the address is missing. For each record it
 * adds the description, the specification, a QR code that encodes a verification address, and the
 * barcode text. The finished table is added to the document once, after the loop.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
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

public class PartSecurityTemplate extends PrintTemplate {
    public PartSecurityTemplate() {
        setPageWidth(50);
        setPageHeight(50);
        setMarginTop(0F);
        setMarginBottom(5F);
        setMarginLeft(-8F);
        setMarginRight(-8F);
        setFileName(Lang.as("条码打印"));
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 解决中文无法打印问题
        BaseFont bfChinese = BaseFont.createFont("STSong-Light",
                "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        // Every QR code needs the site value, so it is checked once up front. An empty or absent
        // value aborts the whole print with a RuntimeException.
        String site = ConfigReader.instance().getProperty("diaoyou.site", null);
        if (Utils.isEmpty(site)) {
            throw new RuntimeException(Lang.as("获取钓友汇网址失败,请联系客服处理"));
        }
        Font f9 = new Font(bfChinese, 9, Font.NORMAL);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(8);
        table.setWidths(new int[] { 50 });
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPhrase(new Paragraph(dataSet.getString("Desc_"), f9));
            table.addCell(cell1);

            String spec = dataSet.getString("Spec_");
            // An empty specification is replaced with a carriage return, so the cell still
            // receives a non-empty phrase.
            if (Utils.isEmpty(spec)) spec = "\r";
            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPhrase(new Paragraph(spec, f9));
            table.addCell(cell1);

            // 添加二维码
            String url = site + "/" + dataSet.getString("CorpNo_") + "/verify?c=" + dataSet.getString("Barcode_");
            // The QR content is site/CorpNo_/verify?c=Barcode_, so site S, company C and barcode B
            // give S/C/verify?c=B. The two 100 values are the width and height passed to iText's
            // QR encoder.
            BarcodeQRCode qrCode = new BarcodeQRCode(url, 100, 100, null);
            Image image = qrCode.getImage();
            image.setBorderColor(BaseColor.RED);
            image.setBackgroundColor(BaseColor.RED);
            image.setAlignment(Element.ALIGN_CENTER);
            cell1 = new PdfPCell(image, false);
            cell1.setBorder(-1);
            cell1.setPaddingLeft(13F);
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Negative top padding pulls the barcode text upward toward the QR image above it.
            cell3.setPaddingTop(-20F);
            cell3.setPhrase(new Paragraph(dataSet.getString("Barcode_"), f9));
            table.addCell(cell3);
        }
        document.add(table);

    }

}
