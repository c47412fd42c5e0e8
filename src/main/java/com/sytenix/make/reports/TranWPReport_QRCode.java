/*
 * Prints one borderless dispatch sheet per DataSet in a list, each on its own small page with a QR
 * code. The caller fills the list through setList. outputBody then sets each DataSet on the
 * template in turn, adds its one-column body and starts a new page. When each page ends, onEndPage
 * reads the head row of whichever DataSet is current and draws the order details and the QR code
 * at the top. The summary and footer hooks are overridden to output nothing.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranWPReport_QRCode extends AbstractTranReport {
	/**
	 * Each DataSet becomes a separate sheet; outputBody iterates this list rather than the dataSet
	 * it is handed.
	 */
	private List<DataSet> list = new ArrayList<DataSet>();
	
	/**
	 * Borders are turned off, and the page is set to 105 by 148 with narrow side margins; the file
	 * name is reused as the title suffix in onEndPage.
	 */
	public TranWPReport_QRCode(HttpServletResponse resp) {
		super(resp);
		super.setShowBorder(false);
		getTemplate().setPageWidth(105);
		getTemplate().setPageHeight(148);
		getTemplate().setMarginLeft(10);
		getTemplate().setMarginRight(10);
		getTemplate().setMarginBottom(20);
		getTemplate().setFileName(Lang.as("派工单"));
	}

	//生成列表
	@Override
	public void initColumns(PrintTemplate template) {
		// The body has only the It column, with an empty title, because the details are drawn in
		// the header.
		template.addColumn(new StringColumn("It", "", 2));
	}
	
	@Override
	public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
		// An empty list adds no body tables at all.
		for (int i = 0; i < this.getList().size(); i++) {
			// The template's data set must be switched before the page ends, because onEndPage
			// reads the head from getTemplate().dataSet().
			getTemplate().setDataSet(getList().get(i));
			PdfPTable tableBody = this.createBodyTable(getTemplate().getColumns(), getList().get(i));
			this.outputTableSum(tableBody);
			document.add(tableBody);
			
			// 检查打印列表中，当前的序号与最后一个是否相同
			if (i != getList().size() - 1) {
        		// outputReportFoot returns null here, so no footer is added; the null check keeps
        		// the loop correct if that changes.
        		PdfPTable tableSum = this.outputReportFoot(dataSet);
        		if (tableSum != null)
            		document.add(tableSum);
				// newPage fires onEndPage while item i is still current, and no new page is
				// started after the last item.
				document.newPage();  // 分页
			}
		}
	}
	
	// 不输出聚合行
	@Override
	public void outputTableSum(PdfPTable tableBody) {
	}
	
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Returning null removes the footer; outputBody skips adding it.
		return null;
	}

	/** 在每一页结束后对其头部执行特定的操作 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// Both fonts use the base class's Chinese font so the labels render.
			Font f15 = new Font(this.getChineseFont(), 15, Font.NORMAL);
			Font f11 = new Font(this.getChineseFont(), (float) 11.5, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			PdfPCell cell;
			PdfPTable table = new PdfPTable(1);
			table.getDefaultCell().setMinimumHeight(5);
			// This single column spans the page width minus the left and right margins of 10 each.
			float totalWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
			table.setTotalWidth(totalWidth);
			table.setWidths(new int[] {18});
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(1);
			cell.setPaddingBottom(20);        // 加大第一格底边与第二格顶边之间的拉开距离
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f15));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingBottom(10);
			cell.setPaddingLeft(10);
			// Each detail row indents 10 and leaves 10 below it, so the rows read as a spaced
			// list.
			cell.setPhrase(new Paragraph(Lang.as("派工单号：") + head.getString("TBNo_"), f11));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingBottom(10);
			cell.setPaddingLeft(10);
			cell.setPhrase(new Paragraph(String.format(Lang.as("派工部门：%s　派工日期：%s"),
					head.getString("DeptName_"),
					head.getFastDate("WPDate_")), f11));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingBottom(10);
			cell.setPaddingLeft(10);
			// OrdNo_ and OrdIt_ are joined with a hyphen; for example, order "A" line "3" prints
			// as "A-3".
			cell.setPhrase(new Paragraph("订单号/序：" + head.getString("OrdNo_") + "-" + head.getString("OrdIt_"), f11));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingBottom(10);
			cell.setPaddingLeft(10);
			cell.setPhrase(new Paragraph(Lang.as("管理编号：") + head.getString("ManageNo_"), f11));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingBottom(10);
			cell.setPaddingLeft(10);
			cell.setPhrase(new Paragraph(Lang.as("品名规格：") + head.getString("Desc_") + "，"
					+ head.getString("Spec_"), f11));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingBottom(10);
			cell.setPaddingLeft(10);
			// Both quantities go through the "#.##" pattern; the second one reads the head field
			// WPNum.
			cell.setPhrase(new Paragraph(String.format(Lang.as("生产数量：%s　　派工数量：%s"),
					Utils.formatFloat("#.##", head.getDouble("MakeNum_")),
					Utils.formatFloat("#.##", head.getDouble("WPNum"))), f11));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(1);
			cell.setPaddingLeft(10);
			// The last text row has no bottom padding, so the QR code sits directly under it.
			cell.setPhrase(new Paragraph(Lang.as("制程清单：") + head.getString("ProcNames"), f11));
			table.addCell(cell);
			
			String httpSite = head.getString("Host_");
			// The URL is built as Host_ + "/" + CorpNo_ + "/wpInfo?tbNo=" + TBNo_; for example, H,
			// C and T give "H/C/wpInfo?tbNo=T".
			String webSite = httpSite + "/" + head.getString("CorpNo_") + "/wpInfo?tbNo=" + head.getString("TBNo_");
			// The QR code encodes that URL at 180 by 180, with null for the encoding hints.
			BarcodeQRCode qrcode = new BarcodeQRCode(webSite, 180, 180, null);
			Image qrcodeImage = qrcode.getImage();
			qrcodeImage.setBorderColor(BaseColor.RED);
			qrcodeImage.setBackgroundColor(BaseColor.RED);
		    qrcodeImage.setAlignment(Image.ALIGN_CENTER);
			// The false argument keeps the image at its own size instead of scaling it to fit the
			// cell.
			cell = new PdfPCell(qrcodeImage, false);
			cell.setColspan(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setVerticalAlignment(Element.ALIGN_TOP);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(cell);
			
			// 将整个表格绘制到内容中
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
					writer.getDirectContent());
		} catch (Exception de) {
			// The checked iText and IO exceptions are wrapped, because onEndPage cannot declare
			// them.
			throw new ExceptionConverter(de);
		}
	}

	public List<DataSet> getList() {
		return list;
	}

	/**
	 * The list must be set before output starts; it is stored as the given reference.
	 */
	public void setList(List<DataSet> list) {
		this.list = list;
	}
	
}
