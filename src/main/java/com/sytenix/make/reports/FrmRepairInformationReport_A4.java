/*
 * Renders an A4 PDF handover and settlement sheet for repair work billed by time, using the report
 * framework's print template. The constructor sets the margins and leaves a tall top margin, which
 * onEndPage fills on every page with a header placed at a fixed position from the head row of the
 * template's data set. initColumns fixes the detail columns. outputBody turns each record of the
 * input data set into one table row under a column-name row that repeats on each page.
 * outputReportFoot returns a separate table of printed notes and sign-off fields, and fills in
 * only the creator's name from the head row.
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
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.make.form.CorpConfig;

/**
 * Only the report hooks below are overridden; fonts, the data-cell template and the border setting
 * are read from AbstractTranReport through its getters.
 */
public class FrmRepairInformationReport_A4 extends AbstractTranReport {

    public FrmRepairInformationReport_A4(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("计时单交接结算表"));
        // The 225-point top margin keeps body content clear of the header table that onEndPage
        // draws from 20 points below the page top, so a taller header may need a bigger margin
        // here.
        this.getTemplate().setMarginTop(225);
        // The left and right margins also size the header: onEndPage uses the page width minus
        // both, so an A4 page gives 595 - 12 - 12 = 571 points.
        this.getTemplate().setMarginLeft(12);
        this.getTemplate().setMarginRight(12);
    }

    @Override
    public void initColumns(PrintTemplate temp) {
        // The third argument is a relative weight, not a width in points; outputBody scales the
        // weights to fill the page, and the twelve weights here sum to 73.
        temp.addColumn(new StringColumn("work_name_", Lang.as("工序"), 6));
        temp.addColumn(new StringColumn("part_name_", Lang.as("产品名称"), 7));
        temp.addColumn(new StringColumn("num_", Lang.as("数量"), 4));
        temp.addColumn(new StringColumn("ori_up_", Lang.as("单价"), 4));
        temp.addColumn(new StringColumn("amount_", Lang.as("金额"), 4));
        temp.addColumn(new StringColumn("material_cost_", Lang.as("材料费"), 5));
        temp.addColumn(new StringColumn("freight_cost_", Lang.as("运费"), 5));
        temp.addColumn(new StringColumn("amount_", Lang.as("合计"), 4));
        temp.addColumn(new StringColumn("operator_name_", Lang.as("操作员"), 5));
        temp.addColumn(new StringColumn(Lang.as("本工序负责人签字"), Lang.as("本工序负责人签字"), 12));
        temp.addColumn(new StringColumn("assignee_name_", Lang.as("责任人"), 5));
        temp.addColumn(new StringColumn("remark_", Lang.as("备注"), 12));
    }

    @Override
    public void outputBody(Document doc, DataSet dataIn) throws DocumentException, IOException {
        // The column list built by initColumns drives both the header row and each data row, so
        // every row adds exactly as many cells as the table has columns.
        List<Column> cols = this.getTemplate().getColumns();

        // Both fonts use the template's Chinese font at 11 points; the red one is used only for
        // remark cells when the company setting asks for it.
        Font font12 = new Font(this.getChineseFont(), 11, Font.NORMAL);
        Font font11_red = new Font(this.getChineseFont(), 11, Font.NORMAL, BaseColor.RED);

        // 初始化一个表格
        PdfPTable table = new PdfPTable(cols.size());
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // With one header row, iText repeats the column-name row at the top of each page the table
        // runs onto.
        table.setHeaderRows(1);
        // 输出表头
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setMinimumHeight(this.getBodyCellMinimumHeight());

        // This setting removes borders from the column-name cells only; data cells take their
        // borders from createDataCell.
        if (this.isShowBorder() == false)
            cell.setBorder(Rectangle.NO_BORDER);

        // The same cell object is refilled for every column name, and its phrase is replaced on
        // each pass before the cell is added.
        for (Column col : cols) {
            Paragraph text = new Paragraph(col.getName(), font12);
            cell.setPhrase(text);
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
        }

        // Worked example: the weights 6+7+4+4+4+5+5+4+5+12+5+12 give a total of 73, so proportion
        // is 100/73, about 1.37, and the first column gets 6 × 1.37 ≈ 8.2 percent of the table
        // width.
        int total = 0;
        for (Column col : cols) {
            total = total + col.getWidth();
        }

        // The guard avoids dividing by zero; if every weight were 0, the table would keep iText's
        // equal column widths.
        if (total > 0) {
            float proportion = 100f / total;
            float[] colWidth = new float[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                Column col = cols.get(i);
                colWidth[i] = col.getWidth() * proportion;
            }
            table.setWidths(colWidth);
        }

        PdfPCell cellStyle = this.createDataCell();
        // Every data row is at least 40 points tall, whatever its content.
        cellStyle.setMinimumHeight(40.0f);

        // The cursor is reset before the fetch loop so that dataIn is read from its first record,
        // with one table row per record.
        dataIn.first();
        while (dataIn.fetch()) {
            DataRow row = dataIn.current();

            for (Column col : cols) {
                // Binding the column to the current record makes getValue return this row's field.
                col.setRecord(row);
                String result = col.getValue().toString();
                // For number columns, the raw text is replaced by the value formatted with the
                // "#.####" pattern, and this cast expects getValue to hold a Double.
                if (col instanceof NumberColumn) {
                    result = Utils.formatFloat("#.####", (Double) col.getValue());
                }
                // A ShowNull flag on the record blanks every number column in that row, while
                // ZeroShowNull blanks only number cells whose formatted text is exactly "0";
                // neither flag changes text columns.
                if (row.hasValue("ShowNull") && col instanceof NumberColumn) {
                    result = "";
                }
                if (row.hasValue("ZeroShowNull") && "0".equals(result) && col instanceof NumberColumn) {
                    result = "";
                }
                // The red-remark setting is looked up for each record from its corp_no_, so the
                // remark column turns red only for companies where CorpConfig enables it.
                if (CorpConfig.pdfRemarkShowRed(row.getString("corp_no_")) && "remark_".equals(col.getCode())) {
                    cellStyle.setPhrase(new Paragraph(result, font11_red));
                } else {
                    cellStyle.setPhrase(new Paragraph(result, font12));
                }

                // Columns with no alignment set are centred, and codes found in the string below
                // are forced to the left.
                String align = col.getAlign() == null ? "center" : col.getAlign();
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(col.getCode())) {
                    align = "left";
                }
                // Any value other than "left" or "right" falls back to centre.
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

                // Because one cell object serves every column, the phrase and alignment are set on
                // each pass and do not carry over from the previous column.
                table.addCell(cellStyle);
            }

        }

        // outputTableSum has an empty body in this class, so nothing is added after the data rows.
        outputTableSum(table);

        doc.add(table);

    }

    /**
     * The body is empty, so the sheet has no totals row under the details.
     */
    @Override
    public void outputTableSum(PdfPTable table) {

    }

    /**
     * Builds a three-column table in which each note line spans all three columns, followed by one
     * row of three sign-off cells for the creator, audit and approval.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f11 = new Font(this.getChineseFont(), 11, Font.NORMAL);

        PdfPTable tableFoot = null;

        tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100f);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // keepTogether asks iText to move the whole footer to the next page instead of splitting
        // it.
        tableFoot.setKeepTogether(true);
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // The first note cell keeps its top and left borders, and each later note cell keeps only
        // its left one, so the notes form one box that is open on the right and bottom.
        cell1.disableBorderSide(Rectangle.BOTTOM);
        cell1.disableBorderSide(Rectangle.RIGHT);
        cell1.setPaddingTop(3);
        cell1.setPhrase(new Paragraph(Lang.as("注："), f11));
        cell1.setColspan(3);
        tableFoot.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.disableBorderSide(Rectangle.TOP);
        cell2.disableBorderSide(Rectangle.BOTTOM);
        cell2.disableBorderSide(Rectangle.RIGHT);
        cell2.setPaddingTop(0f);
        // Note 1 is printed across two cells, and the next cell holds the rest of its sentence.
        cell2.setPhrase(new Paragraph(Lang.as("1.此表作为返修产品流程及员工工资核算依据，务必随货同行，上下工序必须认真交接签收，不能遗失和损坏，否则"), f11));
        cell2.setColspan(3);
        tableFoot.addCell(cell2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_TOP);
        cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell3.disableBorderSide(Rectangle.TOP);
        cell3.disableBorderSide(Rectangle.BOTTOM);
        cell3.disableBorderSide(Rectangle.RIGHT);
        cell3.setPaddingTop(0f);
        cell3.setPhrase(new Paragraph(Lang.as("按每张20元处罚。"), f11));
        cell3.setColspan(3);
        tableFoot.addCell(cell3);

        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_TOP);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.disableBorderSide(Rectangle.TOP);
        cell4.disableBorderSide(Rectangle.BOTTOM);
        cell4.disableBorderSide(Rectangle.RIGHT);
        cell4.setPaddingTop(0f);
        cell4.setPhrase(new Paragraph(Lang.as("2.批准为许可下单加工运作，审核签写为最终确认结算，若审核无签字确认，视为无效不予结算。"), f11));
        cell4.setColspan(3);
        tableFoot.addCell(cell4);

        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_TOP);
        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell5.disableBorderSide(Rectangle.TOP);
        cell5.disableBorderSide(Rectangle.BOTTOM);
        cell5.disableBorderSide(Rectangle.RIGHT);
        cell5.setPaddingTop(0f);
        cell5.setPhrase(new Paragraph(Lang.as("3.各工序运作中务必确保单据整洁，杜绝损坏，单据必须装入塑料袋中运作。"), f11));
        cell5.setColspan(3);
        tableFoot.addCell(cell5);

        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_TOP);
        cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell6.disableBorderSide(Rectangle.TOP);
        cell6.disableBorderSide(Rectangle.BOTTOM);
        cell6.disableBorderSide(Rectangle.RIGHT);
        cell6.setPaddingTop(0f);
        // Three spaces make a blank line between the last note and the sign-off row.
        cell6.setPhrase(new Paragraph("   ", f11));
        cell6.setColspan(3);
        tableFoot.addCell(cell6);

        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_TOP);
        cell8.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // Passing all four sides together removes every border from the sign-off cells.
        cell8.disableBorderSide(Rectangle.TOP | Rectangle.RIGHT | Rectangle.BOTTOM | Rectangle.LEFT);
        cell8.setPaddingTop(5f);

        // Only the creator field is filled, from create_name_ in the head row; the audit and
        // approval labels are printed with no value after them.
        cell8.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), dataSet.head().getString("create_name_")), f11));
        tableFoot.addCell(cell8);

        // The same cell is reused for the next two sign-off labels, and each addCell takes the
        // phrase set just before it.
        cell8.setPhrase(new Paragraph(Lang.as("审核："), f11));
        tableFoot.addCell(cell8);

        cell8.setPhrase(new Paragraph(Lang.as("审批："), f11));
        tableFoot.addCell(cell8);

        return tableFoot;
    }

    /**
     * Draws the header at a fixed position on each page, and the constructor's 225-point top
     * margin keeps room for it. Any exception is wrapped in iText's unchecked ExceptionConverter,
     * because this override cannot declare checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            // The header reads only the head row of the template's data set, so every page repeats
            // the same repair order details.
            DataRow head = this.getTemplate().dataSet().head();

            // The eight weights sum to 143, so with 571 points of width the first column is 571 ×
            // 11 / 143 ≈ 43.9 points wide.
            PdfPTable pageHeader = new PdfPTable(8);
            pageHeader.getDefaultCell().setMinimumHeight(8);
            // An absolute total width is needed because writeSelectedRows draws the table outside
            // the document flow.
            pageHeader.setTotalWidth(PageSize.A4.getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // 定义每格的宽度
            pageHeader.setWidths(new int[]{11, 10, 20, 28, 10, 27, 12, 25});

            // 标题
            PdfPCell cell33 = new PdfPCell();
            cell33.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell33.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Each row below fills exactly eight columns: the title spans all eight, and the next
            // row splits into 1 + 2 + 5 for the No label, the order number and the date.
            cell33.setColspan(8);
            cell33.setMinimumHeight(40.0f);
            cell33.setPhrase(new Paragraph(Lang.as("计时单交接结算表"), f18));
            pageHeader.addCell(cell33);

            // 返修单号
            PdfPCell cell7 = new PdfPCell();
            cell7.setHorizontalAlignment(Element.ALIGN_TOP);
            cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell7.disableBorderSide(Rectangle.RIGHT);
            cell7.setColspan(1);
            cell7.setMinimumHeight(25);
            cell7.setPhrase(new Paragraph("No：", f10));
            pageHeader.addCell(cell7);

            PdfPCell cell26 = new PdfPCell();
            cell26.setHorizontalAlignment(Element.ALIGN_TOP);
            cell26.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell26.disableBorderSide(Rectangle.LEFT);
            cell26.disableBorderSide(Rectangle.RIGHT);
            cell26.setColspan(2);
            cell26.setPhrase(new Paragraph(head.getString("re_no_"), f10));
            pageHeader.addCell(cell26);

            // 日期
            PdfPCell cell21 = new PdfPCell();
            cell21.setHorizontalAlignment(Element.ALIGN_TOP);
            cell21.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell21.disableBorderSide(Rectangle.LEFT);
            cell21.setColspan(5);
            // tb_date_ is printed as year, month and day separated by slashes.
            String tbDate = head.getFastDate("tb_date_").format("yyyy/MM/dd");
            cell21.setPhrase(new Paragraph(String.format(Lang.as("返修日期：%s"), tbDate), f10));
            pageHeader.addCell(cell21);

            PdfPCell cell31 = new PdfPCell();
            cell31.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell31.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // The caption row is 2+1+1+1+1+1+1 = 8 columns wide, and the value row under it uses
            // the same layout.
            cell31.setColspan(2);
            cell31.setMinimumHeight(20.0f);
            cell31.setPhrase(new Paragraph(Lang.as("返修单号"), f10));
            pageHeader.addCell(cell31);

            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell41.setColspan(1);
            cell41.setPhrase(new Paragraph(Lang.as("下单批号"), f10));
            pageHeader.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell51.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell51.setColspan(1);
            cell51.setPhrase(new Paragraph(Lang.as("产品名称"), f10));
            pageHeader.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell61.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell61.setColspan(1);
            cell61.setPhrase(new Paragraph(Lang.as("数量"), f10));
            pageHeader.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell71.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell71.setColspan(1);
            cell71.setPhrase(new Paragraph(Lang.as("规格"), f10));
            pageHeader.addCell(cell71);

            PdfPCell cell11 = new PdfPCell();
            cell11.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell11.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell11.setColspan(1);
            cell11.setPhrase(new Paragraph(Lang.as("颜色"), f10));
            pageHeader.addCell(cell11);

            PdfPCell cell27 = new PdfPCell();
            cell27.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell27.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell27.setPhrase(new Paragraph(Lang.as("返工费用合计"), f10));
            pageHeader.addCell(cell27);

            PdfPCell cell14 = new PdfPCell();
            cell14.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell14.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell14.setColspan(2);
            // Each value cell spans two rows, so the value block is two rows deep and still lines
            // up under its caption.
            cell14.setRowspan(2);
            cell14.setMinimumHeight(35);
            // Values use getFont10 from the base report, not the 11-point f10 built above.
            cell14.setPhrase(new Paragraph(head.getString("re_no_"), this.getFont10()));
            pageHeader.addCell(cell14);

            PdfPCell cell15 = new PdfPCell();
            cell15.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell15.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell15.setColspan(1);
            cell15.setRowspan(2);
            cell15.setPhrase(new Paragraph(head.getString("lot_no_"), this.getFont10()));
            pageHeader.addCell(cell15);

            PdfPCell cell16 = new PdfPCell();
            cell16.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell16.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell16.setColspan(1);
            cell16.setRowspan(2);
            cell16.setPhrase(new Paragraph(head.getString("desc_"), this.getFont10()));
            pageHeader.addCell(cell16);

            PdfPCell cell17 = new PdfPCell();
            cell17.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell17.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell17.setColspan(1);
            cell17.setRowspan(2);
            cell17.setPhrase(new Paragraph(head.getString("num_"), this.getFont10()));
            pageHeader.addCell(cell17);

            PdfPCell cell18 = new PdfPCell();
            cell18.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell18.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell18.setColspan(1);
            cell18.setRowspan(2);
            cell18.setPhrase(new Paragraph(head.getString("spec_"), this.getFont10()));
            pageHeader.addCell(cell18);

            PdfPCell cell22 = new PdfPCell();
            cell22.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell22.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell22.setColspan(1);
            cell22.setRowspan(2);
            cell22.setPhrase(new Paragraph(head.getString("color_"), this.getFont10()));
            pageHeader.addCell(cell22);

            PdfPCell cell28 = new PdfPCell();
            cell28.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell28.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell28.setRowspan(2);
            cell28.setPhrase(new Paragraph(head.getString("amount_"), this.getFont10()));
            pageHeader.addCell(cell28);

            PdfPCell cell13 = new PdfPCell();
            cell13.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell13.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell13.setColspan(2);
            // The reason row is at least 60 points tall, with a 2-column caption and 6 columns
            // holding remark_ from the head row.
            cell13.setMinimumHeight(60);
            cell13.setPhrase(new Paragraph(Lang.as("计时原因"), f10));
            pageHeader.addCell(cell13);

            PdfPCell cell24 = new PdfPCell();
            cell24.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell24.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell24.setColspan(6);
            cell24.setPhrase(new Paragraph(head.getString("remark_"), this.getFont10()));
            pageHeader.addCell(cell24);

            PdfPCell cell25 = new PdfPCell();
            cell25.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell25.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell25.setColspan(8);
            cell25.setMinimumHeight(25);
            // This last header row spans all eight columns, which makes seven header rows in all.
            cell25.setPhrase(new Paragraph(Lang.as("工序责任分担"), f10));
            pageHeader.addCell(cell25);

            // Rows are written from the first row, with the table's top-left corner at the left
            // margin and 20 points below the top of the A4 page (842 - 20 = 822).
            pageHeader.writeSelectedRows(0, 11, this.getTemplate().getMarginLeft(), PageSize.A4.getHeight() - 20f,
                    writer.getDirectContent());
        } catch (Exception de) {
            // ExceptionConverter lets any failure while building or writing the header leave this
            // method as an unchecked exception.
            throw new ExceptionConverter(de);
        }
    }
}
