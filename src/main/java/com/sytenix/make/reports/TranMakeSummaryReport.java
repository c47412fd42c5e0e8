/*
 * Builds a PDF production summary report with one number column per entry of the head row's "set"
 * string, plus summary, completion-time and remark rows at the foot of the table. The constructor
 * fixes page size and margins. initColumns builds the columns from the first backtick-separated
 * part of each set entry, suffixed with "~" and the head's Issue when Issue is non-empty.
 * outputTableSum derives the same keys, so its rows line up column for column. onEndPage draws a
 * two-row header with company, title, page count, customer, issue and preparer from the head row.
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

public class TranMakeSummaryReport extends AbstractTranReport {
	private final String page;

	/**
	 * page picks the layout: "A3_H" and "A3_V" both set 420 by 297, and only "A3_V" also turns
	 * broadwise on; any other value keeps the template's default size and turns broadwise on.
	 */
	public TranMakeSummaryReport(HttpServletResponse response, String page) {
		super(response);
		this.page = page;
		getTemplate().setMarginTop(65);
		if ("A3_H".equals(page)) {
			getTemplate().setPageWidth(420);
			getTemplate().setPageHeight(297);
		} else if ("A3_V".equals(page)) {
			getTemplate().setPageWidth(420);
			getTemplate().setPageHeight(297);
			getTemplate().setBroadwise(true);
		} else {
			getTemplate().setBroadwise(true);
		}
		getTemplate().setMarginLeft(10);
		getTemplate().setMarginRight(10);
		getTemplate().setMarginBottom(10);
		getTemplate().setFileName(Lang.as("生产汇总表"));
	}

	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", Lang.as("序"), 4));
		template.addColumn(new StringColumn("Desc_", Lang.as("品名规格"), 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", Lang.as("生产数量"), 5));
		// The columns after Num_ come from the head's "set" string, so the head must be filled
		// before columns are built; after the brackets are stripped, it is split on commas into
		// entries such as "A`x`y".
		DataRow record = getTemplate().dataSet().head();
		String str = record.getString("set").replace("[", "").replace("]", "");
		String[] set = str.split(",");
		for (String manageNo : set) {
			// Part 0 of each entry, trimmed, is both the field name and the column title, so "
			// B`z" gives field and title "B".
			String filed = manageNo.split("`")[0].trim();
			String name = manageNo.split("`")[0].trim();
			// With a non-empty Issue the field gets a "~" suffix while the title stays plain, e.g.
			// code "A" and Issue "5" give field "A~5" titled "A".
			if (!Utils.isEmpty(record.getString("Issue")))
				filed = manageNo.split("`")[0].trim() + "~" + record.getString("Issue");
			// Entry columns are 5 wide when page equals "A3" and 6 wide for any other value.
			if ("A3".equals(page))
				template.addColumn(new NumberColumn(filed, name, 5));
			else
				template.addColumn(new NumberColumn(filed, name, 6));
		}

	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell1 = createDataCell();
		DataSet dataSet = getTemplate().dataSet();
		DataRow record = dataSet.head();
		// SumRecord totals each added field over all rows of the data set; the field keys are
		// built exactly as in initColumns so that the totals match the printed columns.
		SumRecord sum = new SumRecord(dataSet);
		sum.addField("Num_");
		String str = record.getString("set").replace("[", "").replace("]", "");
		String[] set = str.split(",");
		for (String manageNo : set) {
			if (!Utils.isEmpty(record.getString("Issue")))
				sum.addField(manageNo.split("`")[0].trim() + "~" + record.getString("Issue"));
			else
				sum.addField(manageNo.split("`")[0].trim());
		}
		sum.run();

		// 合计行
		cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell1.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
		// The label spans two cells, covering the "序" and "品名规格" columns, so the next cell falls
		// under Num_.
		cell1.setColspan(2);
		tableBody.addCell(cell1);

		cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell1.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell1.setColspan(1);
		tableBody.addCell(cell1);

		// One total per set entry, in entry order, keyed with the same "~Issue" rule used when the
		// fields were added, formatted to at most two decimals.
		for (String manageNo : set) {
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			if (!Utils.isEmpty(record.getString("Issue"))) {
				sum.addField(manageNo.split("`")[0].trim());
				cell1.setPhrase(new Paragraph(
						Utils.formatFloat("#.##",
								sum.getDouble(manageNo.split("`")[0].trim() + "~" + record.getString("Issue"))),
						getFont10()));
			} else
				cell1.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble(manageNo.split("`")[0].trim())),
						getFont10()));
			cell1.setColspan(1);
			tableBody.addCell(cell1);
		}
		// 完成时间行

		PdfPCell cell21 = createDataCell();
		// The completion-time row uses its own cell for the label and the blank under Num_, but
		// reuses cell1 for the per-entry values.
		cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell21.setPhrase(new Paragraph(Lang.as("完成时间"), getFont10()));
		cell21.setColspan(2);
		tableBody.addCell(cell21);

		cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell21.setPhrase(new Paragraph(" ", getFont10()));
		cell21.setColspan(1);
		tableBody.addCell(cell21);

		for (String manageNo : set) {
			// Part 1 of each entry is the completion time, so every entry needs at least one
			// backtick, or the index access throws.
			String date = manageNo.split("`")[1].trim();
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			// Only characters 5 to 9 (zero-based) are printed, so each time string must be at
			// least 10 characters long, or substring throws.
			cell1.setPhrase(new Paragraph(date.substring(5, 10), getFont10()));
			cell1.setColspan(1);
			tableBody.addCell(cell1);
		}
		// 备注行

		PdfPCell cell31 = createDataCell();
		cell31.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell31.setPhrase(new Paragraph(Lang.as("备注"), getFont10()));
		cell31.setColspan(2);
		tableBody.addCell(cell31);

		cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell21.setPhrase(new Paragraph(" ", getFont10()));
		cell21.setColspan(1);
		tableBody.addCell(cell21);

		for (String manageNo : set) {
			String[] arr = manageNo.split("`");
			String remark = "";
			// Part 2 is an optional remark; an entry with only two parts prints an empty cell.
			if (arr.length > 2) {
				remark = arr[2].trim();
			}
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setPhrase(new Paragraph(remark, getFont10()));
			cell1.setColspan(1);
			tableBody.addCell(cell1);
		}
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// No separate foot table is produced; the rows added in outputTableSum serve as the foot.
		return null;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font f11 = new Font(this.getChineseFont(), 11, Font.NORMAL);
			Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
			// Runs at the end of each page, so every page repeats the header from the current data
			// set's head row.
			DataRow head = this.getTemplate().dataSet().head();
			// table1 配置打印模板
			PdfPTable table1 = new PdfPTable(5);
			table1.getDefaultCell().setMinimumHeight(5.0f);
			table1.setTotalWidth(
					document.getPageSize().getWidth() - getTemplate().getMarginLeft() - (getTemplate().getMarginRight()));
			// Five relative widths: the title spans the first three, the page number takes the
			// fourth and the total-page image the fifth; the second row holds reviewer, customer,
			// issue and a two-column preparer cell.
			table1.setWidths(new int[] { 15, 15, 15, 2, 2 });
			// 报表名
			PdfPCell cell1 = new PdfPCell();
			cell1.setBorder(-1);
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setColspan(3);
			cell1.setPaddingLeft(40);
			// The title is the company name directly followed by the file name set in the
			// constructor.
			cell1.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f16));
			table1.addCell(cell1);
			// 页码
			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(-1);
			cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
			table1.addCell(cell2);
			// 页码总数
			PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
			// The total-page count is drawn from the image returned by getTotalPage(), placed
			// right after the "第N页 ," text.
			cell3.setBorder(-1);
			cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell3.setRight(0);
			table1.addCell(cell3);
			// 审核人
			PdfPCell cell4 = new PdfPCell();
			cell4.setColspan(1);
			cell4.setPaddingTop(10f);
			cell4.setBorder(-1);
			cell4.setPhrase(new Paragraph(Lang.as("审核："), f10));
			table1.addCell(cell4);
			// 客户
			PdfPCell cell5 = new PdfPCell();
			cell5.setColspan(1);
			cell5.setPaddingTop(10f);
			cell5.setBorder(-1);
			cell5.setPhrase(new Paragraph(String.format(Lang.as("客户：%s"), head.getString("CusName_")), f11));
			table1.addCell(cell5);
			// 期号
			PdfPCell cell6 = new PdfPCell();
			cell6.setColspan(1);
			cell6.setPaddingTop(10f);
			cell6.setBorder(-1);
			cell6.setPhrase(new Paragraph(String.format(Lang.as("期号：%s"), head.getString("Issue")), f11));
			table1.addCell(cell6);
			// 制表人
			PdfPCell cell7 = new PdfPCell();
			cell7.setColspan(2);
			cell7.setPaddingLeft(-30f);
			cell7.setPaddingTop(10f);
			cell7.setBorder(-1);
			cell7.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), f10));
			table1.addCell(cell7);
			// The header is written at absolute position, 20 units below the page top at the left
			// margin; the top margin of 65 keeps body content below it.
			table1.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception de) {
			// ExceptionConverter wraps checked exceptions from fonts, images or layout as an
			// unchecked exception, since onEndPage cannot declare them.
			throw new ExceptionConverter(de);
		}
	}
}
