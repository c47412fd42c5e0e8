/*
 * Manages one-code-per-item barcodes in the partbarcode table for production order lines (OrdB)
 * and purchase order lines (PurB), keyed by corporation, document number TBNo_ and line It_. The
 * list methods join order headers to their lines and call existsBarcode and findIsPrint for each
 * line, reusing one scratch query that each helper clears before use. importBarcode adds one
 * barcode under a lock on the document line, and printTimes bumps the label counters that
 * findIsPrint later sums. saveBarcode and deleteTranBarcode add or remove scan rows in tranbarcode
 * and may mirror them into partserialnumber.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.Partbarcode;

// 一物一码
@Description("一物一码相关")
@Component
@Scope("prototype")
public class SvrPartBarcode extends CustomService {

	/**
	 * 获取制令单资料表数据
	 * 
	 * @return
	 * @throws DataValidateException
	 * @throws WorkingException
	 */
	public boolean search() throws DataValidateException, WorkingException {
		// Before listing barcodes, the production line must exist, be final, be scheduled (ToMK_ =
		// 1) and have MakeNum_ > 0. Each failed check throws WorkingException naming the document
		// and line.
		DataRow headIn = this.dataIn().head();

		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(tbNo));
		String it = headIn.getString("It_");
		DataValidateException.stopRun(Lang.as("订序不允许为空！"), "".equals(it));

		MysqlQuery quryOrd = new MysqlQuery(this);
		quryOrd.add("select * from %s", "OrdB");
		quryOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		quryOrd.open();
		if (quryOrd.eof()) {
			throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s 不存在，请确认！"), tbNo, it));
		}
		if (!quryOrd.getBoolean("Final_")) {
			throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s 还未生效，请先生效再执行此操作！"), tbNo, it));
		}
		if (quryOrd.getInt("ToMK_") != 1) {
			throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s 还未进行排产，请先排产再执行此操作！"), tbNo, it));
		}
		if (quryOrd.getDouble("MakeNum_") <= 0) {
			throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s 排产数量不允许小于或等于0，请确认！"), tbNo, it));
		}

		// The left join keeps barcodes that have no scan row; for those, Code comes back empty and
		// IsScan below becomes false.
		MysqlQuery query3 = new MysqlQuery(this);
		query3.add("select pb.*,tb.Barcode_ as Code,tb.OPNo_,tb.BCNo_,tb.AppDate_ as ScanTime_ from %s pb",
				"partbarcode");
		query3.add("left join %s tb on tb.CorpNo_='%s' and pb.CorpNo_=pb.CorpNo_ and pb.Barcode_=tb.Barcode_",
				"tranbarcode", getCorpNo());
		query3.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.It_='%s'", getCorpNo(), tbNo, it);
		// An optional Barcode_ in the request narrows the list to that single code.
		if (headIn.hasValue("Barcode_")) {
			query3.add("and pb.Barcode_='%s'", headIn.getString("Barcode_"));
		}
		query3.open();
		this.dataOut().appendDataSet(query3);
		// 判断序列号是否已经扫描
		while (dataOut().fetch()) {
			dataOut().setValue("IsScan", !"".equals(dataOut().getString("Code")));
			if (headIn.hasValue("export")) {
				// In export mode the site base is read again for every row, and a missing value
				// aborts the whole request. Example: site S, corp C1 and barcode B9 give
				// "S/C1/verify?c=B9".
				String site = ConfigReader.instance().getProperty("diaoyou.site", null);
				if (Utils.isEmpty(site)) {
					throw new WorkingException(Lang.as("获取钓友汇网址失败,请联系客服处理"));
				}
				String url = site + "/" + dataOut().getString("CorpNo_") + "/verify?c="
						+ dataOut().getString("Barcode_");
				dataOut().setValue("Address_", url);
			}
		}

		// query3 can be cleared and reused here because its rows were already copied into dataOut.
		// Integer.parseInt throws if It_ is not numeric, since the checks above only reject an
		// empty value.
		dataOut().head().setValue("IsPrint", findIsPrint(query3, tbNo, Integer.parseInt(it)));
		return true;
	}

	/**
	 * 获取制令单资料表数据
	 * 
	 * @return
	 */
	public boolean searchOD() {
		DataRow headIn = this.dataIn().head();

		// Conditions are collected on the BuildQuery before the select text is added. The date
		// range applies only when TBDate_From is present, and TBDate_To is then read with it.
		BuildQuery f = new BuildQuery(this);
		f.byField("h.CorpNo_", getCorpNo());
		if (headIn.hasValue("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		f.byField("b.ToMK_", 1);
		f.byParam("b.MakeNum_>0");
		f.byField("h.Final_", true);
		if (headIn.hasValue("TBNo_"))
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		if (headIn.hasValue("SearchText_")) {
			f.byLink(new String[] { "b.Desc_", "b.Spec_", "b.Remark_" }, headIn.getString("SearchText_"));
		}
		if (headIn.hasValue("ManageNo_")) {
			f.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
		}
		// The pb.Barcode_ filter depends on the partbarcode join added under the same condition
		// below, so the two branches must change together.
		if (headIn.hasValue("Barcode_")) {
			f.byField("pb.Barcode_", headIn.getString("Barcode_"));
		}

		f.add("select h.TBNo_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,b.Remark_");
		f.add("from %s h", "OrdH");
		f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
		if (headIn.hasValue("Barcode_")) {
			f.add("inner join %s pb on b.CorpNo_=pb.CorpNo_ and pb.TBNo_=b.TBNo_ and pb.It_=b.It_", "partbarcode");
		}
		f.setOrderText("order by h.TBNo_");
		MysqlQuery ds = f.openReadonly();
		// A single scratch query serves both per-row lookups, so each output row costs two extra
		// queries.
		MysqlQuery query8 = new MysqlQuery(this);
		while (ds.fetch()) {
			dataOut().append().copyRecord(ds.current(), new String[] {});
			dataOut().setValue("IsCreate", existsBarcode(query8, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
			dataOut().setValue("IsPrint", findIsPrint(query8, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
		}
		return true;
	}

	/**
	 * 获取采购单资料表数据
	 * 
	 * @return
	 */
	public boolean searchDA() {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("h.CorpNo_", getCorpNo());
		if (headIn.hasValue("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		f.byParam("b.Num_>0");
		f.byField("h.Final_", true);
		// Finish_ is filtered only when the caller sends it.
		if (headIn.hasValue("Finish_"))
			f.byField("b.Finish_", headIn.getInt("Finish_"));
		if (headIn.hasValue("TBNo_"))
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
		if (headIn.hasValue("SearchText_")) {
			f.byLink(new String[] { "b.Desc_", "b.Spec_", "b.Remark_" }, headIn.getString("SearchText_"));
		}
		if (headIn.hasValue("ManageNo_")) {
			f.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
		}
		if (headIn.hasValue("Barcode_")) {
			f.byField("pb.Barcode_", headIn.getString("Barcode_"));
		}

		// Num_ is the quantity still open: ordered minus received plus returned, e.g. 100 - 60 + 5
		// = 45. The b.Num_>0 filter tests the ordered quantity, so a fully received line can still
		// appear here with Num_ 0.
		f.add("select h.TBNo_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,(b.Num_-b.InNum_+b.RetNum_) as Num_,b.Remark_");
		f.add("from %s h", "PurH");
		f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
		if (headIn.hasValue("Barcode_")) {
			f.add("inner join %s pb on b.CorpNo_=pb.CorpNo_ and pb.TBNo_=b.TBNo_ and pb.It_=b.It_", "partbarcode");
		}
		f.setOrderText("order by h.TBNo_");
		MysqlQuery ds = f.openReadonly();
		MysqlQuery query7 = new MysqlQuery(this);
		while (ds.fetch()) {
			dataOut().append().copyRecord(ds.current(), new String[] {});
			dataOut().setValue("IsCreate", existsBarcode(query7, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
			dataOut().setValue("IsPrint", findIsPrint(query7, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
		}
		return true;
	}

	/**
	 * 获取采购单资料表数据
	 * 
	 * @return
	 * @throws DataValidateException
	 * @throws WorkingException
	 */
	public boolean searchDADetail() throws DataValidateException, WorkingException {
		DataRow headIn = this.dataIn().head();

		// Works like search, but for a purchase line: it checks existence, Final_ and Num_ > 0,
		// and has no scheduling check.
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), "".equals(tbNo));
		String it = headIn.getString("It_");
		DataValidateException.stopRun(Lang.as("采序不允许为空！"), "".equals(it));

		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "PurB");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.open();
		if (ds.eof()) {
			throw new WorkingException(String.format(Lang.as("采购单 %s，序 %s 不存在，请确认！"), tbNo, it));
		}

		if (!ds.getBoolean("Final_")) {
			throw new WorkingException(String.format(Lang.as("采购单 %s，序 %s 还未生效，请先生效再执行此操作！"), tbNo, it));
		}
		if (ds.getDouble("Num_") <= 0) {
			throw new WorkingException(String.format(Lang.as("采购单 %s，序 %s 数量不允许小于或等于0，请确认！"), tbNo, it));
		}

		// clear() resets the SQL, so the same query object can now load the barcode list.
		ds.clear();
		// For purchase lines the scan's ABNo_ is returned in place of the operator, shift and scan
		// time that search returns.
		ds.add("select pb.*,tb.Barcode_ as Code,tb.ABNo_ from %s pb", "partbarcode");
		ds.add("left join %s tb on tb.CorpNo_='%s' and pb.CorpNo_=pb.CorpNo_ and pb.Barcode_=tb.Barcode_", "tranbarcode",
				getCorpNo());
		ds.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.It_='%s'", getCorpNo(), tbNo, it);
		if (headIn.hasValue("Barcode_")) {
			ds.add("and pb.Barcode_='%s'", headIn.getString("Barcode_"));
		}
		ds.open();
		this.dataOut().appendDataSet(ds);

		// 判断序列号是否已经扫描
		while (dataOut().fetch()) {
			dataOut().setValue("IsScan", !"".equals(dataOut().getString("Code")));
		}

		// The rows of ds are already copied into dataOut, so findIsPrint may clear and reuse it.
		dataOut().head().setValue("IsPrint", findIsPrint(ds, tbNo, Integer.parseInt(it)));
		return true;
	}

	/**
	 * Limited to one row because only presence matters; returns true when the line has at least
	 * one barcode.
	 */
	private boolean existsBarcode(MysqlQuery ds, String tbNo, int it) {
		ds.clear();
		ds.setMaximum(1);
		ds.add("select * from %s", "partbarcode");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.openReadonly();
		return ds.eof() ? false : true;
	}

	/**
	 * Only the first barcode row of the line is read. printTimes updates every row of the line at
	 * once, so that row's counters stand for all of them. Example: small 0, big 1, security 0
	 * gives a sum of 1, so the result is true.
	 */
	private boolean findIsPrint(MysqlQuery ds, String tbNo, int it) {
		ds.clear();
		ds.setMaximum(1);
		ds.add("select * from %s", "partbarcode");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.openReadonly();
		if (ds.eof()) {
			return false;
		}

		int num = ds.getInt("SmallPrintTimes_") + ds.getInt("BigPrintTimes_") + ds.getInt("SecurityPrintTimes_");
		return num > 0 ? true : false;
	}

	/**
	 * 手动录入序列号
	 * 
	 * @param handle
	 * @param headIn
	 * @return
	 * @throws WorkingException
	 */
	@DataValidates({ //
			@DataValidate(value = "TBNo_", message = "单号不能为空！"), //
			@DataValidate(value = "It_", message = "单序不能为空！"), //
			@DataValidate(value = "TB_", message = "单别不能为空！"), //
			@DataValidate(value = "Barcode_", message = "防伪码不能为空！") //
	})
	public DataSet importBarcode(IHandle handle, DataRow headIn) throws WorkingException {
		// The DataValidates annotations above declare all four fields as required.
		String tbNo = headIn.getString("TBNo_");
		String it = headIn.getString("It_");
		String tb = headIn.getString("TB_");
		String barcode = headIn.getString("Barcode_");

		// The lock key is the corporation plus "TBNo-It", so imports into the same line run one at
		// a time while other lines proceed. If the lock is not obtained within the 3000 timeout, a
		// message is returned instead of an exception. Try-with-resources releases the lock on
		// every return and exception.
		try (Locker locker = new Locker(handle.getCorpNo(), String.join("-", tbNo, it))) {
			if (!locker.requestLock("导入商品序列号", 3000))
				return this.dataOut().setMessage(Lang.as("网络波动，导入超时，请重试！"));

			MysqlQuery body = new MysqlQuery(handle);
			// TB_ equal to the MK type name selects OrdB; any other value selects PurB.
			body.add("select * from %s", tb.equals(TBType.MK.name()) ? "OrdB" : "PurB");
			body.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
			body.open();
			if (body.eof()) {
				throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s 不存在，请确认！"), tbNo, it));
			}

			// Capacity is MakeNum_ for production lines and the open quantity for purchase lines,
			// e.g. 10 - 4 + 1 = 7.
			int makeNum = tb.equals(TBType.MK.name()) ? body.getInt("MakeNum_")
					: body.getInt("Num_") - body.getInt("InNum_") + body.getInt("RetNum_");
			if (makeNum <= 0) {
				throw new WorkingException(String.format(Lang.as("单号 %s，序 %s 数量不允许小于或等于0，请确认！"), tbNo, it));
			}

			// 查询序列号已存在数量
			MysqlQuery query3 = new MysqlQuery(handle);
			query3.add("select count(*) as Num_ from %s", "partbarcode");
			query3.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
			query3.open();
			// The import is refused only when the existing count exactly equals the capacity.
			int num = query3.getInt("Num_");
			if (num == makeNum) {
				return this.dataOut().setMessage(Lang.as("商品数已经和防伪码数量一致，导入失败！"));
			}
			String partCode = body.getString("PartCode_");
			String desc = body.getString("Desc_");
			String spec = body.getString("Spec_");
			String unit = body.getString("Unit_");

			// The barcode value alone is the lookup key, so a code already used on any line is
			// rejected.
			EntityOne<Partbarcode> one = EntityOne.open(handle, Partbarcode.class, barcode);
			if (one.isPresent()) {
				return this.dataOut().setMessage(Lang.as("防伪码已经存在，导入失败！"));
			}
			one.orElseInsert(item -> {
				item.setBarcode_(barcode);
				item.setTBNo_(tbNo);
				// parseInt throws if It_ is not numeric.
				item.setIt_(Integer.parseInt(it));
				item.setPartCode_(partCode);
				item.setDesc_(desc);
				item.setSpec_(spec);
				item.setUnit_(unit);
			});

			// The newly inserted entity's dataset is returned as the result.
			return one.dataSet().disableStorage().setOk();
		}
	}

	/**
	 * Deletion is refused once any scan row exists for the line. Otherwise every barcode of the
	 * line is deleted and the deletion is written to the history log.
	 */
	public boolean deleteBarcode() throws DataValidateException, WorkingException {
		DataRow headIn = this.dataIn().head();

		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
		String it = headIn.getString("It_");
		DataValidateException.stopRun(Lang.as("序不允许为空！"), "".equals(it));

		MysqlQuery ds = new MysqlQuery(this);
		// Only the presence of a scan row matters, so one row is enough.
		ds.setMaximum(1);
		ds.add("select * from %s", "tranbarcode");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.open();
		if (!ds.eof()) {
			throw new WorkingException(String.format(Lang.as("订单 %s，订序 %s 已进行扫描，不允许删除！"), tbNo, it));
		}

		ds = new MysqlQuery(this);
		ds.add("select * from %s", "partbarcode");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.open();
		// Rows are deleted one at a time while fetching through the opened query.
		while (ds.fetch()) {
			ds.delete();
		}

		HistoryLevel.Year1.append(this,
				String.format(Lang.as("%s 删除了 %s-%s 的防伪码记录"), getSession().getUserName(), tbNo, it));

		return true;
	}

	public boolean getBarcodeData() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "".equals(tbNo));
		String it = headIn.getString("It_");
		DataValidateException.stopRun(Lang.as("订序不允许为空！"), "".equals(it));
		String tb = headIn.getString("TB_");
		// The line table is chosen from TB_ the same way as in importBarcode.
		String table = tb.equals(TBType.MK.name()) ? "OrdB" : "PurB";

		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select pb.*,b.Remark_,pi.IDCode_,pi.ListUP_");
		ds.add("from %s pb", "partbarcode");
		// The inner joins drop any barcode whose order line or PartInfo record is missing. If
		// every barcode is dropped, the "not yet generated" error below is raised.
		ds.add("inner join %s b on pb.CorpNo_=b.CorpNo_ and pb.TBNo_=b.TBNo_ and pb.It_=b.It_", table);
		ds.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
		ds.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.It_='%s'", getCorpNo(), tbNo, it);
		ds.openReadonly();
		if (ds.eof()) {
			throw new DataValidateException(
					String.format(Lang.as("订单 %s-%s 还未生成序列号，无法打印，请生成后再打印"), tbNo, it));
		}

		dataOut().appendDataSet(ds);

		while (dataOut().fetch()) {
			// DescSpec is "Desc_,Spec_" when Spec_ is non-empty, otherwise just Desc_.
			if (!"".equals(dataOut().getString("Spec_"))) {
				dataOut().setValue("DescSpec", dataOut().getString("Desc_") + "," + dataOut().getString("Spec_"));
			} else {
				dataOut().setValue("DescSpec", dataOut().getString("Desc_"));
			}

			// For small labels with a width of 18 or less, Remark_ goes on a new line after CRLF.
			// Wider text gets Remark_ after a full-width space, and DescLarge18 records which case
			// applied.
			if ("small".equals(headIn.getString("Type"))) {
				if (count(dataOut().getString("DescSpec")) <= 18) {
					dataOut().setValue("DescLarge18", false);
					dataOut().setValue("DescSpec",
							dataOut().getString("DescSpec") + "\r\n" + dataOut().getString("Remark_"));
				} else {
					dataOut().setValue("DescLarge18", true);
					dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "　" + dataOut().getString("Remark_"));
				}
			} else {
				// When no Type is sent and the width is 11 or less, a CRLF plus a full-width space
				// is appended. Any other non-small Type leaves DescSpec unchanged.
				if (count(dataOut().getString("DescSpec")) <= 11 && !headIn.hasValue("Type")) {
					dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "\r\n　");
				}
			}

			// BarcodeIt stores the row's record number within dataOut.
			dataOut().setValue("BarcodeIt", dataOut().recNo());
		}
		return true;
	}

	/**
	 * Estimates printed width: each character counted by isChinese is 1, each ASCII letter 0.6,
	 * each digit 0.5 (0.6 when there are more than 20 digits), and anything else 0. The total is
	 * rounded up. Example "螺丝,M6x20": 2 + 2×0.6 + 3×0.5 = 4.7, rounded up to 5.
	 */
	private int count(String str) {
		int enCharacter = 0,
				numberCharacter = 0,
				chCharacter = 0;
		for (int i = 0; i < str.length(); i++) {
			char tmp = str.charAt(i);
			if ((tmp >= 'A' && tmp <= 'Z') || (tmp >= 'a' && tmp <= 'z')) {
				enCharacter++;
			} else if (tmp >= '0' && tmp <= '9') {
				numberCharacter++;
			} else if (isChinese(tmp)) {
				chCharacter++;
			}
		}
		// The digit weight is chosen from the total digit count, so 21 digits weigh 21×0.6 = 12.6,
		// not 10.5.
		double numberLength = numberCharacter > 20 ? 0.6d : 0.5d;
		return Utils.ceil(chCharacter + numberCharacter * numberLength + enCharacter * 0.6d);
	}

	// 根据UnicodeBlock方法判断中文标点符号
	private boolean isChinese(char ch) {
		// Full-width and CJK punctuation are included, so a full-width comma counts as 1 while an
		// ASCII comma counts as 0.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
				ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
				ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
				ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
				ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
				ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
				ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
	}

	/**
	 * Returns the barcode's partbarcode row for the current corporation. A missing code goes
	 * through fail rather than throwing.
	 */
	public boolean searchBarcode() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		String barcode = headIn.getString("Barcode_");
		DataValidateException.stopRun(Lang.as("商品序列号不允许为空"), "".equals(barcode));

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select * from %s", "partbarcode");
		cdsTmp.add("where CorpNo_='%s' and Barcode_='%s' ", getCorpNo(), barcode);
		cdsTmp.open();
		if (cdsTmp.eof()) {
			return this.fail(String.format(Lang.as("商品序列号 %s 不存在"), barcode));
		}

		dataOut().appendDataSet(cdsTmp);
		return true;
	}

	/**
	 * A read-only pre-check that passes only while the corporation has no scan row for the
	 * barcode. saveBarcode repeats it because state can change between the two calls.
	 */
	public boolean checkBarcode() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		String barcode = headIn.getString("Barcode_");
		DataValidateException.stopRun(Lang.as("商品序列号不允许为空"), "".equals(barcode));

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select * from %s ", "tranbarcode");
		cdsTmp.add("where CorpNo_='%s' and Barcode_='%s' ", getCorpNo(), barcode);
		cdsTmp.open();
		if (!cdsTmp.eof()) {
			return this.fail(String.format(Lang.as("不允许重复扫描序列号 %s"), barcode));
		}
		return true;
	}

	public boolean saveBarcode() {
		DataRow headIn = this.dataIn().head();

		// 序列号
		String barcode = headIn.getString("Barcode_");
		// 制令单或采购单处理
		String tbNo = headIn.getString("TBNo_");
		int it = headIn.getInt("It_");
		// 制程代码
		String procCode = headIn.getString("ProcCode_");
		// 操作员工号
		String opNo = headIn.getString("OPNo_");
		String abNo = headIn.getString("ABNo_");

		// The duplicate check runs again at save time, so each barcode can be scanned once per
		// corporation, whatever the process code.
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select * from %s ", "tranbarcode");
		cdsTmp.add("where CorpNo_='%s' and Barcode_='%s' ", getCorpNo(), barcode);
		cdsTmp.open();
		if (!cdsTmp.eof()) {
			return this.fail(String.format(Lang.as("不允许重复扫描序列号 %s"), barcode));
		}

		// The new row is appended to the query just opened, and post() writes it.
		cdsTmp.append();
		cdsTmp.setValue("CorpNo_", getCorpNo());
		cdsTmp.setValue("TBNo_", tbNo);
		cdsTmp.setValue("It_", it);
		cdsTmp.setValue("Barcode_", barcode);
		cdsTmp.setValue("ProcCode_", procCode);
		cdsTmp.setValue("OPNo_", opNo);
		cdsTmp.setValue("ABNo_", abNo);
		cdsTmp.setValue("AppUser_", getUserCode());
		cdsTmp.setValue("AppDate_", new Datetime());
		cdsTmp.post();

		// The scan is mirrored into partserialnumber when ABNo_ is non-empty or the corporation
		// matches the hard-coded number.
		if (!"".equals(abNo) || ("204017").equals(getCorpNo())) {
			appendToPartSerial(tbNo, it, barcode);
		}
		return true;
	}

	/**
	 * Acts only if the barcode belongs to the given line in partbarcode. It inserts the serial for
	 * that part only if it is not already present, so repeated calls add nothing.
	 */
	private void appendToPartSerial(String tbNo, int it, String barcode) {
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partbarcode");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' and Barcode_='%s'", getCorpNo(), tbNo, it, barcode);
		ds.open();

		if (!ds.eof()) {
			String partCode = ds.getString("PartCode_");
			MysqlQuery ds2 = new MysqlQuery(this);
			ds2.add("select * from %s", "partserialnumber");
			ds2.add("where CorpNo_='%s'", getCorpNo());
			ds2.add("and PartCode_='%s' and SerialNumber_='%s'", partCode, barcode);
			ds2.open();

			if (ds2.eof()) {
				ds2.append();
				ds2.setValue("CorpNo_", getCorpNo());
				ds2.setValue("PartCode_", partCode);
				ds2.setValue("SerialNumber_", barcode);
				ds2.setValue("InsertDate_", new FastDate());
				ds2.post();
			}
		}
	}

	/**
	 * TBNo_ is required, and every other supplied field narrows the match. All matching scan rows
	 * are deleted, so omitting Barcode_ removes every matching scan on the document.
	 */
	public boolean deleteTranBarcode() throws DataValidateException, WorkingException {
		DataRow headIn = this.dataIn().head();
		// 单号不允许为空
		DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), !headIn.hasValue("TBNo_"));

		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		if (headIn.hasValue("Barcode_")) {
			f.byField("Barcode_", headIn.getString("Barcode_"));
		}
		if (headIn.hasValue("TBNo_")) {
			f.byField("TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("It_")) {
			f.byField("It_", headIn.getInt("It_"));
		}
		if (headIn.hasValue("ProcCode_")) {
			f.byField("ProcCode_", headIn.getString("ProcCode_"));
		}
		if (headIn.hasValue("OPNo_")) {
			f.byField("OPNo_", headIn.getString("OPNo_"));
		}
		if (headIn.hasValue("ABNo_")) {
			f.byField("ABNo_", headIn.getString("ABNo_"));
		}
		f.add("select * from %s ", "tranbarcode");
		DataSet ds = f.open();
		// If nothing matches, an error is raised and nothing is deleted.
		if (ds.eof()) {
			throw new WorkingException(Lang.as("当前序列号及制程与入库扫描不一致，不允许进行退回扫描！"));
		}

		while (ds.fetch()) {
			ds.delete();
		}

		// The serial is removed by SerialNumber_ alone, under the same ABNo_-or-corporation
		// condition saveBarcode uses when adding it.
		if (headIn.hasValue("ABNo_") || ("204017").equals(getCorpNo())) {
			BatchScript bs = new BatchScript(this);
			bs.add("delete from %s where CorpNo_='%s' and SerialNumber_='%s'", "partserialnumber", getCorpNo(),
					headIn.getString("Barcode_"));
			bs.exec();
		}
		return true;
	}

	/**
	 * The line arrives as OrdNo_/OrdIt_ instead of TBNo_/It_. After an existence check, a single
	 * UPDATE increments the chosen counter on every barcode row of the line.
	 */
	public boolean printTimes() throws WorkingException {
		DataRow headIn = dataIn().head();

		String ordNo = headIn.getString("OrdNo_");
		String ordIt = headIn.getString("OrdIt_");
		String type = headIn.getString("Type_");
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partbarcode");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), ordNo, ordIt);
		ds.open();

		if (ds.eof()) {
			throw new WorkingException(String.format(Lang.as("订单 %s 订序 %s 记录不存在，更新打印次数失败！"), ordNo, ordIt));
		}

		BatchScript mq = new BatchScript(this);
		mq.add("update %s set ", "partbarcode");

		// "small" and "big" pick their own counters; any other Type_, including none, increments
		// SecurityPrintTimes_.
		if ("small".equals(type)) {
			mq.add("SmallPrintTimes_ = SmallPrintTimes_ + 1");
		} else if ("big".equals(type)) {
			mq.add("BigPrintTimes_ = BigPrintTimes_ + 1");
		} else {
			mq.add("SecurityPrintTimes_ = SecurityPrintTimes_ + 1");
		}
		mq.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), ordNo, ordIt);
		mq.exec();

		return true;
	}
}
