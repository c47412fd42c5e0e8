/*
 * Prints a processing-order (加工单) PDF from one dataset whose head row gives the document fields
 * and whose detail rows fill seven columns. outputTableSum ends the detail table with quantity and
 * amount totals, and outputReportFoot adds three signature cells. onEndPage draws a header at the
 * end of every page with system name, title, page count, barcode, the sending and receiving
 * departments, and the remark.
 */
package com.sytenix.make.reports;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBOMDPReport_OP03_L2 extends AbstractTranReport {

    /**
     * The top margin of 101 keeps the detail table below the header drawn by onEndPage. The file
     * name set here follows the company name in that header's title.
     */
    public TranBOMDPReport_OP03_L2(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("加工单"));
        getTemplate().setMarginTop(101);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    /**
     * The seven columns' widths sum to 48. outputTableSum emits its totals row against this same
     * order: sequence, item, quantity, unit, unit price, amount, order number with remark.
     */
    @Override
    public void initColumns(PrintTemplate tmp) {
        tmp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        tmp.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 17)
                .setAlign("left"));
        tmp.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        tmp.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        tmp.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        tmp.addColumn(new NumberColumn("Amount_", Lang.as("金额"), 6));
        ComplexColumn cc_bzsm = new ComplexColumn(new String[]{"OrdNo_", "Remark_"}, Lang.as("备注"), 14).setAlign("left");
        tmp.addColumn(cc_bzsm);
    }

    /**
     * Totals row: after run() sums Num_ and Amount_ over the dataset, the label spans two columns
     * and each total lands under its own column. Blanks fill unit, unit price and remarks so the
     * row covers all seven columns.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // addCell copies the cell, so one object is reused and re-set for each position.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Amount_");
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(4);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Amount_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

    }

    /**
     * Three-cell footer for the audit, printing and creating users; setKeepTogether keeps it from
     * splitting across pages.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell.setBorder(-1);
        DataRow head = ds.head();
        // 审核
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        // 打印
        cell.setPaddingLeft(50);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        // 制单
        cell.setPaddingLeft(70);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Page-end callback that rebuilds the header: four columns at 19:15:13:2 of the page width
     * less the side margins. writeSelectedRows draws them at the left margin, 20 points below the
     * top edge. Checked exceptions cannot leave this callback, so they are rethrown in
     * ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_sysname = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font16_Title = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float pageWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(pageWidth);
            table.setWidths(new int[] { 19, 15, 13, 2 });

            // 软件名称
            PdfPCell softname = new PdfPCell();
            softname.setBorder(-1);
            softname.setPhrase(
                    new Paragraph("OP03-L2  " + MyConfig.product().pdfSysName() + " 000-0000-0000", font8_sysname));
            softname.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Spanning all four columns gives the system-name line its own first row, above the
            // title.
            softname.setColspan(4);
            table.addCell(softname);
            // 名称
            PdfPCell PageNO = new PdfPCell();
            PageNO.setBorder(-1);
            PageNO.setHorizontalAlignment(4);
            PageNO.setColspan(2);
            // The title occupies the left two columns for two rows. The page number and total-page
            // image fill the right of the first of them, and the barcode the right of the second.
            PageNO.setRowspan(2);
            PageNO.setPaddingBottom(20);
            PageNO.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font16_Title));
            table.addCell(PageNO);
            // 页码
            PdfPCell pageno = new PdfPCell();
            pageno.setBorder(-1);
            pageno.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pageno.setVerticalAlignment(Element.ALIGN_BOTTOM);
            pageno.setColspan(1);
            // writer.getPageNumber() gives the page being finished, so every page shows its own
            // number.
            pageno.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(pageno);
            // 总页数直接设置位图片
            PdfPCell pagecount = new PdfPCell(Image.getInstance(getTotalPage()));
            pagecount.setBorder(-1);
            pagecount.setRight(0);
            table.addCell(pagecount);
            // 条码
            PdfPCell barcode = new PdfPCell();
            barcode.setBorder(-1);
            barcode.setColspan(2);
            barcode.setRowspan(2);
            barcode.setPaddingLeft(20);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(18);
            // TBNo_ is encoded as Code 128 with bars 18 units high, drawn through the
            // under-content layer; the null colors keep the defaults.
            Image image128 = barcode128.createImageWithBarcode(cb, null, null);
            barcode.setImage(image128);
            table.addCell(barcode);
            // 转出部门
            PdfPCell item2 = new PdfPCell();
            item2.setBorder(-1);
            item2.setColspan(4);
            item2.setPaddingTop(2);
            // One line carries the sending department (DeptName_), the receiving one
            // (TakeDeptName_) and TBDate_ read through getFastDate.
            String temp = String.format(Lang.as("转出部门 ：%s　  转至部门：%s 　　 加工日期：%s"), head.getString("DeptName_"),
                    head.getString("TakeDeptName_"), head.getFastDate("TBDate_"));
            item2.setPhrase(new Paragraph(temp, font10));
            table.addCell(item2);

            // 备注
            PdfPCell remark = new PdfPCell();
            remark.setBorder(-1);
            remark.setColspan(4);
            remark.setPaddingTop(2);
            temp = String.format(Lang.as("备注说明 ：%s"), head.getString("Remark_"));
            remark.setPhrase(new Paragraph(temp, font10));
            table.addCell(remark);

            // An end row of 9 is cut to the table's actual row count, so every header row is
            // written onto the direct content.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception jex) {
            throw new ExceptionConverter(jex);
        }
    }

}
