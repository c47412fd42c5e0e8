/*
 * Prints one production hand-over sheet per data set in list, each on its own page, with a fixed
 * set of process, wage and sign-off columns. outputBody walks list, makes each data set the
 * template's current one and adds its body table. onEndPage reads that current data set's head row
 * to draw the title, page count and order details at the top of the page, and the remark and
 * signature block from createCheckInfo at the bottom. setList must be called before output, as
 * outputBody reads list directly.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranProcCostReport extends AbstractTranReport {
    /**
     * Each element becomes one body table on its own page; its head row feeds that page's header
     * and footer.
     */
    private List<DataSet> list;

    public TranProcCostReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("产品《生产通知》交接表"));
        // The small custom page size and the large top and bottom margins leave room for the
        // header and signature block drawn in onEndPage.
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // 设置边距
        getTemplate().setMarginTop(65);
        getTemplate().setMarginBottom(70);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column keys must match the field names in each data set; the text columns print their
        // field values as stored.
        template.addColumn(new StringColumn("Remark_", Lang.as("生产批号"), 6));
        template.addColumn(new StringColumn("DescSpec", Lang.as("产品名称"), 12).setAlign("left"));
        template.addColumn(new NumberColumn("MakeNum_", Lang.as("制令数量"), 6));
        template.addColumn(new StringColumn("StepName_", Lang.as("工序"), 5));
        template.addColumn(new NumberColumn("ProcUP", Lang.as("工价"), 4));
        template.addColumn(new NumberColumn("Wage", Lang.as("工资"), 4));
        template.addColumn(new StringColumn("UpdateDate", Lang.as("完成时间"), 6));
        template.addColumn(new StringColumn("DeptName", Lang.as("操作人"), 5));
        template.addColumn(new StringColumn("Num", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("WageSub", Lang.as("工资小计"), 6));
        template.addColumn(new StringColumn("TakeName", Lang.as("下工序负责人"), 5));
        template.addColumn(new StringColumn("Remark", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // An empty list adds no body tables; a null list fails on the first size() call.
        for (int i = 0; i < getList().size(); i++) {
            // The data set is made current before its table is added, so onEndPage, which fires
            // when that page closes, reads this data set's head row and not the previous one's.
            getTemplate().setDataSet(getList().get(i));
            document.add(createBodyTable(getTemplate().getColumns(), getList().get(i)));
            // A page break goes between data sets but not after the last, so no blank trailing
            // page is made.
            if (i != getList().size() - 1) {
                document.newPage();
            }
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 汇总不需要,空着就可以
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        //页脚不需要,空着就可以
        return null;
    }

    /**
     * Builds the footer block: a full-width row with the head's FootRemark_, then one row of five
     * signature labels, the last showing PrintUser.
     */
    public PdfPTable createCheckInfo(DataSet dataSet) {
        PdfPTable table = null;
        DataRow head = dataSet.head();
        // 汇总
        table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
        cell.setPhrase(new Paragraph(head.getString("FootRemark_"), f8));// 备注
        cell.setColspan(5);
        table.addCell(cell);

        // The same cell object is reconfigured for the signature cells, so each keeps the border
        // and alignment set above and only its text changes.
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("审批："), this.getFont10()));// 审批
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));// 审核
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("质检："), this.getFont10()));// 质检
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("本工序负责人："), this.getFont10()));// 本工序负责人 签名
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("PrintUser")), this.getFont10()));// 制表
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // 每页一个模板
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            // The header and footer come from whichever data set is current when the page ends,
            // which outputBody sets before adding each body table.
            DataRow head = this.getTemplate().dataSet().head();
            // table1 配置打印模板
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5.0F);
            table.setTotalWidth(document.getPageSize().getWidth() -
                    getTemplate().getMarginLeft() - (getTemplate().getMarginRight()));
            // Header rows: title over three columns plus page number and total-page image; process
            // name (2) and print time (3); order number, step number (1 each) and part code (3).
            table.setWidths(new int[]{21, 15, 13, 3, 2});
            // 报表名
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(-1);
            cell4.setColspan(3);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setPhrase(new Paragraph(this.getTemplate().getFileName(), f18));// 设置header
            table.addCell(cell4);

            // 页码
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setColspan(1);
            cell2.setPadding(1);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number text is followed by the total-page count, drawn from the image
            // returned by getTotalPage() in the next cell.
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            cell2.setUseAscender(true);// 字体居中
            cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell2);

            // 页码总数
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(-1);
            cell3.setPadding(1);
            cell3.setRight(0);
            cell3.setUseAscender(true);// 字体居中
            cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell3);

            // Row 2 pairs ProcName_ over two columns with PrintTime_ over three, filling the five
            // columns.
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setColspan(2);
            cell7.setPadding(1);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("制程：%s"), head.getString("ProcName_")), f10));
            table.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(-1);
            cell9.setColspan(3);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("打单日期：%s"), head.getString("PrintTime_")), f10));
            table.addCell(cell9);

            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(-1);
            cell10.setColspan(1);
            cell10.setPadding(1);
            cell10.setPhrase(new Paragraph(String.format(Lang.as("制令单号：%s"), head.getString("TBNo_")), f10));
            table.addCell(cell10);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(-1);
            cell11.setColspan(1);
            cell11.setPadding(1);
            cell11.setPhrase(new Paragraph(String.format(Lang.as("制序：%s"), head.getString("It_")), f10));
            table.addCell(cell11);

            // Part code takes the last three columns of row 3, after the order number and step
            // cells; the header is then written 20 units below the page top.
            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(-1);
            cell12.setColspan(3);
            cell12.setPadding(1);
            cell12.setPhrase(new Paragraph(String.format(Lang.as("料品编号：%s"), head.getString("PartCode_")), f10));
            table.addCell(cell12);

            // 写header
            table.writeSelectedRows(0, 9,
                    getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());


            // -------------汇总------------------------

            PdfPTable tableSum = createCheckInfo(this.getTemplate().dataSet());
            // Total width must be set before the table's height can be measured and before it can
            // be written at an absolute position.
            tableSum.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - (getTemplate().getMarginRight()));
            // 写footer
            tableSum.writeSelectedRows(
                    0, 2, getTemplate().getMarginLeft(),
                    document.getPageSize().getBottom() + tableSum.getTotalHeight() + 35,
                    writer.getDirectContent());

        } catch (Exception de) {
            // Checked exceptions from fonts, images or layout are wrapped as unchecked, since
            // onEndPage cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Returns the data sets set by setList, one printed per page by outputBody.
     */
    public List<DataSet> getList() {
        return list;
    }

    /**
     * Must be called before output; outputBody and onEndPage depend on this list and the data sets
     * taken from it.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
