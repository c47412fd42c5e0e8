/*
 * Prints one production serial-number label per DataSet in the list given through setList, on 60
 * by 40 pages. outputBody makes each DataSet the template's current data, adds the inherited body
 * table and breaks to a new page between entries. onEndPage, fired as each page closes, draws the
 * visible label from the current row of that DataSet. Because both methods share the template's
 * data, the switch to entry i must happen before its page ends. The label holds the department, a
 * title, the date, the serial number, a QR code, the order line, the item name, two quantities and
 * an It_ marker line.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

// 生产序列号打印
public class TranWPReport_SN_QRCode extends AbstractTranReport {
	/**
	 * Entries to print, one page each; an empty list means outputBody adds no content pages.
	 */
	private List<DataSet> list = new ArrayList<DataSet>();
	
	/**
	 * Borderless page, 60 by 40 with 5 on each margin; onEndPage derives the table width from
	 * these values.
	 */
	public TranWPReport_SN_QRCode(HttpServletResponse response) {
		super(response);
		
		super.setShowBorder(false);
		getTemplate().setPageWidth(60); // 毫米
		getTemplate().setPageHeight(40);
		getTemplate().setMarginLeft(5);
		getTemplate().setMarginRight(5);
		getTemplate().setMarginTop(5);
		getTemplate().setMarginBottom(5);
		getTemplate().setFileName(Lang.as("生产序列号"));
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// One column keyed It of width 2 for the body table; the label content comes from
		// onEndPage.
		template.addColumn(new StringColumn("It", "", 2));
	}

	@Override
	public void outputBody(Document document, DataSet summary) throws DocumentException, IOException {
		for(int i = 0; i< getList().size(); i++) { // 分多笔处理
			DataSet dataNext = getList().get(i);
			// Set before the page break below so that onEndPage reads this entry while its page
			// closes.
			getTemplate().setDataSet(dataNext);
			
			PdfPTable table = createBodyTable(getTemplate().getColumns(), getList().get(i));
			outputTableSum(table);
			document.add(table);
			
			// Skipping the break after the last entry avoids starting a blank trailing page.
			if (i != getList().size() - 1) {			
				// outputReportFoot returns null, so nothing is added here.
				PdfPTable tableSum = this.outputReportFoot(summary);
				if (tableSum != null)
					document.add(tableSum);
				document.newPage(); // 手动换页
			}
		}
	}
	
	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 此处什么也不做		
	}

	@Override
	public PdfPTable outputReportFoot(DataSet summary) {
		// 此处什么也不做
		return null;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
        try {
        	Font feetFont8 = new Font(getChineseFont(), 8, Font.NORMAL);
        	Font feetFont10 = new Font(getChineseFont(), 10, Font.NORMAL);
        	
        	// Fields are read from the current row of the DataSet that outputBody made current,
        	// not from a head row.
        	DataSet dataSet = getTemplate().dataSet();
        	
        	// 打印标签
        	PdfPTable table = new PdfPTable(2);
        	table.getDefaultCell().setMinimumHeight(5);
        	// writeSelectedRows needs an absolute width: the page width minus the side margins,
        	// split 20:30 (40% left, 60% right).
        	table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
    		table.setWidths(new int[] { 20, 30 });
    		
    		PdfPCell cell01 = new PdfPCell();
    		cell01.setBorder(PdfPCell.UNDEFINED);
    		cell01.setHorizontalAlignment(Element.ALIGN_CENTER);
    		cell01.setVerticalAlignment(Element.ALIGN_BOTTOM);
    		cell01.setColspan(1);
    		cell01.setRowspan(2);
    		// Department name, spanning the first two rows of the left column.
    		cell01.setPhrase(new Paragraph(dataSet.getString("DeptName_"), feetFont10));
    		table.addCell(cell01);
    		
    		// 打印标题
    		PdfPCell cell02 = new PdfPCell();
    		cell02.setColspan(1);
    		cell02.setRowspan(2);
    		cell02.setBorder(PdfPCell.UNDEFINED);
    		cell02.setVerticalAlignment(Element.ALIGN_TOP);
    		cell02.setHorizontalAlignment(Element.ALIGN_CENTER);
    		// The title spans the first two rows of the right column, opposite the department
    		// name.
    		cell02.setPhrase(new Paragraph("生产序列号", feetFont10));
    		table.addCell(cell02);    		
    		
    		PdfPCell cell03 = new PdfPCell();
    		cell03.setBorder(PdfPCell.UNDEFINED);
    		cell03.setHorizontalAlignment(Element.ALIGN_CENTER);
    		cell03.setVerticalAlignment(Element.ALIGN_BOTTOM);
    		cell03.setColspan(1);
    		// WPDate_ goes under the department name in the left column.
    		cell03.setPhrase(new Paragraph(dataSet.getFastDate("WPDate_").toString(), feetFont8));
    		table.addCell(cell03);
    		
    		// 序列号
    		PdfPCell cell04 = new PdfPCell();
    		cell04.setBorder(PdfPCell.UNDEFINED);
    		cell04.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell04.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell04.setColspan(1);
    		// Serial_No_ sits in the right column under the title.
    		String serialNo = dataSet.getString("Serial_No_");
    		cell04.setPhrase(new Paragraph(serialNo, feetFont8));
    		table.addCell(cell04);
    		
    		// 打印二维码
    		BarcodeQRCode qrcode = new BarcodeQRCode(dataSet.getString("QRCode_"), 300, 300, null);
    		Image img = qrcode.getImage();
    		img.setBorderColor(BaseColor.RED);       
    		img.setBackgroundColor(BaseColor.RED);	
    		img.setAlignment(Image.LEFT);
    		PdfPCell cell05 = new PdfPCell(img, true);
    		cell05.setColspan(1);
    		cell05.setRowspan(3);
    		cell05.setBorder(PdfPCell.UNDEFINED);
    		cell05.setVerticalAlignment(Element.ALIGN_TOP);
    		cell05.setHorizontalAlignment(Element.ALIGN_TOP);
    		table.addCell(cell05);
    		
    		PdfPCell cell06 = new PdfPCell();
    		cell06.setBorder(PdfPCell.UNDEFINED);
    		cell06.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell06.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell06.setColspan(1);
    		// Order number and line joined by a hyphen, for example OrdNo_ A1 and OrdIt_ 2 give
    		// A1-2.
    		cell06.setPhrase(new Paragraph(Lang.as("订单：") + dataSet.getString("OrdNo_") + "-" + dataSet.getString("OrdIt_"), feetFont8));
    		table.addCell(cell06);
    		
    		String itemDesc = dataSet.getString("DescSpec_");
    		// DescSpec_ is trimmed to 35 characters from position 1 so the name fits on the small
    		// label.
    		if (itemDesc.length() > 35)
    			itemDesc = Utils.copy(itemDesc, 1, 35);
    		PdfPCell cell07 = new PdfPCell();
    		cell07.setBorder(PdfPCell.UNDEFINED);
    		cell07.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell07.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell07.setColspan(1);
    		cell07.setPhrase(new Paragraph(Lang.as("品名：") + itemDesc, feetFont8));
    		table.addCell(cell07);
    		
    		PdfPCell cell08 = new PdfPCell();
    		cell08.setBorder(PdfPCell.UNDEFINED);
    		cell08.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell08.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell08.setColspan(1);
    		// Both quantities use at most two decimals with no trailing zeros; for example,
    		// StepNum_ 5.0 and WPNum_ 20.5 fill the two placeholders with 5 and 20.5.
    		String msg = String.format(
    				Lang.as("数量：%s，派工：%s"), 
    				Utils.formatFloat("#.##", dataSet.getDouble("StepNum_")), 
    				Utils.formatFloat("#.##", dataSet.getDouble("WPNum_"))
    		);
    		cell08.setPhrase(new Paragraph(msg, feetFont8));
    		table.addCell(cell08);
    		
    		PdfPCell cell09 = new PdfPCell();
    		cell09.setBorder(PdfPCell.UNDEFINED);
    		cell09.setHorizontalAlignment(Element.ALIGN_CENTER);
    		cell09.setVerticalAlignment(Element.ALIGN_MIDDLE);
    		// This cell spans both columns as the last row; the negative top padding lifts the It_
    		// marker toward the rows above, and the left padding shifts it 45 units right.
    		cell09.setPaddingTop(-22f);
    		cell09.setPaddingLeft(45f);
    		cell09.setColspan(2);
    		// For example, It_ 7 prints as -- 7 --.
    		cell09.setPhrase(new Paragraph(String.format("-- %s --", dataSet.getString("It_")), feetFont8));
    		table.addCell(cell09);

    		// Draws rows 0 to 8, covering every row built above, at the left margin, 10 units
    		// below the page's top edge, onto the direct content.
    		table.writeSelectedRows(0, 8, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
		} catch (Exception de) {
			// Wraps any failure in the unchecked ExceptionConverter, since this event method
			// cannot throw checked exceptions.
			throw new ExceptionConverter(de);
		}
	}

	public List<DataSet> getList() {
		return list;
	}

	public void setList(List<DataSet> list) {
		// Replaces the list; it must be set before the document body is written.
		this.list = list;
	}
}
