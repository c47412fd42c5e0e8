/*
 * Prints an outsourcing purchase order as a PDF, driven by the base report class through
 * overridden hooks. initColumns sets the body columns, outputTableSum appends a totals row, and
 * outputReportFoot adds a signature block. onEndPage draws the header at a fixed position on each
 * page. Each of these reads the template's data set. The value of corpNo chosen in the constructor
 * decides the page size, file name, columns, summary spans and footer labels, so those hooks must
 * stay consistent with each other when either branch changes.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

// 委外采购单(给供应商)
public class TranWPReport extends AbstractTranReport {
    /**
     * Compared against "214011" in every hook; any other value takes the default layout.
     */
    private String corpNo;

    /**
     * The top margin of 51 reserves the band where onEndPage draws its header table, so the body
     * starts below it.
     */
    public TranWPReport(HttpServletResponse resp, String corpNo) {
        super(resp);
        getTemplate().setMarginTop(51);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(15);

        this.corpNo = corpNo;
        // corpNo.equals is called on the argument, so a null corpNo throws NullPointerException
        // here.
        if (corpNo.equals("214011")) {
            getTemplate().setFileName(Lang.as("送货单"));
            getTemplate().setPageWidth(216);
            getTemplate().setPageHeight(139);
        } else {
            this.getTemplate().setPageWidth(210);
            this.getTemplate().setPageHeight(297);
            getTemplate().setFileName(Lang.as("委外订单"));
        }
    }

    // 生成列表
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It", Lang.as("序"), 2));
        // The default branch adds ten columns; "品名规格" is a ComplexColumn that shows Desc_ and
        // Spec_ together in one column.
        if (!corpNo.equals("214011")) {
            template.addColumn(new StringColumn("OrdNo_", Lang.as("订单号"), 7));
            template.addColumn(new StringColumn("OrdIt_", Lang.as("订序"), 3));
            template.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 7));
            template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 14));
            template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
            template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
            template.addColumn(new NumberColumn("OriUP_", Lang.as("委外单价"), 4));
            template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
            template.addColumn(new DateColumn("TBDate_", Lang.as("交期"), 7));
        } else {
            // The "214011" branch adds seven columns, with Desc_ and Spec_ split and a Remark
            // column in place of the price, amount and delivery-date columns.
            template.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 7));
            template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
            template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 6));
            template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
            template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
            template.addColumn(new StringColumn("Remark", Lang.as("备注"), 8));
        }
    }

    // 生成聚合列
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every summary cell, so alignment and colspan must be set
        // again before each addCell.
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over every row of the current data set; run() must
        // come before getDouble reads the totals.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        // The label span covers the columns before Num_: five (It, OrdNo_, OrdIt_, ManageNo_,
        // 品名规格) by default, or four (It, ManageNo_, Desc_, Spec_) for "214011".
        if (!corpNo.equals("214011")) {
            cell.setColspan(5);
        } else {
            cell.setColspan(4);
        }
        tableBody.addCell(cell);

        // Centre alignment set here carries on to every later cell in this row because the cell is
        // shared.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two blanks sit under Unit_ and OriUP_ by default, or under Unit_ and Remark for
        // "214011", which ends that row at 4+1+2 = 7 cells.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Only the default layout has an amount column; the total amount plus a blank under
        // TBDate_ bring the row to 5+1+2+1+1 = 10.
        if (!corpNo.equals("214011")) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);

            cell.setPhrase(new Paragraph("", getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The footer is four columns wide, and setKeepTogether keeps the signature block from
        // splitting across pages.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();
        // This full-width empty row is a spacer; its top padding of 6 stays on the reused cell for
        // the four signature cells that follow.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(4);
        table.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        // The second signature slot carries a warehouse label only for "214011" and is left blank
        // otherwise.
        if (corpNo.equals("214011")) {
            cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        } else {
            cell.setPhrase(new Paragraph("", getFont10()));
        }
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("收货人："), getFont10()));
        table.addCell(cell);

        // The last slot shows PrintUser_ from the head row, labelled as the document maker for
        // "214011" and as the printer otherwise.
        if (corpNo.equals("214011")) {
            cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("PrintUser_")), getFont10()));
        } else {
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        }
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPCell cell;
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // The header table is as wide as the page minus the template's left and right margins,
            // so it lines up with the body.
            float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            // Relative widths 19:15:13:2; the narrow fourth column only has to hold the total-page
            // image.
            int[] headers = new int[]{19, 15, 13, 2};
            table.setWidths(headers);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title spans two columns and two rows, so the next two rows fill only columns
            // three and four.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This is the first row's right half: a fixed code line with the product's PDF system
            // name.
            cell.setPhrase(new Paragraph("OP04-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(1);
            // writer.getPageNumber() is the page now ending, so every page shows its own number.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));        // 输出页码
            table.addCell(cell);

            // The image from getTotalPage() sits in the fourth column beside the page-number
            // label.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingLeft(2);
            // The date is taken from new Datetime() when the page is drawn, not from the data set.
            cell.setPhrase(new Paragraph(String.format(Lang.as("加工单位：%s　　　 下单日期：%s"),
                    head.getString("DeptName_"), new Datetime().getDate()), f10));
            table.addCell(cell);

            // 将整个表格绘制到内容中
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
