/*
 * Renders a repair timing handover and settlement sheet as a PDF on top of AbstractTranReport. The
 * constructor fixes the page size and margins, and initColumns defines the twelve detail columns.
 * outputBody turns each data-set record into one body-table row using those columns, then calls
 * outputTableSum before adding the table to the document. onEndPage is the page-end callback: it
 * draws a fixed header block from the data set's head record at an absolute position.
 * outputReportFoot builds a separate notes and signature table from the same head record.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.make.form.CorpConfig;

/**
 * Page geometry is set in the constructor and is the same for every instance; the two constants
 * give the page extent that onEndPage lays its header against.
 */
public class FrmRepairInformationReport_L3 extends AbstractTranReport {
    /**
     * Width used by onEndPage to size the header: the table's total width is this value less the
     * left and right margins, 683 - 12 - 12 = 659.
     */
    public static final int L3_WIDTH = 683;
    /**
     * Height used by onEndPage to place the header; the header's top edge is drawn at this value
     * minus 20.
     */
    public static final int L3_HEIGHT = 397;

    /**
     * Only fixes template settings. The left and right margins set here are read back by
     * onEndPage, so changing them also narrows or shifts the header block.
     */
    public FrmRepairInformationReport_L3(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("计时单交接结算表"));
        getTemplate().setPageWidth(241);
        getTemplate().setPageHeight(140);
        getTemplate().setMarginTop(209);
        getTemplate().setMarginLeft(12);
        getTemplate().setMarginRight(12);
    }

    /**
     * Column order here is the order of the caption cells and of the values in each body row. The
     * third argument is a relative width; the twelve widths add up to 73, which outputBody scales
     * to 100.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("work_name_", Lang.as("工序"), 6));
        template.addColumn(new StringColumn("part_name_", Lang.as("产品名称"), 7));
        template.addColumn(new StringColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("amount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("material_cost_", Lang.as("材料费"), 5));
        template.addColumn(new StringColumn("freight_cost_", Lang.as("运费"), 5));
        // Reads amount_ again, so this total column shows the same field value as the amount
        // column.
        template.addColumn(new StringColumn("amount_", Lang.as("合计"), 4));
        template.addColumn(new StringColumn("operator_name_", Lang.as("操作员"), 5));
        // The column code is the translated caption itself rather than an underscore-style field
        // name, so the value is looked up under that text.
        template.addColumn(new StringColumn(Lang.as("本工序负责人签字"), Lang.as("本工序负责人签字"), 12));
        template.addColumn(new StringColumn("assignee_name_", Lang.as("责任人"), 5));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 12));
    }

    /**
     * Builds one PdfPTable for the whole body: a caption row, then one row per record, then
     * whatever outputTableSum adds. The table is added to the document only at the end.
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // 创建表内容，并插入到pdf表中
        // 标题
        List<Column> columns = getTemplate().getColumns();
        // Both fonts are 11 point; the red one is used only for the remark column when the company
        // setting asks for it.
        Font font12 = new Font(getChineseFont(), 11, Font.NORMAL);
        Font font11_red = new Font(getChineseFont(), 11, Font.NORMAL, BaseColor.RED);
        // One table column per template column, so the caption loop and each record loop must each
        // add exactly columns.size() cells to complete a row.
        PdfPTable table = new PdfPTable(columns.size());
        // 设置表格大小
        table.setWidthPercentage(100);
        // 设置表格位置，Element(0:左，1:中，2:右)
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 设置重复标题行
        table.setHeaderRows(1);
        // A single cell object is reused for every caption. Only its phrase changes between
        // addCell calls, while alignment, minimum height and border stay as set here.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setMinimumHeight(this.getBodyCellMinimumHeight());
        // isShowBorder comes from the base class; this check affects only the caption cell, not
        // the data cells made by createDataCell.
        if (!isShowBorder()) {
            // 无边框
            cell.setBorder(0);
        }
        for (Column column : columns) {
            Paragraph item = new Paragraph(column.getName(), font12);
            cell.setPhrase(item);
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
        }
        // 按各栏位宽度设置列宽比例
        int widthSum = 0;
        for (Column column : columns) {
            widthSum += column.getWidth();
        }
        // Guards the division: if every width is zero, setWidths is skipped and the table keeps
        // iText's default of equal column widths.
        if (widthSum > 0) {
            // Example: the widths add to 73, so ratio = 100 / 73 ≈ 1.37. The first column gets 6 ×
            // 1.37 ≈ 8.2, each 12-wide column gets about 16.4, and all relative widths total 100.
            float ratio = 100f / widthSum;
            float[] relativeWidths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                relativeWidths[i] = columns.get(i).getWidth() * ratio;
            }
            table.setWidths(relativeWidths);
        }

        // createDataCell comes from the base class. The returned cell is reused for every value,
        // so its alignment is set again on each pass; otherwise the previous column's alignment
        // would carry over.
        PdfPCell cellStyle = this.createDataCell();
        cellStyle.setMinimumHeight(40);

        // 设置内容 行循环
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (Column column : columns) {
                // Binds the column to the current record so getValue reads this row's field.
                column.setRecord(record);
                String value = column.getValue().toString();
                // Number columns are reformatted with the pattern "#.####", replacing the plain
                // toString text.
                if (column instanceof NumberColumn) {
                    value = Utils.formatFloat("#.####", (Double) column.getValue());
                }
                // 数值栏位按标记不显示或零不显示
                if (record.hasValue("ShowNull") && column instanceof NumberColumn) {
                    value = "";
                }
                // ZeroShowNull compares the formatted text, so a number column is blanked only
                // when its value came out as exactly "0".
                if (record.hasValue("ZeroShowNull") && "0".equals(value) && column instanceof NumberColumn) {
                    value = "";
                }
                // 备注字段是否需要红色显示
                if (CorpConfig.pdfRemarkShowRed(record.getString("corp_no_")) && "Remark_".equalsIgnoreCase(column.getCode())) {
                    cellStyle.setPhrase(new Paragraph(value, font11_red));
                } else {
                    cellStyle.setPhrase(new Paragraph(value, font12));
                }
                // A column without its own alignment is centred.
                String align = column.getAlign() == null ? "center" : column.getAlign();

                // This is a case-sensitive substring test on the whole text. A code such as
                // "Spec_" or "Desc_" matches, while "spec_" or "desc_" does not.
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(column.getCode())) {
                    align = "left";
                }

                // Any value other than "left" or "right" is centred.
                switch (align) {
                    case "left":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cellStyle.setHorizontalAlignment(Element.ALIGN_CENTER);
                        break;
                }
                // 设置表单栏位内容
                table.addCell(cellStyle);
            }

        }
        // 设置总计
        outputTableSum(table);
        // 输出表体数据
        document.add(table);
    }

    /**
     * Builds a three-column notes and signature block from the head record. It returns the table
     * without adding it to a document, so the caller decides where it goes. setKeepTogether asks
     * iText not to split the block across pages.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
        PdfPTable table = null;
        table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        // Border sides use iText's bit values (1 top, 2 bottom, 4 left, 8 right). Removing the
        // bottom and right sides leaves a top rule and a left edge above the notes.
        cell1.disableBorderSide(2);
        cell1.disableBorderSide(8);
        cell1.setPaddingTop(3);
        cell1.setPhrase(new Paragraph(Lang.as("注："), f11));
        cell1.setColspan(3);
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        // Each following note row also drops its top side, so only the left edge continues down
        // the notes and the rows read as one block.
        cell2.disableBorderSide(1);
        cell2.disableBorderSide(2);
        cell2.disableBorderSide(8);
        cell2.setPaddingTop(0);
        // This first note continues in the next row; the two rows together form one sentence.
        cell2.setPhrase(new Paragraph(Lang.as("1.此表作为返修产品流程及员工工资核算依据，务必随货同行，上下工序必须认真交接签收，不能遗失和损坏，否则"), f11));
        cell2.setColspan(3);
        table.addCell(cell2);

        PdfPCell cell31 = new PdfPCell();
        cell31.setHorizontalAlignment(Element.ALIGN_TOP);
        cell31.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        cell31.disableBorderSide(1);
        cell31.disableBorderSide(2);
        cell31.disableBorderSide(8);
        cell31.setPaddingTop(0);
        cell31.setPhrase(new Paragraph(Lang.as("按每张20元处罚。"), f11));
        cell31.setColspan(3);
        table.addCell(cell31);

        PdfPCell cell41 = new PdfPCell();
        cell41.setHorizontalAlignment(Element.ALIGN_TOP);
        cell41.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        cell41.disableBorderSide(1);
        cell41.disableBorderSide(2);
        cell41.disableBorderSide(8);
        cell41.setPaddingTop(0);
        cell41.setPhrase(new Paragraph(Lang.as("2.批准为许可下单加工运作，审核签写为最终确认结算，若审核无签字确认，视为无效不予结算。"), f11));
        cell41.setColspan(3);
        table.addCell(cell41);

        PdfPCell cell51 = new PdfPCell();
        cell51.setHorizontalAlignment(Element.ALIGN_TOP);
        cell51.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        cell51.disableBorderSide(1);
        cell51.disableBorderSide(2);
        cell51.disableBorderSide(8);
        cell51.setPaddingTop(0);
        cell51.setPhrase(new Paragraph(Lang.as("3.各工序运作中务必确保单据整洁，杜绝损坏，单据必须装入塑料袋中运作。"), f11));
        cell51.setColspan(3);
        table.addCell(cell51);

        PdfPCell cell61 = new PdfPCell();
        cell61.setHorizontalAlignment(Element.ALIGN_TOP);
        cell61.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        cell61.disableBorderSide(1);
        cell61.disableBorderSide(2);
        cell61.disableBorderSide(8);
        cell61.setPaddingTop(0);
        // Three spaces give an empty spacer row before the signature line.
        cell61.setPhrase(new Paragraph("   ", f11));
        cell61.setColspan(3);
        table.addCell(cell61);

        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_TOP);
        cell8.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
        // 1 + 2 + 4 + 8 = 15 removes all four sides, so the signature labels print without lines.
        cell8.disableBorderSide(1 + 2 + 4 + 8);
        cell8.setPaddingTop(5);
        // Only the preparer is filled in, from the head record's create_name_; the review and
        // approval labels are followed by nothing.
        cell8.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), dataSet.head().getString("create_name_")), f11));
        // The same cell is added three times with a new phrase each time, filling the three
        // columns of one row.
        table.addCell(cell8);
        cell8.setPhrase(new Paragraph(Lang.as("审核："), f11));
        table.addCell(cell8);
        cell8.setPhrase(new Paragraph(Lang.as("审批："), f11));
        table.addCell(cell8);
        return table;
    }

    /**
     * Builds the header table anew on every call from the same head record, and draws it at a
     * fixed position. Checked exceptions, such as the DocumentException from setWidths, are
     * wrapped in ExceptionConverter because this callback cannot declare them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Eight columns; each row below fills all eight through its colspans.
            PdfPTable table = new PdfPTable(8);
            table.getDefaultCell().setMinimumHeight(8);
            // writeSelectedRows needs an absolute width, so it is set from the page width less
            // both margins: 683 - 12 - 12 = 659.
            table.setTotalWidth(L3_WIDTH - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The relative widths total 143. The first column gets 659 × 11 / 143 ≈ 50.7 and the
            // product-name column 659 × 28 / 143 ≈ 129.
            table.setWidths(new int[]{11, 10, 20, 28, 10, 27, 12, 25});

            // 标题
            PdfPCell title = new PdfPCell();
            title.setHorizontalAlignment(Element.ALIGN_CENTER);
            title.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            title.setColspan(8);
            title.setMinimumHeight(40);
            title.setPhrase(new Paragraph(Lang.as("计时单交接结算表"), f18));
            table.addCell(title);

            // 编号
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell1.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            // Row two: dropping the right side here, both sides of the value cell and the left
            // side of the date cell joins number and date into one band with only outer edges.
            cell1.disableBorderSide(8);
            cell1.setColspan(1);
            cell1.setMinimumHeight(25);
            cell1.setPhrase(new Paragraph("No：", f10));
            table.addCell(cell1);
            PdfPCell cell26 = new PdfPCell();
            cell26.setHorizontalAlignment(Element.ALIGN_TOP);
            cell26.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell26.disableBorderSide(4);
            cell26.disableBorderSide(8);
            cell26.setColspan(2);
            cell26.setPhrase(new Paragraph(head.getString("re_no_"), f10));
            table.addCell(cell26);

            // 日期
            PdfPCell cell21 = new PdfPCell();
            cell21.setHorizontalAlignment(Element.ALIGN_TOP);
            cell21.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell21.disableBorderSide(4);
            cell21.setColspan(5);
            // Formats the head's tb_date_ as year/month/day for the date caption.
            String tbDate = head.getFastDate("tb_date_").format("yyyy/MM/dd");
            cell21.setPhrase(new Paragraph(String.format(Lang.as("返修日期：%s"), tbDate), f10));
            table.addCell(cell21);

            // Row three holds the captions. The repair-number caption spans the first two columns
            // so it lines up with the two-column value below it.
            PdfPCell cell31 = new PdfPCell();
            cell31.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell31.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell31.setColspan(2);
            cell31.setMinimumHeight(20);
            cell31.setPhrase(new Paragraph(Lang.as("返修单号"), f10));
            table.addCell(cell31);

            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell41.setColspan(1);
            cell41.setPhrase(new Paragraph(Lang.as("下单批号"), f10));
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell51.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell51.setColspan(1);
            cell51.setPhrase(new Paragraph(Lang.as("产品名称"), f10));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell61.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell61.setColspan(1);
            cell61.setPhrase(new Paragraph(Lang.as("数量"), f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell71.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell71.setColspan(1);
            cell71.setPhrase(new Paragraph(Lang.as("规格"), f10));
            table.addCell(cell71);

            PdfPCell cell11 = new PdfPCell();
            cell11.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell11.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell11.setColspan(1);
            cell11.setPhrase(new Paragraph(Lang.as("颜色"), f10));
            table.addCell(cell11);

            PdfPCell cell27 = new PdfPCell();
            cell27.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell27.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell27.setPhrase(new Paragraph(Lang.as("返工费用合计"), f10));
            table.addCell(cell27);

            // 存放数据
            PdfPCell cell14 = new PdfPCell();
            // Each value cell spans two rows, so these seven cells fill rows four and five
            // completely and the reason caption lands in row six.
            cell14.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell14.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell14.setColspan(2);
            cell14.setRowspan(2);
            cell14.setMinimumHeight(35);
            // re_no_ is shown both here and beside the number caption in row two.
            cell14.setPhrase(new Paragraph(head.getString("re_no_"), getFont10()));
            table.addCell(cell14);

            PdfPCell cell15 = new PdfPCell();
            cell15.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell15.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell15.setColspan(1);
            cell15.setRowspan(2);
            cell15.setPhrase(new Paragraph(head.getString("lot_no_"), getFont10()));
            table.addCell(cell15);

            PdfPCell cell161 = new PdfPCell();
            cell161.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell161.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell161.setColspan(1);
            cell161.setRowspan(2);
            cell161.setPhrase(new Paragraph(head.getString("desc_"), getFont10()));
            table.addCell(cell161);

            PdfPCell cell171 = new PdfPCell();
            cell171.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell171.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell171.setColspan(1);
            cell171.setRowspan(2);
            cell171.setPhrase(new Paragraph(head.getString("num_"), getFont10()));
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell181.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell181.setColspan(1);
            cell181.setRowspan(2);
            cell181.setPhrase(new Paragraph(head.getString("spec_"), getFont10()));
            table.addCell(cell181);

            PdfPCell cell22 = new PdfPCell();
            cell22.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell22.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell22.setColspan(1);
            cell22.setRowspan(2);
            cell22.setPhrase(new Paragraph(head.getString("color_"), getFont10()));
            table.addCell(cell22);

            PdfPCell cell28 = new PdfPCell();
            cell28.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell28.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell28.setRowspan(2);
            cell28.setPhrase(new Paragraph(head.getString("amount_"), getFont10()));
            table.addCell(cell28);

            PdfPCell cell131 = new PdfPCell();
            cell131.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell131.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell131.setColspan(2);
            // Minimum height 44 sets the height of the reason row; the remark beside it spans the
            // other six columns.
            cell131.setMinimumHeight(44);
            cell131.setPhrase(new Paragraph(Lang.as("计时原因"), f10));
            table.addCell(cell131);

            PdfPCell cell241 = new PdfPCell();
            cell241.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell241.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell241.setColspan(6);
            cell241.setPhrase(new Paragraph(head.getString("remark_"), getFont10()));
            table.addCell(cell241);

            PdfPCell cell251 = new PdfPCell();
            cell251.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell251.setVerticalAlignment(Element.ALIGN_MIDDLE); // 上下居中
            cell251.setColspan(8);
            cell251.setMinimumHeight(25);
            cell251.setPhrase(new Paragraph(Lang.as("工序责任分担"), f10));
            table.addCell(cell251);

            // The end index is exclusive, and 11 is past the seven rows built above (title, number
            // and date, captions, two rows under the two-row data cells, reason, responsibility),
            // so the whole header is drawn. Its top edge sits at L3_HEIGHT - 20 = 377, which is 20
            // points below the top of the page, and its left edge is at the left margin.
            table.writeSelectedRows(0, 11, getTemplate().getMarginLeft(), L3_HEIGHT - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Adds nothing in this class. outputBody calls it after the data rows and before adding the
     * table, so rows added by an override appear below the data.
     */
    public void outputTableSum(PdfPTable tableBody) {
    }

}
