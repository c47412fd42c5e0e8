/*
 * Prints a work-report (报工单) PDF from one dataset read through getTemplate(). The head row
 * supplies document-level fields such as TBNo_, CorpName_, DeptName_ and the users, and the detail
 * rows fill the seven columns declared in initColumns. outputTableSum closes the detail table with
 * quantity and amount totals, and outputReportFoot adds a remark and signature block after it.
 * onEndPage draws a header table into the band left by the large top margin at the end of every
 * page, with title, page count, barcode and head fields.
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

public class TranBOMDPReport_OP01L extends AbstractTranReport {

    /**
     * The page is wider than it is tall (216 by 139 in the template's units), and the top margin
     * of 95 keeps the detail table below the header that onEndPage draws. The file name set here
     * also forms the printed title after the company name.
     */
    public TranBOMDPReport_OP01L(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("报工单"));
        getTemplate().setMarginTop(95);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate tmp) {
        // Relative widths 2+17+3+3+3+6+14 = 48, so the item column takes 17/48 of the table width.
        // outputTableSum must emit cells covering exactly these seven columns, in this order.
        tmp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ share one left-aligned cell, as OrdNo_ and Remark_ do in the last
        // column.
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
     * Appends a totals row under the details. The label spans the sequence and item columns, and
     * the Num_ and Amount_ sums sit under their own columns. Blanks go under unit, unit price and
     * remarks, so 2+1+1+1+1+1 = 7 columns, matching initColumns.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every position, because PdfPTable.addCell adds a copy;
        // changing its colspan or phrase afterwards only affects cells added later.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Amount_");
        sum.addField("Num_");
        // run() must follow the addField calls and come before getDouble reads the totals.
        sum.run();

        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);

        // Colspan returns to 1 so each remaining value lands under a single column.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Amount_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

    }

    /**
     * Footer placed after the details. The first row holds the head's FootRemark across all five
     * columns; the second has the audit and stock-preparation labels, a blank, and the printing
     * and creating users. setKeepTogether stops iText from splitting these rows across a page
     * break.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // The same cell is reused for every entry, and addCell copies its current state. The top
        // padding of 6 set for the remark row therefore also stays on the five signature cells.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell.setBorder(-1);
        DataRow head = ds.head();

        // 脚页备注
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6);
        // Spanning all five columns gives the remark a row to itself, so the next five cells form
        // the second row.
        cell.setColspan(5);
        table.addCell(cell);
        // 审核
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        // 备货
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);
        // 空白
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        // 打印
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        // 制单
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Page-end callback that draws the header: a four-column table at 19:15:13:2 of the page width
     * less the side margins. writeSelectedRows places it at the left margin, 20 points below the
     * page's top edge, on the writer's direct content; an end row of 9 is cut to the table's
     * actual row count. The callback cannot throw checked exceptions, so failures from setWidths
     * or Image.getInstance are rethrown inside ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_sysname = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font16_Title = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float pageWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(pageWidth);
            table.setWidths(new int[]{19, 15, 13, 2});
            //第一行
            // 标题
            PdfPCell title = new PdfPCell();
            title.setBorder(-1);
            title.setHorizontalAlignment(4);
            // The title fills the left two columns for two rows. The first row's right side holds
            // the system-name line, and the second row's right side holds the page number and the
            // total-page image.
            title.setColspan(2);
            title.setRowspan(2);
            // Title text is the head's CorpName_ followed by the file name set in the constructor.
            title.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(),
                    font16_Title));
            table.addCell(title);

            // 软件名称
            PdfPCell page_pagecount = new PdfPCell();
            page_pagecount.setBorder(-1);
            page_pagecount.setPhrase(new Paragraph(Lang.as("OP01-中一刀  ") + MyConfig.product().pdfSysName()
                    + " 000-0000-0000", font8_sysname));
            page_pagecount.setHorizontalAlignment(Element.ALIGN_RIGHT);
            page_pagecount.setColspan(2);
            table.addCell(page_pagecount);

            // 页码
            PdfPCell pageno = new PdfPCell();
            pageno.setBorder(-1);
            pageno.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pageno.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() gives the page being finished, so each page prints its own
            // number.
            pageno.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(pageno);

            // 总页数直接设置位图片
            PdfPCell pagecount = new PdfPCell(Image.getInstance(getTotalPage()));
            pagecount.setBorder(-1);
            pagecount.setRight(0);
            table.addCell(pagecount);

            //第二行
            //工单号
            PdfPCell tbNO = new PdfPCell();
            tbNO.setBorder(-1);
            tbNO.setColspan(2);
            tbNO.setPaddingTop(10);
            String desc = String.format(Lang.as("报工单：%s  报工日期：%s  "), head.getString("TBNo_"),
                    head.getFastDate("TBDate_"));
            tbNO.setPhrase(new Paragraph(desc, font10));
            table.addCell(tbNO);

            //条码
            PdfPCell barcode = new PdfPCell();
            barcode.setBorder(-1);
            barcode.setPaddingLeft(34);
            barcode.setColspan(2);
            // The barcode spans three rows on the right, beside the report number, department and
            // remark cells. Each of those rows therefore needs only its two left columns.
            barcode.setRowspan(3);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));//生成的条形码转换为图片
            barcode128.setBarHeight(18);
            // The image is built from the under-content layer and encodes TBNo_ as Code 128 with
            // bars 18 units high; the two null colors leave the defaults.
            Image image128 = barcode128.createImageWithBarcode(cb, null, null);
            barcode.setImage(image128);
            table.addCell(barcode);

            //报工部门
            PdfPCell dept = new PdfPCell();
            dept.setBorder(-1);
            dept.setColspan(2);
            dept.setPaddingTop(2);
            String deptName = String.format(Lang.as("报工部门 ：%s"), head.getString("DeptName_"));
            dept.setPhrase(new Paragraph(deptName, font10));
            table.addCell(dept);

            //备注说明
            PdfPCell remark = new PdfPCell();
            remark.setBorder(-1);
            remark.setColspan(2);
            remark.setPaddingTop(2);
            String tips = String.format(Lang.as("备注说明 ：%s"), head.getString("Remark_"));
            remark.setPhrase(new Paragraph(tips, font10));
            table.addCell(remark);

            //空一行
            PdfPCell freeRow = new PdfPCell();
            freeRow.setBorder(-1);
            freeRow.setColspan(4);
            freeRow.setPadding(1);
            freeRow.setPhrase(new Paragraph(" ", font10));
            table.addCell(freeRow);
            //逻辑0 表示对第一行到第九行
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());


        } catch (Exception jex) {
            throw new ExceptionConverter(jex);
        }
    }
}
