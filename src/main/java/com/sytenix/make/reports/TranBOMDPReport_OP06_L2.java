/*
 * Lays out a PDF goods-receipt slip with columns for inspection results on top of
 * AbstractTranReport. The constructor fixes the page size and margins, and initColumns registers
 * fourteen columns. createBodyTable turns each data row into one table row, outputReportFoot adds
 * a signature, total and notes block, and onEndPage draws a header on each page with title, page
 * count and a barcode. The body prints the first two registered columns, receipt sign-off and
 * remark, as the last two table columns. The column order in initColumns and the index remapping
 * in createBodyTable must therefore stay in step. Header and footer read head fields from the
 * template's data set, and the footer sums Num_ across it.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 进料验货单的生成文件
 */
public class TranBOMDPReport_OP06_L2 extends AbstractTranReport {
    /**
     * Used only to log a rejected width array in outputReportFoot.
     */
    private static final Logger log = LoggerFactory.getLogger(TranBOMDPReport_OP06_L2.class);

    public TranBOMDPReport_OP06_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("进仓通知单"));// 单据名称
        // The large top margin leaves room for the header table that onEndPage draws at a fixed
        // position near the top of each page.
        getTemplate().setMarginTop(100);// 设置纸张上边距
        getTemplate().setPageWidth(216);// 设置纸张宽度
        getTemplate().setPageHeight(279);// 设置纸张高度
        getTemplate().setMarginBottom(10);// 设置纸张下边距
        getTemplate().setMarginLeft(18);// 设置左边边距
    }

    /**
     * 初始化列头
     *
     * @param template template
     */
    public void initColumns(PrintTemplate template) {
        // Registration order matters: createBodyTable moves these first two columns to the right
        // end of the table and gives them the two-row header cells.
        template.addColumn(new StringColumn("null", Lang.as("实收数\n仓库签收"), 8));

        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
        template.addColumn(new NumberColumn("It_", Lang.as("序"), 3));
        template.addColumn(new StringColumn("OrdNo_", Lang.as("订单单号"), 12));
        template.addColumn(new StringColumn("OrdIt_", Lang.as("序"), 3));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 11));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        template.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 7));
        template.addColumn(new StringColumn("null", Lang.as("抽样数"), 6));
        template.addColumn(new StringColumn("null", Lang.as("允收"), 5));
        template.addColumn(new StringColumn("null", Lang.as("特采"), 5));
        template.addColumn(new StringColumn("null", Lang.as("拒收"), 5));
        template.addColumn(new StringColumn("null", Lang.as("品保签名"), 5));
    }

    /**
     * 输出表体
     *
     * @param columns 栏位
     * @param dataSet 数据集
     */
    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        // 定义字体
        Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);

        // 建立表格
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // 第一行表头
        PdfPCell headCell = new PdfPCell();
        // The first header row holds a borderless 7-column urgency cell and a 5-column
        // inspection-result cell, which covers 12 of the 14 table columns; the rowspan-2 headers
        // added next fill its last two slots.
        headCell.setBorder(-1);
        headCell.setColspan(7);
        headCell.setPadding(5);
        headCell.setPaddingTop(0);
        headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        headCell.setPhrase(new Paragraph(Lang.as("囗特急件      囗急件      囗普件"), font10));
        table.addCell(headCell);
        // 第一行表头
        headCell = new PdfPCell();
        headCell.setColspan(5);
        headCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        headCell.setPhrase(new Paragraph(Lang.as("检验结果"), font10));
        table.addCell(headCell);

        // 开始写表头栏位名称
        headCell = new PdfPCell();
        headCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        headCell.setMinimumHeight(20);
        // One cell object is reconfigured per column, so rowspan is reset to 1 before the two
        // special headers set it to 2. Those two columns come first in the list, so they take the
        // last two slots of row one and reach into row two, and the other twelve names fill row
        // two from the left.
        for (Column column : columns) {
            Paragraph headCellFont;
            headCell.setRowspan(1);// 默认
            // 设置表头样式
            headCellFont = new Paragraph(column.getName(), font10);
            headCell.setPhrase(headCellFont);
            headCell.setUseAscender(true);// 设置可以居中
            headCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // 表头两行合并
            if (column.getName().contains(Lang.as("仓库签收")) || Lang.as("备注").equals(column.getName())) {
                headCell.setRowspan(2);
            }
            table.addCell(headCell);
        }

        // 设置列宽度，前两个栏位显示在最后两列
        int totalWidth = 0;
        // With the columns from initColumns the widths add up to 101, so bfb is about 0.99 and the
        // relative widths sum to 100; for example the 16-wide description column becomes about
        // 15.8.
        for (Column column : columns) {
            totalWidth += column.getWidth();
        }
        if (totalWidth > 0) {
            float bfb = 100.0f / totalWidth;
            float[] widths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                // Table column i shows registered column i+2 when i is below 12, and column i-12
                // when i is 12 or 13. For example, table column 0 uses It_ (index 2) and table
                // column 13 uses Remark_ (index 1). This mapping expects exactly the 14 columns
                // that initColumns adds.
                if (i < 12) {
                    widths[i] = columns.get(i + 2).getWidth() * bfb;
                }
                // 最后两列取前两个栏位的宽度
                if (i == 12 || i == 13) {
                    widths[i] = columns.get(i - 12).getWidth() * bfb;
                }
            }
            table.setWidths(widths);
        }

        // 正式写入资料
        PdfPCell cell = createDataCell();
        // Rewinds the data set so fetch() starts at the first record; each pass adds one cell per
        // table column, so every record fills exactly one table row.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow row = dataSet.current();
            for (int i = 0; i < columns.size(); i++) {
                // 排序号
                int seq = 0;
                // Same remapping as the widths, so each value lands under its own header.
                if (i < 12) {
                    seq = i + 2;
                }
                if (i == 12 || i == 13) {
                    seq = i - 12;
                }

                // setRecord binds the column to the current row before getValue reads it.
                columns.get(seq).setRecord(row);
                String contents = columns.get(seq).getValue().toString();
                if (columns.get(seq) instanceof NumberColumn) {
                    // Number columns are formatted with the pattern "#.####", up to four decimals;
                    // the cast expects getValue to return a Double.
                    contents = Utils.formatFloat("#.####", (Double) columns.get(seq).getValue());
                }

                // 设定字体样式
                cell.setPhrase(new Paragraph(contents, font10));

                // 设置显示格式，默认居中
                String aling = columns.get(seq).getAlign() == null ? "center" : columns.get(seq).getAlign();
                // The code is tested as a substring of this list, so part code, description and
                // specification cells are left-aligned whatever the column's own alignment says.
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(columns.get(seq).getCode())) {
                    aling = "left";
                }
                // The shared data cell keeps its last settings, so alignment is set again for
                // every value; anything but left or right, including the center default, centers
                // it.
                switch (aling) {
                    case "left":
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                }

                // Taken only when the column's code is contained in "PDFImageUrl_". A non-empty
                // URL from the row is loaded and added as a 30 by 30 image cell, and an empty one
                // falls back to the text cell.
                if ("PDFImageUrl_".contains(columns.get(seq).getCode())) {
                    String image = row.getString("PDFImageUrl_");
                    if (!"".equals(image)) {
                        Image imageObj = Image.getInstance(image);
                        imageObj.scaleAbsolute(30f, 30f);
                        table.addCell(imageObj);
                    } else {
                        table.addCell(cell);
                    }
                } else {
                    table.addCell(cell);
                }
            }
        }

        return table;
    }

    /**
     * Adds nothing to the body table; the Num_ total for this report is printed in the footer by
     * outputReportFoot.
     */
    public void outputTableSum(PdfPTable tableBody) {

    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 定义字体
        Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);

        // A 7-column footer grid that setKeepTogether keeps from splitting across pages.
        PdfPTable table = new PdfPTable(7);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        // If the width array is rejected, the error is only logged and the table keeps iText's
        // default equal column widths.
        try {
            table.setWidths(new float[]{12.5f, 12.5f, 2.9f, 3.1f, 13f, 10f, 8.6f});
        } catch (DocumentException e) {
            log.error(e.getMessage(), e);
        }
        // Sums Num_ over the template's data set, not the dataSet argument, which is read only for
        // its head row.
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_");
        sumRecord.run();

        // 第二行
        PdfPCell supplierCell = new PdfPCell();
        // The first six cells span two rows, and one of them shows the Num_ total. The seventh
        // column instead stacks the purchasing label over the AppUser_ name in two one-row cells,
        // which fill both rows of that column.
        supplierCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        supplierCell.setPaddingBottom(2f);
        supplierCell.setColspan(1);
        supplierCell.setRowspan(2);
        supplierCell.setPhrase(new Paragraph(Lang.as("验后暂收"), getFont10()));
        table.addCell(supplierCell);
        supplierCell.setPhrase(new Paragraph(Lang.as("生效人员"), getFont10()));
        table.addCell(supplierCell);
        supplierCell.setPhrase(new Paragraph(Lang.as("汇总"), getFont10()));
        table.addCell(supplierCell);
        supplierCell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sumRecord.getDouble("Num_")), getFont10()));
        table.addCell(supplierCell);
        supplierCell.setPhrase(new Paragraph(Lang.as("仓管员"), getFont10()));
        table.addCell(supplierCell);
        supplierCell.setPhrase(new Paragraph(Lang.as("品保"), getFont10()));
        table.addCell(supplierCell);
        supplierCell.setRowspan(1);
        supplierCell.setBorderWidthBottom(0f);
        supplierCell.setPhrase(new Paragraph(Lang.as("采购"), getFont10()));
        table.addCell(supplierCell);
        // Restores the bottom border for the name cell and drops its top border, so label and name
        // read as one box.
        supplierCell.setBorderWidthBottom(0.5f);
        supplierCell.setBorderWidthTop(0f);
        supplierCell.setPhrase(new Paragraph(head.getString("AppUser_"), getFont10()));
        table.addCell(supplierCell);

        // 第三行
        supplierCell = new PdfPCell();
        // A fresh borderless cell spanning all seven columns is reused for the defect heading, the
        // numbered notes and the form code line.
        supplierCell.setHorizontalAlignment(Element.ALIGN_TOP);
        supplierCell.setVerticalAlignment(Element.ALIGN_MIDDLE);// 垂线居中
        supplierCell.setBorder(-1);
        supplierCell.setPaddingBottom(2f);
        supplierCell.setColspan(7);
        supplierCell.setPhrase(new Paragraph(Lang.as("缺失说明："), getFont10()));
        table.addCell(supplierCell);

        // The 8-unit top padding also carries over to the form code line added after the notes.
        supplierCell.setPaddingTop(8f);
        String tb_memo_no = "備註:1.採購人員於收料時核對資料/數量是否正確.   \n";
        tb_memo_no = tb_memo_no + Lang.as("           2.品質判定與檢驗記錄由品檢人員填寫.    \n");
        tb_memo_no = tb_memo_no + Lang.as("           3.此表只記結果,如有缺失於缺失說明欄記錄,並針對需有相關尺寸品質記錄部份由品管另行記錄之.\n");
        supplierCell.setPhrase(new Paragraph(tb_memo_no, font8));
        table.addCell(supplierCell);

        tb_memo_no = "TQ15-1(第一版)  第一聯(白)品管存檔    第二聯(粉紅)採購存檔     第三聯(黃)財務存檔      第四聯財務(綠)廠商存檔     第五聯(藍)倉庫存檔   存檔期限:正常為一年";
        supplierCell.setPhrase(new Paragraph(tb_memo_no, font8));
        table.addCell(supplierCell);

        return table;
    }

    /**
     * 导入第一行信息
     */
    public void onEndPage(PdfWriter writer, Document document) {
        // Draws the header straight onto each page at a fixed position, outside the flow of body
        // content. Any exception is wrapped in iText's unchecked ExceptionConverter, since this
        // method declares no checked exceptions.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            PdfPCell headCell;

            // Title, barcode, unit, date and remark all read this head row.
            DataRow head = getTemplate().dataSet().head();

            // 装载数据与排版，4 表示4列
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // Width is the page width minus the left and right margins, split 19:15:13:2.
            // writeSelectedRows later draws rows 0 to 8, which covers all six rows built here,
            // with the top edge 10 units below the page top.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 装载行数据与栏位
            headCell = new PdfPCell();
            headCell.setPaddingTop(0);
            headCell.setBorder(-1);
            headCell.setPhrase(new Paragraph("OP06-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setColspan(4);
            table.addCell(headCell);

            // 第二行
            headCell = new PdfPCell();
            // The title spans columns 0 and 1 for three rows. Beside it, the page number and
            // total-page image share the first of these rows, and the barcode spans columns 2 and
            // 3 in the next two rows.
            headCell.setBorder(-1);
            headCell.setHorizontalAlignment(Element.ALIGN_TOP);
            headCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            headCell.setColspan(2);
            headCell.setRowspan(3);
            headCell.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(-1);
            headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows only the current page number; the total comes from the image returned by
            // getTotalPage in the next cell.
            headCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(headCell);

            headCell = new PdfPCell(Image.getInstance(getTotalPage()));
            headCell.setBorder(-1);
            headCell.setRight(0);
            table.addCell(headCell);

            headCell = new PdfPCell();
            headCell.setBorder(-1);
            headCell.setColspan(2);
            headCell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            // Encodes the document number TBNo_ as a Code 128 barcode 11 units high, with default
            // bar and text colors since both colors are passed as null.
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            headCell.setImage(image);
            table.addCell(headCell);

            // 第三行
            headCell = new PdfPCell();
            headCell.setBorder(-1);
            headCell.setColspan(4);
            headCell.setPadding(1);
            // The fields are separated by full-width spaces.
            String itemMsg = String.format(Lang.as("发货单位：%s　日期：%s　"), head.getString("DeptName_"), head.getFastDate("TBDate_"));
            headCell.setPhrase(new Paragraph(itemMsg, f10));
            table.addCell(headCell);

            // 第四行
            headCell = new PdfPCell();
            headCell.setColspan(4);
            headCell.setPadding(1);
            headCell.setPaddingTop(5);
            headCell.setBorder(-1);
            headCell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(headCell);

            // 输出第0到第8行
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
