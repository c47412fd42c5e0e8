/*
 * Lays out a PDF with a five-column item table, a pick-list section closed by a quantity total, a
 * three-cell signature row and a per-page header. outputTableSum and outputReportFoot each parse
 * the JSON in the head field BADataSet into a separate DataSet. When it has no rows,
 * outputTableSum adds nothing and outputReportFoot returns null. onEndPage draws a full header on
 * page 1 and only a page counter on later pages, then sets a smaller top margin for the pages that
 * follow.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class FrmReport_WP07_L2 extends AbstractTranReport {

    public FrmReport_WP07_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("派工单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // A top margin of 72 leaves room for the four-row header drawn on page 1; onEndPage later
        // replaces it for the pages after that.
        getTemplate().setMarginTop(72);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Five columns with relative widths 2, 20, 4, 4 and 10; the colspans and per-row cell
        // counts in outputTableSum add up to this count.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("MakeNum_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Adds pick-list rows to the given table from the template's current DataSet. Every row it
     * builds fills five columns: slip number (2) plus date (3), header and data rows of five
     * cells, and the total row as label (2) plus total plus two blanks.
     */
    public void outputTableSum(PdfPTable table) {
        DataSet firstData = new DataSet();
        firstData.setJson(getTemplate().dataSet().head().getString("BADataSet"));
        if (!firstData.eof()) {
            // The slip number and date in the subtitle come from the first pick-list row.
            DataRow dataRow = firstData.head();
            Font font10 = getFont10();
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            PdfPCell cell = new PdfPCell();
            cell.setColspan(5);
            cell.setRowspan(2);
            cell.setBorder(-1);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph(Lang.as("生产领料明细"), font18));
            table.addCell(cell);

            cell.setRowspan(1);
            cell.setColspan(2);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph(String.format(Lang.as("领料单号：%s"), dataRow.getString("TBNo_")), font10));
            table.addCell(cell);

            // The cell object is reused, so the date cell inherits the hidden border and top
            // padding; the extra left and bottom padding is set only for it.
            cell.setRowspan(1);
            cell.setColspan(3);
            cell.setPaddingTop(10);
            cell.setPaddingLeft(27);
            cell.setPaddingBottom(3);
            cell.setPhrase(new Paragraph(String.format(Lang.as("领料日期：%s"), dataRow.getFastDate("TBDate_")), font10));
            table.addCell(cell);

            // cell2 is reused for every header and data cell, so each alignment change lasts until
            // it is reset.
            PdfPCell cell2 = new PdfPCell();
            cell2.setColspan(1);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPaddingTop(5);
            cell2.setPaddingBottom(5);
            cell2.setPhrase(new Paragraph(Lang.as("序"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("品名规格"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("数量"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("单位"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("备注"), font10));
            table.addCell(cell2);

            // 产品总数
            double number = 0;
            // Rewinding before fetch() makes every row both print and add to the running total.
            firstData.first();
            while (firstData.fetch()) {
                cell2.setPhrase(new Paragraph(firstData.getString("It_"), font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell2.setPhrase(new Paragraph(firstData.getString("Desc_") + "," + firstData.getString("Spec_"), font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell2.setPhrase(new Paragraph(Utils.formatFloat("0.####", firstData.getDouble("Num_")), font10));
                table.addCell(cell2);
                cell2.setPhrase(new Paragraph(firstData.getString("Unit_"), font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell2.setPhrase(new Paragraph(firstData.getString("Remark_"), font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                // The total adds the raw Num_ values, not their formatted text, so rounding to
                // four decimals happens only once, when the total prints.
                number += firstData.getDouble("Num_");
            }

            //汇总
            PdfPCell cell3 = new PdfPCell();
            cell3.setColspan(2);
            cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell3.setPaddingTop(5);
            cell3.setPaddingBottom(5);
            cell3.setPhrase(new Paragraph(Lang.as("汇总："), font10));
            table.addCell(cell3);
            // After the two-column label the same cell drops back to one column for the total and
            // the cells after it, keeping the row at five columns.
            cell3.setColspan(1);
            // The total uses 0.####, the same pattern as the lines, so it shows up to four
            // decimals. Lines of 0.125 and 0.25 print in full, and so does their total 0.375.
            cell3.setPhrase(new Paragraph(Utils.formatFloat("0.####", number), font10));
            table.addCell(cell3);
            // These two empty cells fill the unit and remark columns, so the total row is
            // complete.
            cell3.setPhrase(new Paragraph("", getFont10()));
            table.addCell(cell3);
            cell3.setPhrase(new Paragraph("", getFont10()));
            table.addCell(cell3);
        }
    }

    /**
     * Returns a borderless three-cell signature row, the first cell naming the preparer from
     * AppName_ of the first pick-list row, or null when BADataSet has no rows.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataSet firstData = new DataSet();
        firstData.setJson(dataSet.head().getString("BADataSet"));
        if (!firstData.eof()) {
            PdfPTable table4 = new PdfPTable(3);
            table4.setWidthPercentage(100);
            table4.setHorizontalAlignment(Element.ALIGN_LEFT);
            table4.setKeepTogether(true);
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(-1);
            cell.setPaddingTop(5);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph(Lang.as("制单：") + firstData.head().getString("AppName_"), getFont10()));
            table4.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
            table4.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            table4.addCell(cell);
            return table4;
        }
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow dsMaster = getTemplate().dataSet().head();
            PdfPTable startTable = new PdfPTable(4);
            PdfPCell cell = startTable.getDefaultCell();
            cell.setMinimumHeight(5);
            startTable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative widths 15:10:15:2, with the narrow last column holding the total-page
            // image.
            startTable.setWidths(new int[]{15, 10, 15, 2});

            // Page 1 builds four rows: the code line across all four columns, then the title (two
            // columns) with the page number and image, then a blank spacer, then the management
            // number and start date at two columns each.
            if (writer.getPageNumber() == 1) {
                PdfPCell cellTemp = new PdfPCell();
                cellTemp.setBorder(-1);
                cellTemp.setPhrase(new Paragraph("WP07-L2 " + " " + MyConfig.product().pdfSysName() + " 0000-00000000", font8));
                cellTemp.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellTemp.setColspan(4);
                startTable.addCell(cellTemp);

                PdfPCell cellTemp2 = new PdfPCell();
                cellTemp2.setBorder(-1);
                cellTemp2.setHorizontalAlignment(Element.ALIGN_TOP);
                cellTemp2.setColspan(2);
                cellTemp2.setPhrase(new Paragraph(dsMaster.getString("CorpName_") + getTemplate().getFileName(), font18));
                startTable.addCell(cellTemp2);

                PdfPCell cellTemp3 = new PdfPCell();
                cellTemp3.setBorder(-1);
                cellTemp3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellTemp3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
                startTable.addCell(cellTemp3);

                PdfPCell cellTemp4 = new PdfPCell(Image.getInstance(getTotalPage()));
                cellTemp4.setBorder(-1);
                cellTemp4.setRight(0);
                startTable.addCell(cellTemp4);

                PdfPCell cellTemp5 = new PdfPCell();
                cellTemp5.setBorder(-1);
                cellTemp5.setColspan(4);
                cellTemp5.setPhrase(new Paragraph(" ", font10));
                startTable.addCell(cellTemp5);

                PdfPCell cellTemp6 = new PdfPCell();
                cellTemp6.setBorder(-1);
                cellTemp6.setColspan(2);
                cellTemp6.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), dsMaster.getString("ManageNo_"))
                        , font10));
                startTable.addCell(cellTemp6);

                PdfPCell cellTemp7 = new PdfPCell();
                cellTemp7.setBorder(-1);
                cellTemp7.setColspan(2);
                cellTemp7.setPhrase(new Paragraph(String.format(Lang.as("上线日期：%s"), dsMaster.getFastDate("TBDate_"))
                        , font10));
                startTable.addCell(cellTemp7);

                // Drawn 10 units below the page top at the left margin; rows up to 9 exclusive
                // cover the four rows built.
                startTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                        writer.getDirectContent());
            } else {
                // Later pages get a single row, the page number across three columns plus the
                // total-page image, drawn 7 units below the top.
                PdfPCell cellTemp6 = new PdfPCell();
                cellTemp6.setBorder(-1);
                cellTemp6.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cellTemp6.setColspan(3);
                cellTemp6.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
                startTable.addCell(cellTemp6);

                PdfPCell cellTemp7 = new PdfPCell(Image.getInstance(getTotalPage()));
                cellTemp7.setBorder(-1);
                cellTemp7.setRight(0);
                startTable.addCell(cellTemp7);

                startTable.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7,
                        writer.getDirectContent());
            }
            // Runs at every page end and sets the left, right, top and bottom margins for the
            // pages that follow. The top of 30, instead of the 72 given in the constructor, suits
            // the one-row header that later pages carry.
            document.setMargins(10.0f, 10.0f, 30.0f, 10.0f);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
