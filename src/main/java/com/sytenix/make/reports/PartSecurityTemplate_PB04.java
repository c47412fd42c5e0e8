/*
 * Prints narrow labels two across. Each ten-column table row holds two labels of five columns
 * each. A label has a spacer cell, the description and specification rotated across two columns,
 * the rotated barcode text, and a QR code of a verification address. The loop runs once per label
 * row and fetches up to two records per pass, padding the right half with empty cells when the
 * record count is odd. subStringByBytes trims the description to a weighted length before it is
 * placed.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.ConfigReader;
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

import site.diteng.common.my.forms.ui.config.FontConfig;

public class PartSecurityTemplate_PB04 extends PrintTemplate {
    public PartSecurityTemplate_PB04() {
        setPageWidth(86);
        setPageHeight(15);
        setMarginTop(1F);
        setMarginBottom(0F);
        setMarginLeft(0F);
        setMarginRight(0F);
        setFileName(Lang.as("条码打印"));
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 解决中文无法打印问题
        BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi(), "Identity-H", false);
        Font f6 = new Font(bfChinese, 6, Font.NORMAL);
        PdfPTable table = new PdfPTable(10);
        table.getDefaultCell().setMinimumHeight(8);
        table.setWidthPercentage(93F);
        // The two label halves differ only in the spacer width (4 versus 7), giving 30 and 33 of
        // the 63 parts. The whole table takes 93 percent of the page width.
        table.setWidths(new int[] { 4,5,9,2,10, 7, 5,9,2,10 });
        DataSet dataSet = this.dataSet();
        int dataSetSize = dataSet.size();
        // 每行打印两个标签
        int rowNum = dataSetSize / 2;
        if ((dataSetSize % 2) == 1) {
            rowNum = rowNum + 1;
        }
        PdfPCell cell2 = null;
        PdfPCell cell4 = null;
        PdfPCell cell5 = null;
        PdfPCell cell6 = null;

        // Each pass builds one table row: the first fetch fills columns one to five and the second
        // fills columns six to ten. Counting down from rowNum does not change the order; only the
        // number of passes matters.
        for (int i = rowNum; i >= 1; --i) {
            if (dataSet.fetch()) {

                cell6 = new PdfPCell();
                cell6.setBorder(-1);
                table.addCell(cell6);

                String sDesc = dataSet.getString("Desc_") + " " + dataSet.getString("Spec_");
                // Cuts the combined description to at most 48 weighted units, as counted by
                // subStringByBytes.
                sDesc = subStringByBytes(sDesc, 48);

                cell2 = new PdfPCell();
                cell2.setBorder(-1);
                cell2.setPaddingLeft(15F);
                cell2.setPaddingTop(1F);
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell2.setPhrase(new Paragraph(sDesc, f6));
                cell2.setFixedHeight(15F);
                // A rotation of 90 turns the text sideways. With colspan 2, this cell takes the
                // second and third of the label's five columns.
                cell2.setRotation(90);
                cell2.setColspan(2);
                table.addCell(cell2);

                cell5 = new PdfPCell();
                cell5.setBorder(-1);
                cell5.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell5.setPhrase(new Paragraph(dataSet.getString("Barcode_"), f6));
                cell5.setFixedHeight(15F);
                cell5.setPaddingLeft(-1F);
                cell5.setPaddingTop(1F);
                cell5.setRotation(90);
                table.addCell(cell5);

                // The site is read and checked again for every label, so a missing value aborts at
                // the first record with a RuntimeException.
                String site = ConfigReader.instance().getProperty("diaoyou.site", null);
                if (Utils.isEmpty(site)) {
                    throw new RuntimeException(Lang.as("获取钓友汇网址失败,请联系客服处理"));
                }
                // 添加二维码
                String corpNo = dataSet.getString("CorpNo_");
                String url = site + "/" + corpNo + "/verify?c=" + dataSet.getString("Barcode_");
                // The encoder gets size arguments of 1 by 1, and the image is then scaled to 110
                // percent, which sets its printed size.
                BarcodeQRCode qrCode = new BarcodeQRCode(url, 1, 1, null);
                Image image = qrCode.getImage();
                image.scalePercent(110F);
                cell4 = new PdfPCell(image, false);
                cell4.setBorder(-1);
                cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(cell4);
            }
            // The second fetch fills the right-hand label. When it fails, the else branch adds
            // five empty cells so the row has all ten columns. iText does not render an incomplete
            // final row, so without them the last odd label would be lost.
            if (dataSet.fetch()) {

                cell6 = new PdfPCell();
                cell6.setBorder(-1);
                table.addCell(cell6);

                String sDesc = dataSet.getString("Desc_") + " " + dataSet.getString("Spec_");
                sDesc = subStringByBytes(sDesc, 48);
                cell2 = new PdfPCell();
                cell2.setBorder(-1);
                cell2.setPaddingLeft(15F);
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell2.setPhrase(new Paragraph(sDesc, f6));
                cell2.setFixedHeight(15F);
                cell2.setPaddingTop(1F);
                cell2.setRotation(90);
                cell2.setColspan(2);
                table.addCell(cell2);

                cell5 = new PdfPCell();
                cell5.setBorder(-1);
                cell5.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell5.setPhrase(new Paragraph(dataSet.getString("Barcode_"), f6));
                cell5.setFixedHeight(15F);
                cell5.setPaddingTop(1F);
                cell5.setPaddingLeft(-1F);
                cell5.setRotation(90);
                table.addCell(cell5);

                String site = ConfigReader.instance().getProperty("diaoyou.site", null);
                if (Utils.isEmpty(site)) {
                    throw new RuntimeException(Lang.as("获取钓友汇网址失败,请联系客服处理"));
                }
                // 添加二维码
                String corpNo = dataSet.getString("CorpNo_");
                String url = site + "/" + corpNo + "/verify?c=" + dataSet.getString("Barcode_");
                BarcodeQRCode qrCode = new BarcodeQRCode(url, 1, 1, null);
                Image image = qrCode.getImage();
                image.scalePercent(110F);
                image.setAlignment(Element.ALIGN_CENTER);
                cell4 = new PdfPCell(image, false);
                cell4.setBorder(-1);
                cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(cell4);


            } else {
                // The same empty cell is added five times, once for each of the five columns a
                // label uses.
                cell6 = new PdfPCell();
                cell6.setBorder(-1);
                table.addCell(cell6);
                table.addCell(cell6);
                table.addCell(cell6);
                table.addCell(cell6);
                table.addCell(cell6);
            }
        }
        document.add(table);

    }

    /**
     * Returns the longest prefix whose weighted length stays within base. Characters above code
     * 255 count as 2 and all others as 1.07; null or empty input is returned as is. With base 48,
     * 24 Chinese characters total exactly 48 and are kept, while a 25th reaches 50 and is cut.
     * Plain ASCII stops at 44 characters, because the 45th brings the sum to about 48.15.
     */
    private String subStringByBytes(String str, int base) {
        if (str == null || str.length() == 0) {
            return str;
        }
        double len = 0;
        for (int i = 0; i < str.length(); i++) {
            len += str.charAt(i) > 255 ? 2 : 1.07;
            if (len > base) {
                return str.substring(0, i);
            }
        }
        return str;
    }
}
