package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;

import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;

/**
 * A 60×40 big label for a remark over 16 characters, one page for each code: the name and spec, the remark in a
 * smaller font on up to two lines, a QR code of the code, and the code's text with the part's ID code and list price.
 */
public class PartBarcodeTemplateBig2 extends PartBarcodeTemplateBig {

    @Override
    protected void setRemark(PdfPCell cell, DataSet dataSet, BaseFont bfChinese, Font f8) {
        // Two lines of the small font hold the long remark; more is cut off
        cell.setFixedHeight(16F);
        cell.setPhrase(new Paragraph(dataSet.getString("Remark_"), new Font(bfChinese, 6, Font.NORMAL)));
    }
}
