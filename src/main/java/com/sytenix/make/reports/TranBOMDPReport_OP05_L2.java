/*
 * Prints a processing order that moves goods between departments, as a PDF on a small fixed-size
 * page. The constructor sets the size, the title and a top margin for the header. initColumns lays
 * out five body columns, and outputTableSum adds a totals row for weight aligned to them.
 * outputReportFoot builds the sign-off strip, and onEndPage draws the header at fixed coordinates.
 * Head fields of the template's dataset feed the header and footer, and its body rows feed the
 * total.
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

/**
 * 加工单打印报表
 */
public class TranBOMDPReport_OP05_L2 extends AbstractTranReport {

    /**
     * The top margin of 121 reserves the band onEndPage fills; this header has an extra
     * logistics/tracking line and more title padding, so it needs more room than a one-line detail
     * block would.
     */
    public TranBOMDPReport_OP05_L2(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("加工单"));

        this.getTemplate().setMarginTop(121);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
    }

    /**
     * Column order fixes the cell order of body rows and of the totals row: It_, Desc_/Spec_,
     * Num1_, BoxUnit_, Remark_. Changing it means changing outputTableSum to match.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        StringColumn strColumn;
        NumberColumn numberColumn;
        ComplexColumn spanColumn;

        strColumn = new StringColumn("It_", Lang.as("序"), 2);
        template.addColumn(strColumn);

        spanColumn = new ComplexColumn(new String[] { "Desc_", "Spec_" },
                Lang.as("品名规格"), 17);
        spanColumn.setAlign("left");
        template.addColumn(spanColumn);

        // Num1_, shown as kilograms, is the only numeric column and the only one totalled.
        numberColumn = new NumberColumn("Num1_", Lang.as("公斤数"), 4);
        template.addColumn(numberColumn);

        // The unit shown comes from BoxUnit_, not a plain unit field.
        strColumn = new StringColumn("BoxUnit_", Lang.as("单位"), 3);
        template.addColumn(strColumn);

        strColumn = new StringColumn("Remark_", Lang.as("备注"), 10);
        strColumn.setAlign("left");
        template.addColumn(strColumn);
    }

    /**
     * Fills five grid positions to match initColumns: a 2-wide label over It_ and spec, the Num1_
     * total, then blanks under BoxUnit_ and Remark_ (2+1+1+1 = 5).
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // 汇总
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        rs.addField("Num1_");
        rs.run();

        // 合计文本
        cell.setHorizontalAlignment(4);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 公斤数
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The colspan of the reused cell was reset to 1 just above; without that, the total and
        // the blanks would each span two columns and overrun the five-column row.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num1_")), getFont10()));
        tableBody.addCell(cell);

        // 空白
        cell.setPhrase(new Paragraph("", getFont10()));
        // Blank under BoxUnit_.
        tableBody.addCell(cell);

        // 空白
        cell.setPhrase(new Paragraph("", getFont10()));
        // Blank under Remark_, completing the row.
        tableBody.addCell(cell);
    }

    /**
     * Three borderless footer cells from the head row: a review label with no value, the printing
     * user and the order's creator; setKeepTogether asks iText not to split the strip across
     * pages.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 设置表尾
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);

        DataRow headIn = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableFoot.addCell(cell);

        // Padding stays on the shared cell until changed, so the second cell gets 50 and the third
        // 70, while the first keeps the default.
        cell.setPaddingLeft(50);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"),
                headIn.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cell);

        cell.setPaddingLeft(70);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"),
                headIn.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;
    }

    /**
     * Builds the header from the dataset head row and writes it at absolute coordinates; checked
     * exceptions from widths, images and the barcode are rethrown unchecked through
     * ExceptionConverter, as this page-event method declares none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable tableHead = new PdfPTable(4);
            tableHead.getDefaultCell().setMinimumHeight(8);

            // writeSelectedRows needs a total width, so it is the page width minus both margins;
            // the 19:15:13:2 weights then split it, for example 490 into 190, 150, 130 and 20.
            float pdfTableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            tableHead.setTotalWidth(pdfTableWidth);
            tableHead.setWidths(new int[] {19,15,13,2});

            // ax01
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("OP05-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            tableHead.addCell(cell);

            // ax02;
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Bottom padding of 25 keeps the two-row title clear of the department line below.
            cell.setPaddingBottom(25);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            tableHead.addCell(cell);

            // ax03
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(1);
            // The page number from the writer is right-aligned against the getTotalPage() image in
            // the narrow fourth column.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            tableHead.addCell(cell);

            // ax04
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            tableHead.addCell(cell);

            // ax05
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);

            // Encodes TBNo_ as a Code 128 barcode 18 high; this cell has no left padding, so the
            // barcode starts at the cell edge.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(18);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            tableHead.addCell(cell);

            // ax06
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            // Source department (DeptName_), receiving department (TakeDeptName_) and processing
            // date (TBDate_) share one full-width line.
            cell.setPhrase(new Paragraph(String.format(Lang.as("转出部门：%s　转至部门：%s　加工日期：%s"),head.getString("DeptName_"),
				head.getString("TakeDeptName_"),head.getFastDate("TBDate_")), f10));
            tableHead.addCell(cell);

            // ax07
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPaddingTop(2);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("物流公司：%s"), head.getString("Logistics_")), f10));
            // The logistics company takes one column and the tracking number the remaining three,
            // so both fit on one four-column line.
            tableHead.addCell(cell);

            // ax08
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setPaddingTop(2);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("快递单号：%s"), head.getString("FastMail_")), f10));
            tableHead.addCell(cell);

            // a09
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPaddingTop(2);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            // After the remark line, the rows are written from the left margin with the table top
            // 20 below the page top, onto the direct content above the body.
            tableHead.addCell(cell);


            // 设置打印组件大小和位置
            tableHead.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
