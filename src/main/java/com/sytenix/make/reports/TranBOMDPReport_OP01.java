/*
 * Lays out a work-report document as a PDF without prices; the quantity is what gets totalled.
 * initColumns defines five body columns. outputTableSum appends a row that sums Num_.
 * outputReportFoot builds the signature footer with a receiver field. onEndPage writes a
 * five-column header at the top of the page, with a QR code from QRCode_, the title, page numbers,
 * a Code128 barcode of TBNo_, the reporting department, the date and the transfer department.
 * Every part reads the template data set head row. The 120-point top margin set in the constructor
 * keeps the body below that header.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBOMDPReport_OP01 extends AbstractTranReport {

	public TranBOMDPReport_OP01(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName(Lang.as("报工单"));
		getTemplate().setMarginTop(120);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Relative widths 2+17+3+3+10 = 35. outputTableSum must fill exactly these five columns.
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 17).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = this.createDataCell();
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		// Only Num_ is summed, across every row of the template's data set.
		sum.addField("Num_");
		sum.run();
		// 合计行数据
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		cell.setColspan(2);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		tableBody.addCell(cell);

		// The cell object is reused, so colspan and alignment must be reset after the label or
		// each later cell would span two columns.
		cell.setColspan(1);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Five columns. FootRemark spans the first row, then come 审核, 收货人, a blank, 打印 with
		// PrintUser_ and 制单 with AppUser_. The order of the last two is the reverse of the other
		// work-report layout.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(-1);
		DataRow head = dataSet.head();

		cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
		cell.setPaddingTop(6);
		cell.setColspan(5);
		table.addCell(cell);

		// Only colspan is reset; padding-top 6 stays on the reused cell for the signature row.
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("收货人："), getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
		table.addCell(cell);

		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
			DataRow head = this.getTemplate().dataSet().head();
			// 参数部分
			PdfPTable table = new PdfPTable(5);
			table.getDefaultCell().setMinimumHeight(5);
			// An explicit total width is required for writeSelectedRows. Page width minus both
			// margins matches the body width.
			float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight();
			table.setTotalWidth(totalWidth);

			// Relative widths 7:17:16:12:4, out of 56. The narrow first column holds the QR code
			// down five rows.
			table.setWidths(new int[] { 7, 17, 16, 12, 4 });
			// The QR content comes from the head field QRCode_, requested at 80 by 80.
			BarcodeQRCode barcodeQRCode = new BarcodeQRCode(head.getString("QRCode_"), 80, 80, null);
			Image image1 = barcodeQRCode.getImage();
			image1.setBorderColor(BaseColor.RED);
			image1.setBackgroundColor(BaseColor.RED);
			image1.setAlignment(Element.ALIGN_LEFT);
			// The true flag fits the image to the cell, so the QR size follows the first column's
			// width.
			PdfPCell cell01 = new PdfPCell(image1, true);
			cell01.setColspan(1);
			cell01.setRowspan(5);
			cell01.setPaddingTop(-3);
			cell01.setBorder(-1);
			cell01.setHorizontalAlignment(Element.ALIGN_TOP);
			cell01.setVerticalAlignment(Element.ALIGN_LEFT);
			table.addCell(cell01);
			// 报表名称
			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(-1);
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_CENTER);
			cell2.setColspan(2);
			cell2.setRowspan(2);
			Paragraph cell2Paragraph2 = new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(),
					f16);
			cell2.setPhrase(cell2Paragraph2);
			table.addCell(cell2);
			// 参数1
			PdfPCell cell11 = new PdfPCell();
			cell11.setBorder(-1);
			cell11.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + "  OP01-A4", f8));
			cell11.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell11.setColspan(4);
			table.addCell(cell11);

			// 页数
			PdfPCell cell104 = new PdfPCell();
			cell104.setBorder(-1);
			cell104.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell104.setVerticalAlignment(Element.ALIGN_TOP);
			cell104.setPaddingRight(-10);
			// Current page number; the total follows in the next cell as an image made from
			// getTotalPage().
			cell104.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
			table.addCell(cell104);
			// 总页数
			PdfPCell cell05 = new PdfPCell(Image.getInstance(this.getTotalPage()));
			cell05.setBorder(-1);
			cell05.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell05.setPaddingRight(-5);
			table.addCell(cell05);

			// 参数2、3
			PdfPCell cell06 = new PdfPCell();
			cell06.setBorder(-1);
			cell06.setColspan(2);
			cell06.setRowspan(3);
			cell06.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell06.setVerticalAlignment(Element.ALIGN_TOP);
			cell06.setMinimumHeight(8);
			cell06.setPhrase(new Paragraph("", f8));
			table.addCell(cell06);// 注意这里补入了一个空白单元格

			// 条码
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_"));
			// Encodes TBNo_ with a bar height of 12, drawn through the under-content canvas, and
			// spans two columns over three rows.
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			PdfPCell cell07 = new PdfPCell();
			cell07.setBorder(-1);
			cell07.setColspan(2);
			cell07.setRowspan(3);
			cell07.setImage(image);
			table.addCell(cell07);
			// 报工部门
			PdfPCell cell71 = new PdfPCell();
			cell71.setBorder(-1);
			cell71.setColspan(2);
			String text1 = String.format(Lang.as("报工部门：%s"), head.getString("DeptName_"));
			cell71.setPhrase(new Paragraph(text1, f10));
			table.addCell(cell71);
			// 报工日期
			PdfPCell cell08 = new PdfPCell();
			cell08.setBorder(-1);
			cell08.setColspan(1);
			String text08 = String.format(Lang.as("报工日期：%s"), head.getFastDate("TBDate_"));
			cell08.setPhrase(new Paragraph(text08, f10));
			table.addCell(cell08);
			// 转至部门
			PdfPCell cell09 = new PdfPCell();
			cell09.setBorder(-1);
			cell09.setColspan(2);
			// TakeDeptName_ is the department the report is passed on to; it is shown only in this
			// layout.
			String text09 = String.format(Lang.as("转至部门：%s"), head.getString("TakeDeptName_"));
			cell09.setPhrase(new Paragraph(text09, f10));
			table.addCell(cell09);

			PdfPCell cell91 = new PdfPCell();
			cell91.setBorder(-1);
			cell91.setColspan(5);
			cell91.setPhrase(new Paragraph(String.format(Lang.as("备注说明 ：%s"), head.getString("Remark_")), f10));
			table.addCell(cell91);

			// Rows 0–9 are written with the top edge 20 points below the page top, above the body
			// that starts at the 120-point margin.
			table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20.0f, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}

	}
}
