/*
 * Builds the PDF form of a receipt whose body shows, for each line, the quantity, unit price and
 * amount together with the warehouse and a remark. Across its overrides of AbstractTranReport,
 * initColumns sets nine body columns. outputTableSum writes a totals row with quantity and amount
 * sums, placed cell for cell under those columns. outputReportFoot adds a signature row. onEndPage
 * draws the heading fields of the head row at a fixed position near the top of the page. Body rows
 * and the head row both come from the template's data set.
 */
package com.sytenix.stock.forms;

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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Prints an outsourcing receipt (AA) with prices and amounts.
 */
public class TranAAReport extends AbstractTranReport {

    public TranAAReport(HttpServletResponse response) {
        super(response);
        // The same translated caption is used as the title text in onEndPage, after the company
        // name.
        getTemplate().setFileName(Lang.as("委外入库单"));
        // Room for the header that onEndPage draws at the top of every page.
        getTemplate().setMarginTop(90);
    }

    /**
     * Weights add to 49, so for example the amount column gets 5/49 of the width. outputTableSum
     * depends on this exact order, so any change to the columns must be made there as well.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 6));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 17).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 2));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        template.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6).setAlign("left"));
    }

    /**
     * Sums Num_ and OriAmount_ over all body rows and emits nine cells. The label spans sequence,
     * part code, name/spec and unit; then come the quantity total, a blank under unit price, the
     * amount total, and blanks under warehouse and remark (4 + 1 + 1 + 1 + 1 + 1 = 9).
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // A single cell is mutated and added repeatedly. Each addCell takes its state at the
        // moment of the call, so the order of the setters matters.
        PdfPCell cell = this.createDataCell();
        // The label spans the columns before the first sum; each column after gets its own cell.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(4);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        // Without this reset, every following cell would also span four columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        // Unit prices are not summed, since a total of prices carries no meaning; the cell stays
        // blank to keep the alignment.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // For example, line amounts 12.5 and 30 print as "42.5"; the pattern permits at most four
        // decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Returns a four-column row: two labels left for handwriting, then the head row's AppUser_ and
     * PrintUser_.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row from being split across two pages.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(6);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // Column weights 19, 15, 13 and 2 (sum 49) put the title across the first two columns,
            // the page text in the third and the total-page image in the narrow fourth. Each
            // detail line then spans all four.
            PdfPTable table = new PdfPTable(4);
            // Absolute placement needs a fixed total width, computed as page width minus the
            // template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            // 报表名称，页次与总页数
            PdfPCell title = new PdfPCell();
            title.setBorder(-1);
            title.setColspan(2);
            title.setPhrase(new Paragraph(head.getString("OurCorpName_") + this.getTemplate().getFileName(), f16));
            table.addCell(title);
            PdfPCell page = new PdfPCell();
            page.setBorder(-1);
            page.setHorizontalAlignment(Element.ALIGN_RIGHT);
            page.setVerticalAlignment(Element.ALIGN_BOTTOM);
            page.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(page);
            // The total-page object is shown as an image in its own cell so it sits directly after
            // the current page number.
            PdfPCell total = new PdfPCell(Image.getInstance(this.getTotalPage()));
            total.setBorder(-1);
            table.addCell(total);

            PdfPCell line1 = new PdfPCell();
            line1.setBorder(-1);
            line1.setColspan(4);
            line1.setPadding(1);
            // TBDate_ is read as a date value, so no time of day is printed.
            line1.setPhrase(new Paragraph(String.format(Lang.as("单据编号：%s  单据日期：%s"), head.getString("TBNo_"), head.getFastDate("TBDate_")), f10));
            table.addCell(line1);
            PdfPCell line2 = new PdfPCell();
            line2.setBorder(-1);
            line2.setColspan(4);
            line2.setPadding(1);
            line2.setPhrase(new Paragraph(String.format(Lang.as("供应商：%s  仓别：%s"), head.getString("SupName_"), head.getString("WHCode_")), f10));
            table.addCell(line2);
            PdfPCell line3 = new PdfPCell();
            line3.setBorder(-1);
            line3.setColspan(4);
            line3.setPadding(1);
            line3.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(line3);

            // Writes every row (0 to -1) starting 20 points below the top edge, at the left
            // margin, onto the page's direct content. It does not use body space, which is why the
            // constructor reserves a 90-point top margin.
            table.writeSelectedRows(0, -1, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20.0f, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
