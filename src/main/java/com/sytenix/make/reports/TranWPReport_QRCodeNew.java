/*
 * Renders one small label page per DataSet in the list given through setList, with a Code 128
 * barcode, a QR code and work-order text drawn by the page-end event. outputBody walks the list,
 * makes each DataSet the template's current data, adds the inherited body table and starts a new
 * page between entries. onEndPage then reads the head row of whatever DataSet is current when a
 * page closes. Because the two methods share this template state, the data switch must come before
 * the page break, so that the page of entry i ends while entry i is still current. The sum and
 * foot hooks add nothing.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

// 派工单标签
public class TranWPReport_QRCodeNew extends AbstractTranReport {
	/**
	 * Entries to print, one page each; setList replaces the whole list, and an empty list makes
	 * outputBody add nothing.
	 */
	private List<DataSet> list = new ArrayList<DataSet>();
	
	/**
	 * Sets a borderless 60 by 40 page with 5 on every margin; onEndPage sizes its table from these
	 * page and margin values.
	 */
	public TranWPReport_QRCodeNew(HttpServletResponse response) {
		super(response);
		
		super.setShowBorder(false);
		getTemplate().setPageWidth(60); // 毫米
		getTemplate().setPageHeight(40);
		getTemplate().setMarginLeft(5);
		getTemplate().setMarginRight(5);
		getTemplate().setMarginTop(5);
		getTemplate().setMarginBottom(5);
		getTemplate().setFileName(Lang.as("派工单"));
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// A single column keyed It with width 2 feeds createBodyTable; the visible label content
		// is drawn in onEndPage instead.
		template.addColumn(new StringColumn("It", "", 2));
	}

	@Override
	public void outputBody(Document document, DataSet summary) throws DocumentException, IOException {
		for(int i = 0; i< getList().size(); i++) { // 分多笔处理
			// Must come before newPage below, since onEndPage reads the template's current DataSet
			// when this entry's page closes.
			getTemplate().setDataSet(getList().get(i));
			
			PdfPTable table = createBodyTable(getTemplate().getColumns(), getList().get(i));
			outputTableSum(table);
			document.add(table);
			
			// No break follows the last entry, so no trailing empty page is started.
			if (i != getList().size() - 1) {			
				// outputReportFoot returns null here, so the null check skips adding anything.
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
        	Font feetFont11 = new Font(getChineseFont(), 8, Font.NORMAL);
        	
        	// Every field below comes from the head row of the DataSet that outputBody made
        	// current.
        	DataRow dataRow = getTemplate().dataSet().head();
        	// 打印条码及二维码
        	PdfPTable table = new PdfPTable(2);
        	table.getDefaultCell().setMinimumHeight(5);
        	// writeSelectedRows needs an absolute width: the page width minus both side margins,
        	// split 20:30, so the left column gets 40% and the right 60%.
        	table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
    		table.setWidths(new int[] { 20, 30 });
    		
    		PdfPCell cell2 = new PdfPCell();
    		cell2.setBorder(PdfPCell.UNDEFINED);
    		cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
    		cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
        	cell2.setColspan(1);
        	cell2.setRowspan(2);
    		// Department name, spanning the first two rows of the left column.
    		cell2.setPhrase(new Paragraph(dataRow.getString("DeptName_"), feetFont11));
    		table.addCell(cell2);
    		
    		// 打印条码
    		Barcode128 code128 = new Barcode128();
    		code128.setCode(dataRow.getString("TBNo_"));
    		// The bars encode TBNo_ alone while the printed caption adds the lot; for example,
    		// TBNo_ WP1 with LotNo_ 3 gives the caption WP1-3.
    		code128.setAltText(dataRow.getString("TBNo_") + "-" + dataRow.getString("LotNo_"));
    		code128.setBarHeight(25);
    		Image img = code128.createImageWithBarcode(writer.getDirectContent(), null, null);
    		// Caps the image width at 92 while allowing its full height, so the barcode fits the
    		// right column.
    		img.scaleToFit(92, img.getHeight());
    		img.setBorderColor(BaseColor.RED);       
    		img.setBackgroundColor(BaseColor.RED);	
    		img.setAlignment(Image.LEFT);
    		// false keeps the barcode image at its own size instead of stretching it to the cell.
    		PdfPCell cell13 = new PdfPCell(img, false);
    		cell13.setColspan(1);
    		cell13.setRowspan(3);
    		cell13.setBorder(PdfPCell.UNDEFINED);
    		cell13.setVerticalAlignment(Element.ALIGN_TOP);
    		cell13.setHorizontalAlignment(Element.ALIGN_TOP);
    		table.addCell(cell13);   		
    		
    		PdfPCell cell11 = new PdfPCell();
    		cell11.setBorder(PdfPCell.UNDEFINED);
    		cell11.setHorizontalAlignment(Element.ALIGN_CENTER);
    		cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
    		cell11.setColspan(1);
    		// WPDate_ goes under the department name in the left column.
    		cell11.setPhrase(new Paragraph(dataRow.getFastDate("WPDate_").toString(), feetFont8));
    		table.addCell(cell11);
    		
    		// 打印二维码
    		String rul = String.join("/", dataRow.getString("Host_"), "i." + dataRow.getString("QRCode_"));
    		BarcodeQRCode qrcode = new BarcodeQRCode(rul, 300, 300, null);
    		img = qrcode.getImage();
    		img.setBorderColor(BaseColor.RED);       
    		img.setBackgroundColor(BaseColor.RED);	
    		img.setAlignment(Image.LEFT);
    		// true scales the 300 by 300 QR image to fit its left-column cell, which spans three
    		// rows.
    		PdfPCell cell8 = new PdfPCell(img, true);
    		cell8.setColspan(1);
    		cell8.setRowspan(3);
    		cell8.setBorder(PdfPCell.UNDEFINED);
    		cell8.setVerticalAlignment(Element.ALIGN_TOP);
    		cell8.setHorizontalAlignment(Element.ALIGN_TOP);
    		table.addCell(cell8);
    		
    		PdfPCell cell9 = new PdfPCell();
    		cell9.setBorder(PdfPCell.UNDEFINED);
    		cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell9.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell9.setColspan(1);
    		cell9.setPhrase(new Paragraph(Lang.as("号/序：") + dataRow.getString("OrdNo_") + "-" + dataRow.getString("OrdIt_"), feetFont8));
    		table.addCell(cell9);
    		
    		String itemDesc = dataRow.getString("Desc_") + "，" + dataRow.getString("Spec_");
    		// Description and spec, joined by a full-width comma, are cut to 35 characters
    		// starting at position 1 to keep the line short on the small label.
    		if (itemDesc.length() > 35) 
    			itemDesc = Utils.copy(itemDesc, 1, 35);
    		PdfPCell cell5 = new PdfPCell();
    		cell5.setBorder(PdfPCell.UNDEFINED);
    		cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell5.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell5.setColspan(1);
    		cell5.setPhrase(new Paragraph(Lang.as("品名规格：") + itemDesc, feetFont8));
    		table.addCell(cell5);
    		
    		PdfPCell cell12 = new PdfPCell();
    		cell12.setBorder(PdfPCell.UNDEFINED);
    		cell12.setHorizontalAlignment(Element.ALIGN_LEFT);
    		cell12.setVerticalAlignment(Element.ALIGN_LEFT);
    		cell12.setColspan(1);
    		// WPNum is shown with at most two decimals and no trailing zeros: 12.5 with unit kg
    		// prints 12.5/kg, and 3.0 prints 3.
    		cell12.setPhrase(new Paragraph(String.format(Lang.as("派工数量：%s/%s"), Utils.formatFloat("#.##", dataRow.getDouble("WPNum")), dataRow.getString("Unit_")), feetFont8));
    		table.addCell(cell12);
    		
    		// Draws rows 0 to 8, which takes in every row built above, at the left margin with the
    		// table's top 10 units below the page's top edge, onto the direct content rather than
    		// into the document flow.
    		table.writeSelectedRows(0, 8, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
		} catch (Exception de) {
			// Any failure is rethrown wrapped in ExceptionConverter, an unchecked iText exception,
			// because this event method declares no checked exceptions.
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
