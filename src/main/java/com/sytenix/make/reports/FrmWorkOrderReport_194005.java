/*
 * Prints a PDF production tracking form with one section per DataSet in the list, and redraws a
 * fixed header block at the top of each page. outputBody walks the list and makes each DataSet the
 * template's current data before adding its body table. onEndPage builds the header from the head
 * row of whatever DataSet is current, so the order of those two steps decides which order's
 * details label a page. Between sections, outputBody adds the sign-off row from outputReportFoot
 * and starts a new page. The constructor's large top margin leaves room for the header, which
 * onEndPage draws at absolute coordinates on the page's direct content.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Relies on AbstractTranReport for getTemplate, createBodyTable and getChineseFont, which the
 * methods below call.
 */
public class FrmWorkOrderReport_194005 extends AbstractTranReport {
    /**
     * Sections to print, in order. outputBody reads it through getList, so an empty list adds no
     * body content, and a list set to null makes outputBody throw a NullPointerException on
     * size().
     */
    private List<DataSet> list = new ArrayList<DataSet>();

    public FrmWorkOrderReport_194005(HttpServletResponse response) {
        super(response);
        // Lang.as supplies the output file name from the same source text used for the labels
        // below.
        getTemplate().setFileName(Lang.as("生产领料单"));
        // The top margin is far larger than the other three because onEndPage draws its header
        // table downward from 10 units below the page's top edge, and body content has to start
        // below that band.
        getTemplate().setMarginTop(136.5f);
        // The left and right margins also shape the header: onEndPage subtracts both from the page
        // width to get the header's total width, and uses the left one as its x position.
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        getTemplate().setBroadwise(true);
    }

    /**
     * 初始化报表的打印列
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // Defines fifteen body columns, the same count as the header table in onEndPage, and binds
        // all of them to the field name "record"; the \r\n in this label splits it onto two lines
        // in the column heading.
        template.addColumn(new StringColumn("record", Lang.as("生产\r\n日期"), 3));
        template.addColumn(new StringColumn("record", Lang.as("班次"), 3));
        template.addColumn(new StringColumn("record", Lang.as("操作员签名"), 7));
        template.addColumn(new StringColumn("record", Lang.as("生产时间"), 4));
        template.addColumn(new StringColumn("record", Lang.as("生产啤数"), 4));
        template.addColumn(new StringColumn("record", Lang.as("良品数"), 3));
        template.addColumn(new StringColumn("record", Lang.as("累计数"), 3));
        template.addColumn(new StringColumn("record", Lang.as("入库数"), 3));
        template.addColumn(new StringColumn("record", Lang.as("生产异常"), 4));
        template.addColumn(new StringColumn("record", Lang.as("品管签名"), 4));
        template.addColumn(new StringColumn("record", Lang.as("调机用时"), 4));
        template.addColumn(new StringColumn("record", Lang.as("领班签名"), 4));
        template.addColumn(new StringColumn("record", "加料数量\r\n(KG)", 4));
        template.addColumn(new StringColumn("record", Lang.as("加料员签名"), 5));
        template.addColumn(new StringColumn("record", Lang.as("备注"), 6));
    }

    /**
     * 输出主体内容
     */
    @Override
    public void outputBody(Document doc, DataSet dataSet) throws DocumentException, IOException {
        // Worked example with three DataSets: the output order is body 0, footer, new page, body
        // 1, footer, new page, body 2. An empty list skips the loop entirely.
        for (int i = 0; i < getList().size(); i++) {
            // This has to run before the body table is added. If a section's table spills onto
            // further pages, onEndPage reads this DataSet's head row for each of them.
            getTemplate().setDataSet(getList().get(i));
            // Builds each section's table from the shared template columns and this section's own
            // DataSet.
            doc.add(super.createBodyTable(getTemplate().getColumns(), getList().get(i)));
            // Skipped for the last entry, so the footer row and the page break appear only between
            // sections, never after the final one from this loop.
            if (i != getList().size() - 1) {
                // Receives the method's own dataSet argument, so every section gets the same
                // footer call.
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null)
                    doc.add(tableSum);
                // Ending the page here triggers end-of-page handling while the template still
                // holds DataSet i, so this page's header shows section i before the next pass
                // switches to i+1.
                doc.newPage();
            }
        }
    }

    /**
     * 不输出统计行
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

    }

    /**
     * Builds a one-row sign-off strip. Its 16 columns are filled by four cells of colspan 4 (4 × 4
     * = 16), so each label gets a quarter of the table width.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(16);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to keep the strip on one page rather than splitting it.
        table.setKeepTogether(true);
        Font f11 = new Font(getChineseFont(), 11.0f, Font.NORMAL);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(Lang.as("制表："), f11));
        // Border sides are removed so the four cells read as one boxed row. The first cell loses
        // its right edge, the middle two lose both inner edges and the last loses its left edge,
        // which leaves only the outer frame.
        cell.disableBorderSide(Rectangle.RIGHT);
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(4);
        cell.disableBorderSide(Rectangle.LEFT | Rectangle.RIGHT);
        cell.setPhrase(new Paragraph(Lang.as("审核："), f11));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(4);
        cell.disableBorderSide(Rectangle.LEFT | Rectangle.RIGHT);
        cell.setPhrase(new Paragraph(Lang.as("厂长（经理）："), f11));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(4);
        cell.disableBorderSide(Rectangle.LEFT);
        cell.setPhrase(new Paragraph(Lang.as("完成日期："), f11));
        table.addCell(cell);
        return table;
    }

    // 在每页顶部绘制表头
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot declare checked exceptions, so any failure while building or writing
        // the header is caught at the end and rethrown unchecked.
        try {
            // Three sizes are used: 16 for the two titles, 11 for the 领料 and 补料 row labels, and 10
            // for every other label and data cell. All are created fresh on each call.
            Font f10 = new Font(getChineseFont(), 10.0f, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11.0f, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16.0f, Font.NORMAL);
            // Reads the head row of the DataSet that outputBody most recently set on the template;
            // this is the only link between a page and its section.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(15);
            // The minimum height applies only to cells added through the default cell. Every cell
            // below is an explicit PdfPCell, so they do not inherit it.
            table.getDefaultCell().setMinimumHeight(15f);
            // The header spans the page width minus both side margins, matching the body area.
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            // An absolute total width is needed because the table is placed with
            // writeSelectedRows, not added to the document flow.
            table.setTotalWidth(totalWidth);
            // These are relative weights summing to 70.15. For example, if totalWidth were 701.5,
            // each unit would be 10 points, so column 0 would get 35.7 and each of the last two
            // columns 70.
            float[] fl = new float[]{3.57f, 3.58f, 5.0f, 5.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 5.0f, 5.0f, 5.0f,
                    7.0f, 7.0f};
            // setWidths throws DocumentException if the array length differs from the column
            // count; the 15 entries here match the 15 columns.
            table.setWidths(fl);

            // Row 0 is a company title spanning all 15 columns.
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setColspan(15);
            cell1.setPhrase(new Paragraph(Lang.as("示例制造厂"), f16));
            table.addCell(cell1);

            // Row 1 has a one-column label followed by a 14-column title (1 + 14 = 15).
            PdfPCell cell2 = new PdfPCell();
            cell2.setColspan(1);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPhrase(new Paragraph(Lang.as("客户："), f11));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell31.setColspan(14);
            // The negative left padding extends the text area past the cell's left edge, so the
            // centred title sits further left than the cell's own centre.
            cell31.setPaddingLeft(-25);
            cell31.setPhrase(new Paragraph(Lang.as("订单生产跟踪单"), f16));
            table.addCell(cell31);

            // Row 2 holds the headings: columns 0–2 are single labels, column 3 is the date value,
            // 4–7 产品名称, 8 材料用量, 9 订单数量, 10–12 原料名称, 13 计划用量 and 14 实际领料 (4 + 4 + 1 + 1 + 3 + 1 + 1
            // = 15).
            PdfPCell cell41 = new PdfPCell();
            cell41.setColspan(1);
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setPhrase(new Paragraph(Lang.as("机台号"), f10));
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setColspan(1);
            cell51.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell51.setPhrase(new Paragraph("周期(秒)", f10));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setColspan(1);
            cell61.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell61.setPhrase(new Paragraph(Lang.as("下单日期"), f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setColspan(1);
            // If WPDate_ has fewer than two characters, substring(2) throws. The catch below then
            // wraps that exception in an ExceptionConverter, and it leaves onEndPage.
            cell71.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Drops the first two characters (the century) of the plan's date.
            cell71.setPhrase(new Paragraph(head.getString("WPDate_").substring(2), f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setColspan(4);
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setPhrase(new Paragraph(Lang.as("产品名称"), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setColspan(1);
            cell91.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell91.setPhrase(new Paragraph(Lang.as("材料用量"), f10));
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setColspan(1);
            cell101.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell101.setPhrase(new Paragraph(Lang.as("订单数量"), f10));
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(3);
            cell111.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell111.setPhrase(new Paragraph(Lang.as("原料名称"), f10));
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setColspan(1);
            cell121.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell121.setPhrase(new Paragraph("计划用量(KG)", f10));
            table.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setColspan(1);
            cell131.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell131.setPhrase(new Paragraph("实际领料(KG)", f10));
            table.addCell(cell131);

            // Row 3 starts the rowspans. This cell covers column 0, cell171 covers columns 4–7,
            // and cells 181 and 191 cover columns 8 and 9, each through rows 3–5. Rows 4 and 5
            // therefore only supply cells for columns 1, 2–3, 10–12, 13 and 14.
            PdfPCell cell141 = new PdfPCell();
            cell141.setColspan(1);
            cell141.setRowspan(3);
            cell141.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell141.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell141);

            PdfPCell cell151 = new PdfPCell();
            cell151.setColspan(1);
            cell151.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell151.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell151);

            // The 订单编号 label sits in columns 2–3 of row 3. cell241 puts the value beneath it
            // across rows 4–5.
            PdfPCell cell161 = new PdfPCell();
            cell161.setColspan(2);
            cell161.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell161.setPhrase(new Paragraph(Lang.as("订单编号"), f10));
            table.addCell(cell161);

            PdfPCell cell171 = new PdfPCell();
            cell171.setColspan(4);
            cell171.setRowspan(3);
            cell171.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Joins Desc_ and Spec_ with a comma across columns 4–7 and rows 3–5. For example,
            // Desc_ "Cup" and Spec_ "500ml" print as "Cup,500ml". The inner Paragraph carries the
            // font.
            cell171.setPhrase(new Paragraph(
                    new Paragraph(String.format("%s,%s", head.getString("Desc_"), head.getString("Spec_")), f10)));
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setColspan(1);
            cell181.setRowspan(3);
            cell181.setHorizontalAlignment(Element.ALIGN_CENTER);
            // BaseNum goes under 材料用量 in column 8; the "#.####" pattern allows at most four
            // decimal places.
            cell181.setPhrase(new Paragraph(Utils.formatFloat("#.####", head.getDouble("BaseNum")), f10));
            table.addCell(cell181);

            PdfPCell cell191 = new PdfPCell();
            cell191.setColspan(1);
            cell191.setRowspan(3);
            cell191.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Column 9, under the 订单数量 heading, prints head field PrintUser_ through rows 3–5.
            cell191.setPhrase(new Paragraph(head.getString("PrintUser_"), f10));
            table.addCell(cell191);

            PdfPCell cell201 = new PdfPCell();
            cell201.setColspan(3);
            cell201.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Head fields fill the three columns on the right of row 3: Desc in 10–12 under 原料名称,
            // PlanNum in 13, and a blank in 14.
            cell201.setPhrase(new Paragraph(head.getString("Desc"), f10));
            table.addCell(cell201);

            PdfPCell cell211 = new PdfPCell();
            cell211.setColspan(1);
            cell211.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell211.setPhrase(new Paragraph(head.getString("PlanNum"), f10));
            table.addCell(cell211);

            PdfPCell cell221 = new PdfPCell();
            cell221.setColspan(1);
            cell221.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell221.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell221);

            // Row 4 takes only the free columns: column 1 gets the 产能 label, 2–3 start the OrdNo_
            // value, and 10–14 are left blank.
            PdfPCell cell231 = new PdfPCell();
            cell231.setColspan(1);
            cell231.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell231.setPhrase(new Paragraph("产能(个)", f10));
            table.addCell(cell231);

            PdfPCell cell241 = new PdfPCell();
            cell241.setColspan(2);
            cell241.setRowspan(2);
            cell241.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Spans columns 2–3 over rows 4 and 5, directly under the 订单编号 label.
            cell241.setPhrase(new Paragraph(head.getString("OrdNo_"), f10));
            table.addCell(cell241);

            PdfPCell cell251 = new PdfPCell();
            cell251.setColspan(3);
            cell251.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell251.setPhrase(new Paragraph("", f10));
            table.addCell(cell251);

            PdfPCell cell261 = new PdfPCell();
            cell261.setColspan(1);
            cell261.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell261.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell261);

            PdfPCell cell271 = new PdfPCell();
            cell271.setColspan(1);
            cell271.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell271.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell271);

            // Row 5 fills column 1 with a blank and puts BACorpName_ in columns 10–12, with blanks
            // in columns 13 and 14.
            PdfPCell cell281 = new PdfPCell();
            cell281.setColspan(1);
            cell281.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell281.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell281);

            PdfPCell cell291 = new PdfPCell();
            cell291.setColspan(3);
            cell291.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell291.setPhrase(new Paragraph(head.getString("BACorpName_"), f10));
            table.addCell(cell291);

            PdfPCell cell301 = new PdfPCell();
            cell301.setColspan(1);
            cell301.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell301.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell301);

            PdfPCell cell311 = new PdfPCell();
            cell311.setColspan(1);
            cell311.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell311.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell311);

            // Row 6 is the 领料 label followed by fourteen blank write-in cells. Each " " phrase
            // gives its cell one line of text height, so the row does not collapse to padding
            // only.
            PdfPCell cell321 = new PdfPCell();
            cell321.setColspan(1);
            cell321.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell321.setPhrase(new Paragraph(Lang.as("领料"), f11));
            table.addCell(cell321);

            PdfPCell cell32_1 = new PdfPCell();
            cell32_1.setColspan(1);
            cell32_1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_1.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_1);

            PdfPCell cell32_2 = new PdfPCell();
            cell32_2.setColspan(1);
            cell32_2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_2.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_2);

            PdfPCell cell32_3 = new PdfPCell();
            cell32_3.setColspan(1);
            cell32_3.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_3.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_3);

            PdfPCell cell32_4 = new PdfPCell();
            cell32_4.setColspan(1);
            cell32_4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_4.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_4);

            PdfPCell cell32_5 = new PdfPCell();
            cell32_5.setColspan(1);
            cell32_5.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_5.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_5);

            PdfPCell cell32_6 = new PdfPCell();
            cell32_6.setColspan(1);
            cell32_6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_6.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_6);

            PdfPCell cell32_7 = new PdfPCell();
            cell32_7.setColspan(1);
            cell32_7.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_7.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_7);

            PdfPCell cell32_8 = new PdfPCell();
            cell32_8.setColspan(1);
            cell32_8.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_8.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_8);

            PdfPCell cell32_9 = new PdfPCell();
            cell32_9.setColspan(1);
            cell32_9.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_9.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_9);

            PdfPCell cell32_10 = new PdfPCell();
            cell32_10.setColspan(1);
            cell32_10.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_10.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_10);

            PdfPCell cell32_11 = new PdfPCell();
            cell32_11.setColspan(1);
            cell32_11.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_11.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_11);

            PdfPCell cell32_12 = new PdfPCell();
            cell32_12.setColspan(1);
            cell32_12.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_12.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_12);

            PdfPCell cell32_13 = new PdfPCell();
            cell32_13.setColspan(1);
            cell32_13.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_13.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_13);

            PdfPCell cell32_14 = new PdfPCell();
            cell32_14.setColspan(1);
            cell32_14.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell32_14.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell32_14);

            // Row 7 repeats the pattern with the 补料 label and fourteen blank cells, completing 15
            // columns.
            PdfPCell cell331 = new PdfPCell();
            cell331.setColspan(1);
            cell331.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell331.setPhrase(new Paragraph(Lang.as("补料"), f11));
            table.addCell(cell331);

            PdfPCell cell33_1 = new PdfPCell();
            cell33_1.setColspan(1);
            cell33_1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_1.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_1);

            PdfPCell cell33_2 = new PdfPCell();
            cell33_2.setColspan(1);
            cell33_2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_2.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_2);

            PdfPCell cell33_3 = new PdfPCell();
            cell33_3.setColspan(1);
            cell33_3.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_3.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_3);

            PdfPCell cell33_4 = new PdfPCell();
            cell33_4.setColspan(1);
            cell33_4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_4.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_4);

            PdfPCell cell33_5 = new PdfPCell();
            cell33_5.setColspan(1);
            cell33_5.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_5.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_5);

            PdfPCell cell33_6 = new PdfPCell();
            cell33_6.setColspan(1);
            cell33_6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_6.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_6);

            PdfPCell cell33_7 = new PdfPCell();
            cell33_7.setColspan(1);
            cell33_7.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_7.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_7);

            PdfPCell cell33_8 = new PdfPCell();
            cell33_8.setColspan(1);
            cell33_8.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_8.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_8);

            PdfPCell cell33_9 = new PdfPCell();
            cell33_9.setColspan(1);
            cell33_9.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_9.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_9);

            PdfPCell cell33_10 = new PdfPCell();
            cell33_10.setColspan(1);
            cell33_10.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_10.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_10);

            PdfPCell cell33_11 = new PdfPCell();
            cell33_11.setColspan(1);
            cell33_11.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_11.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_11);

            PdfPCell cell33_12 = new PdfPCell();
            cell33_12.setColspan(1);
            cell33_12.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_12.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_12);

            PdfPCell cell33_13 = new PdfPCell();
            cell33_13.setColspan(1);
            cell33_13.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_13.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_13);

            PdfPCell cell33_14 = new PdfPCell();
            cell33_14.setColspan(1);
            cell33_14.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33_14.setPhrase(new Paragraph(" ", f10));
            table.addCell(cell33_14);
            // Writes rows from index 0 up to 9 exclusive, which covers all eight rows built above
            // (0–7). The table's top-left corner sits at the left margin, 10 units below the
            // page's top edge, on the direct content layer above the flowing body.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            // ExceptionConverter is iText's unchecked wrapper, so checked exceptions from
            // setWidths or writing can pass out of this callback.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * outputBody reads the sections through this getter on every loop pass, including for the size
     * check.
     */
    public List<DataSet> getList() {
        return list;
    }

    /**
     * Stores the caller's list reference as given; it replaces the default empty list.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
