/*
 * Lays out a PDF return slip on a short page, and the body table uses the inherited layout.
 * initColumns registers eleven columns, shown in order, and outputTableSum appends a total row for
 * Num_ and SrcapNum_ aligned to them. outputReportFoot adds three signature fields. onEndPage
 * draws a header on every page with company name, title, page count, document number, date and
 * remark. Header and footer read head fields from the template's data set.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranBOMDPReport_OP13_L2 extends AbstractTranReport {
	public TranBOMDPReport_OP13_L2(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName(Lang.as("退货单"));// 单据名称
		// The 82-unit top margin leaves room for the header that onEndPage draws at a fixed
		// position on each page.
		getTemplate().setMarginTop(82);// 设置纸张上边距
		getTemplate().setPageWidth(216);// 设置纸张宽度
		getTemplate().setPageHeight(139);// 设置纸张高度
		getTemplate().setMarginLeft(15);// 设置左边边距
		getTemplate().setMarginBottom(10);// 设置纸张下边距
	}

	/**
	 * 初始化列头
	 */
	public void initColumns(PrintTemplate template) {
		// This order fixes the positions that outputTableSum's colspans rely on: Num_ is the
		// seventh column and SrcapNum_ the eighth.
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 6));
		template.addColumn(new StringColumn("Desc_", Lang.as("名称"), 10));
		template.addColumn(new StringColumn("Spec_", Lang.as("颜色"), 4).setAlign("center"));
		template.addColumn(new NumberColumn("WPNum_", Lang.as("送货数"), 4));
		template.addColumn(new NumberColumn("InNum", Lang.as("来货数"), 4));
		template.addColumn(new NumberColumn("Num_", Lang.as("良品数"), 4));
		template.addColumn(new NumberColumn("SrcapNum_", Lang.as("不良数"), 4));
		template.addColumn(new NumberColumn("LostRate", Lang.as("损耗"), 4));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new StringColumn("Remark", Lang.as("备注"), 8).setAlign("left"));
	}

	public void outputTableSum(PdfPTable tableBody) {
		// 输出汇总
		PdfPCell cell = createDataCell();
		// 数量汇总
		SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
		sumRecord.addField(new String[] { "Num_", "SrcapNum_" });
		sumRecord.run();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		// Colspans 6, 1, 1 and 3 add up to the 11 columns. The label covers It_ through InNum, the
		// two totals sit under Num_ and SrcapNum_, and a blank cell fills LostRate through Remark.
		// One cell object is reused, so each colspan is set before its add.
		cell.setColspan(6);
		tableBody.addCell(cell);
		cell.setColspan(1);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Totals are formatted with the pattern "#.##", up to two decimals.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("SrcapNum_")), getFont10()));
		tableBody.addCell(cell);
		cell.setColspan(3);
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
	}

	public PdfPTable outputReportFoot(DataSet dataSet) {

		// Three equal borderless cells with 30 units of top padding leave space above each
		// signature label; only the preparer field is filled, from AppUser_ in the head row.
		PdfPTable table = new PdfPTable(3);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);
		PdfPCell itemCell = new PdfPCell();
		itemCell.setPaddingTop(30);
		itemCell.setHorizontalAlignment(Element.ALIGN_TOP);
		itemCell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂线居中
		itemCell.setBorder(-1);

		DataRow head = dataSet.head();
		itemCell.setPhrase(new Paragraph(Lang.as("收货人："), getFont10()));
		table.addCell(itemCell);
		itemCell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
		table.addCell(itemCell);
		itemCell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
		table.addCell(itemCell);

		return table;
	}

	public void onEndPage(PdfWriter writer, Document document) {
		// Runs at the end of each page; any exception is rethrown as iText's unchecked
		// ExceptionConverter because this method declares no checked exceptions.
		try {
			// 定义字体
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
			PdfPCell headCell;

			DataRow head = getTemplate().dataSet().head();
			// 装载数据与排版
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(8);
			float logicAreaWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight();
			// The usable width between the side margins is split 19:15:13:2. The first row holds
			// the title across columns 0 and 1, then the page number and the total-page image.
			table.setTotalWidth(logicAreaWidth);
			table.setWidths(new int[] { 19, 15, 13, 2 });

			// 装载行数据与栏位
			headCell = new PdfPCell();
			headCell.setBorder(-1);
			headCell.setHorizontalAlignment(Element.ALIGN_TOP);
			headCell.setColspan(2);
			headCell.setPaddingBottom(15);
			// Company name and file name are joined with no separator.
			headCell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(headCell);

			headCell = new PdfPCell();
			headCell.setBorder(-1);
			headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			headCell.setVerticalAlignment(Element.ALIGN_TOP);
			headCell.setColspan(1);
			headCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
			table.addCell(headCell);

			headCell = new PdfPCell(Image.getInstance(getTotalPage()));
			headCell.setBorder(-1);
			headCell.setRight(0);
			table.addCell(headCell);

			headCell = new PdfPCell();
			headCell.setBorder(-1);
			headCell.setColspan(4);
			// A full-width row carrying the receiving unit, the return number and the return date.
			headCell.setPhrase(
					new Paragraph(
							String.format(Lang.as("收货单位：%s　退货单号：%s　退货日期：%s"), head.getString("DeptName_"),
									head.getString("TBNo_"), head.getFastDate("TBDate_")),
							f10));

			table.addCell(headCell);

			headCell = new PdfPCell();
			headCell.setBorder(-1);
			headCell.setColspan(4);
			headCell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
			table.addCell(headCell);

			// Rows 0 to 8 cover the three rows built here; the table's top edge sits 20 units
			// below the page top.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

}
