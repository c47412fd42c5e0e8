/*
 * Prints one PDF in which each DataSet in the list becomes its own section. For each section,
 * outputBody points the template at that DataSet and builds the item table from the six columns
 * set in initColumns. It then appends to the same table a material pick list parsed from the JSON
 * in the head field BADataSet, and between sections it adds a signature row and a page break.
 * onEndPage draws a fixed header on every page from the head of whichever DataSet the template
 * holds at that moment, so the order in which outputBody swaps DataSets decides which section's
 * header each page shows.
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
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class FrmReport_WP06_L3 extends AbstractTranReport {
    /**
     * Sections to print, one DataSet each; it starts as an empty list, and an empty list makes
     * outputBody add nothing to the document.
     */
    private List<DataSet> list = new ArrayList<>();

    public FrmReport_WP06_L3(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("生产任务单"));
        // Only the top margin is set here; it leaves room for the header that onEndPage writes
        // from 20 units below the page top.
        getTemplate().setMarginTop(62);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The template's DataSet is switched before anything is built, because outputTableSum and
        // the page header both read it from the template; the dataSet parameter is used only for
        // the signature row.
        for (int i = 0; i < getList().size(); i++) {
            getTemplate().setDataSet(getList().get(i));
            PdfPTable table = createBodyTable(getTemplate().getColumns(), getList().get(i));
            outputTableSum(table);
            document.add(table);
            // Signature row and page break go only between sections: with three DataSets, sections
            // 0 and 1 get them and section 2 gets neither. The signature row is built from the
            // dataSet argument rather than the current section, and it is skipped when that
            // DataSet's BADataSet holds no rows.
            if (i != getList().size() - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                // newPage ends the page while the template still holds section i, so onEndPage
                // prints section i's header on it before the next pass switches DataSets.
                document.newPage();
            }
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Six columns with relative widths 2, 20, 3, 3, 8 and 10; outputTableSum relies on this
        // count, spanning its title cells over 6 columns and adding six cells per row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("PlanNum_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("null", Lang.as("完成数量"), 8));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Appends the pick list to the given item table, reading BADataSet from the head of the
     * template's current DataSet, so outputBody must set that DataSet first; when the JSON yields
     * no rows, nothing is added.
     */
    public void outputTableSum(PdfPTable table) {
        DataSet firstData = new DataSet();
        firstData.setJson(getTemplate().dataSet().head().getString("BADataSet"));
        if (!firstData.eof()) {
            // The slip number and remark in the subtitle come from the first pick-list row only.
            DataRow dataRow = firstData.head();
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            PdfPCell cell = new PdfPCell();
            cell.setColspan(6);
            cell.setRowspan(2);
            cell.setBorder(-1);
            cell.setPaddingTop(10);
            cell.setPhrase(new Paragraph(Lang.as("生产领料明细"), font18));
            table.addCell(cell);

            // The same cell object is reused for the subtitle, so it keeps colspan 6 and the
            // hidden border; only the rowspan and the top padding change.
            cell.setRowspan(1);
            cell.setPaddingTop(0);
            cell.setPhrase(new Paragraph(String.format(Lang.as("领料单号：%s    备注说明：%s"), dataRow.getString("TBNo_"), dataRow.getString("Remark_")),
                    font10));
            table.addCell(cell);

            // cell2 is reused for every header and data cell, and its alignment is changed in
            // place, so each switch to left must be undone before the next centered cell.
            PdfPCell cell2 = new PdfPCell();
            cell2.setColspan(1);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPaddingTop(5);
            cell2.setPaddingBottom(5);
            cell2.setPhrase(new Paragraph(Lang.as("序"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("品名/规格"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("数量"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("单位"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("已领数量"), font10));
            table.addCell(cell2);
            cell2.setPhrase(new Paragraph(Lang.as("备注"), font10));
            table.addCell(cell2);

            // first() rewinds before fetch() walks the rows, so every pick-list row becomes one
            // row of six cells.
            firstData.first();
            while (firstData.fetch()) {
                cell2.setPhrase(new Paragraph(firstData.getString("It_"), font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell2.setPhrase(new Paragraph(firstData.getString("Desc_") + "," + firstData.getString("Spec_"), font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                // Quantities print with up to four decimals and no trailing zeros, so 2.50 prints
                // as 2.5.
                cell2.setPhrase(new Paragraph(Utils.formatFloat("0.####", firstData.getDouble("Num_")), font10));
                table.addCell(cell2);
                cell2.setPhrase(new Paragraph(firstData.getString("Unit_"), font10));
                table.addCell(cell2);
                // The issued-quantity column is left blank.
                cell2.setPhrase(new Paragraph(" ", font10));
                table.addCell(cell2);
                cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell2.setPhrase(new Paragraph(firstData.getString("Remark_"), font10));
                table.addCell(cell2);
                // Resetting to center here makes the next row's index cell start centered.
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            }
        }
    }

    /**
     * Returns a borderless five-cell signature row kept on one page, or null when the DataSet's
     * BADataSet has no rows, so callers must check for null.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataSet firstData = new DataSet();
        firstData.setJson(dataSet.head().getString("BADataSet"));
        if (!firstData.eof()) {
            PdfPTable table4 = new PdfPTable(5);
            table4.setWidthPercentage(100);
            table4.setHorizontalAlignment(Element.ALIGN_LEFT);
            table4.setKeepTogether(true);
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(-1);
            cell.setPaddingTop(5);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph(Lang.as("批准："), getFont10()));
            table4.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("业务："), getFont10()));
            table4.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("采购："), getFont10()));
            table4.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("领料："), getFont10()));
            table4.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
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
            Font font7 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow dataRow = getTemplate().dataSet().head();
            PdfPTable startTable = new PdfPTable(4);
            PdfPCell cell = startTable.getDefaultCell();
            cell.setMinimumHeight(5);
            // The header spans the page width minus both margins and is split 19:15:13:2, with the
            // narrow last column holding the total-page image.
            startTable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            startTable.setWidths(new int[]{19, 15, 13, 2});

            // The title spans two columns and two rows, so the code line fills the right half of
            // row one, and the page number and image fill columns three and four of row two.
            PdfPCell cellTemp = new PdfPCell();
            cellTemp.setBorder(-1);
            cellTemp.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTemp.setColspan(2);
            cellTemp.setRowspan(2);
            cellTemp.setPhrase(new Paragraph(dataRow.getString("CorpName_") + getTemplate().getFileName(), font18));
            startTable.addCell(cellTemp);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("WP06-L3" + "  " + MyConfig.product().pdfSysName() + " 0000-00000000", font7));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(2);
            startTable.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // On page 3 this reads as the page label with 3 in it, followed by the image from
            // getTotalPage() that carries the page total.
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
            startTable.addCell(cell2);

            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(-1);
            cell3.setRight(0);
            startTable.addCell(cell3);

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(-1);
            cell4.setColspan(4);
            // Production order, order line, responsible salesperson and start date; the date comes
            // from the current DataSet via getFastDate, and the other values come from its head
            // row.
            String productTitle = String.format(Lang.as("生产订单：%s   订序：%s  主责业务：%s   上线日期：%s"), dataRow.getString("OrdNo_"),
                    dataRow.getString("OrdIt_"), dataRow.getString("SellsName"), getTemplate().dataSet().getFastDate("TBDate_"));
            cell4.setPhrase(new Paragraph(productTitle, font10));
            startTable.addCell(cell4);

            // Rows from 0 up to 9 exclusive are requested, which covers the three rows built; they
            // are drawn straight onto the page at the left margin, 20 units below the top edge.
            startTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * Replaces the list by reference; call it before output, because outputBody reads the list
     * only when it renders.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
