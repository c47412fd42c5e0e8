package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;

import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;

/**
 * A 40×30 small label of a purchase line, one page for each code: the name and spec with the line's remark, a QR
 * code of the code, and the code's text with the part code and the purchase order line it came in with.
 */
public class PartBarcodeTemplateDA extends PartBarcodeTemplate {

    @Override
    protected Paragraph codeText(DataSet dataSet, Font f6, Font f7) {
        return new Paragraph(dataSet.getString("Barcode_") + "\n" + dataSet.getString("PartCode_") + "\n"
                + dataSet.getString("TBNo_") + "-" + dataSet.getString("It_"), f6);
    }
}
