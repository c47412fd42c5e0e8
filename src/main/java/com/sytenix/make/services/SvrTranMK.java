/*
 * Imports production orders of the MK type from a flat data set in which rows sharing an order
 * number form one order. importMK groups the rows by order number, then fetches the default
 * warehouse, customers, departments and parts once. Inside one transaction each group becomes an
 * order header sent to the TAppTranOD append service. Its lines are then written to OrdB under the
 * returned number and recorded as MRP stock data in an UpdateManager that executes once per order.
 * Groups with no matching customer are skipped and reported in the message, and the transaction
 * commits after the last group.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
public class SvrTranMK implements IService {

	public DataSet importMK(IHandle handle, DataSet dataIn) throws DataException {

		DataSet dataOut = new DataSet();
		// 整理数据
		Map<String, DataSet> dataMap = new LinkedHashMap<>();
		// Rows with an empty order number are dropped, and the LinkedHashMap keeps the groups in
		// the order their first row appears, so orders are created in input order.
		while (dataIn.fetch()) {
			// 生产单号为空的默认为不处理
			String tbNo = dataIn.getString("TBNo_").trim();
			if (Utils.isNotEmpty(tbNo)) {
				DataSet dataSet = dataMap.get(tbNo);
				if (dataSet == null) {
					dataSet = new DataSet();
					dataMap.put(tbNo, dataSet);
				}
				dataSet.append().copyRecord(dataIn.current());
			}
		}

		// 查询默认仓
		var cwResult = StockServices.TAppPartStock.GetDfPartCWList.callLocal(handle);
		// If the default warehouse can't be fetched, nothing is imported and the message is
		// returned without setting state 1.
		if (cwResult.isFail())
			return dataOut.setMessage(cwResult.message());
		var cwCode = cwResult.dataOut().getString("CWCode_");

		// 执行导入
		StringBuilder message = new StringBuilder();
		Set<CusInfoEntity> cusSet = EntityQuery.findMany(handle, CusInfoEntity.class);
		Set<DeptEntity> deptSet = EntityQuery.findMany(handle, DeptEntity.class);
		var partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
		try (Transaction tx = new Transaction(handle)) {
			for (String key : dataMap.keySet()) {
				DataSet dataSet = new DataSet();
				DataSet ds = dataMap.get(key);

				// 取第1笔当作为主档
				ds.first();
				var execlTBNo = ds.current().getString("TBNo_");
				// This date also sets the book month, and three days after it gives each line's
				// OutDate_.
				FastDate tBDate = ds.current().hasValue("TBDate_") ? ds.getFastDate("TBDate_") : new FastDate();
				dataSet.head().setValue("TBDate_", tBDate);
				var manageNo = ds.getString("ManageNo_").trim();
				dataSet.head().setValue("ManageNo_", manageNo);

				dataSet.head().setValue("ID_", Utils.newGuid()).setValue("TB_", TBType.MK.name());
				dataSet.head().setValue("WHCode_", cwCode);

				var cusName = ds.getString("CusName_").trim();
				var deptName = ds.getString("DeptName_").trim();
				// An empty customer name matches the customer whose short name is the localized
				// default production customer; any other name must equal a short name exactly.
				var cusEntity = cusSet.stream().filter((CusInfoEntity item) -> {
					if (Utils.isEmpty(cusName)) {
						return Lang.as("生产客户").equals(item.getShortName_());
					} else {
						return cusName.equals(item.getShortName_());
					}
					
				}).findFirst();
				Optional<DeptEntity> deptEntity = deptSet.stream().
						filter((DeptEntity item) -> {
							return deptName.equals(item.getName_());
						}).findFirst();
				// An unmatched department name takes the default department that the TBOptions
				// service returns for the MK type. This call runs before the customer check, so it
				// also runs for a group that is skipped later.
				if (deptEntity.isEmpty()) {
					var svr = AdminServices.TAppTBOptions.DeptDefault.callLocal(handle, DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产制令单")));
					dataSet.head().setValue("DeptCode_", svr.dataOut().head().getValue("DeptCode_"));
				} else {
					dataSet.head().setValue("DeptCode_", deptEntity.get().getCode_());
				}
				if (cusEntity.isPresent()) {
					var cusNameOut = Utils.isEmpty(cusName) ? Lang.as("生产客户") : cusName;
					var cusCode = cusEntity.get().getCode_();
					dataSet.head().setValue("CusCode_", cusCode).setValue("RecCode_", cusCode);
					dataSet.head().setValue("CusName_", cusNameOut).setValue("RecName_", cusNameOut);
				} else {
					// A missing customer skips this group and adds to the message. Import of the
					// other groups goes on.
					message.append(String.format("不存在生产单号%s所填写的客户", execlTBNo));
					continue;
				}
				// 如果不存在业务员，那么带入登录者的用户编号
				String salesCode = Utils.isEmpty(cusEntity.get().getSalesCode_()) ? handle.getUserCode() : cusEntity.get().getSalesCode_();
				dataSet.head().setValue("SalesCode_", salesCode);
				dataSet.head().setValue("PayType_", 1).setValue("Tax_", 0).setValue("Status_", 0);
				dataSet.head().setValue("Currency_", "CNY");
				dataSet.head().setValue("ExRate_", 1);
				dataSet.head().setValue("Final_", false);
				dataSet.head().setValue("MakeToMK_", false);
				if (ds.current().hasValue("MakeDate_")) {
					dataSet.head().setValue("MakeDate_", ds.getFastDate("MakeDate_"));
				}
				// The header remark joins the order number and HRemark_ with a semicolon, so A01
				// and "rush" give "A01;rush".
				dataSet.head().setValue("Remark_", String.join(";", key, ds.getString("HRemark_")));

				UpdateManager um = new UpdateManager(handle);
				um.setBookMonth(tBDate.getYearMonth());
				um.addBook(new StockTotalBook());

				// getHeadOutElseThrow throws if the append fails, which leaves the loop before
				// tx.commit(), so no later group is handled.
				String tbNo = TradeServices.TAppTranOD.append.callLocal(handle,  dataSet).getHeadOutElseThrow().getString("TBNo_");

				// 获取最新的单号，准备将明细数据写入
				var dsB = new MysqlQuery(handle);
				dsB.add("select * from %s", "OrdB");
				dsB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
				dsB.open();
				while (ds.fetch()) {
					String partCode = ds.getString("PartCode_");
					// A row whose part code is not in the part batch is skipped silently, and it
					// adds neither an OrdB line nor MRP data.
					partBatch.get(partCode).ifPresent(partItem -> {
						dsB.append();
						dsB.setValue("CorpNo_", handle.getCorpNo()).setValue("UpdateKey_", Utils.newGuid());
						// It_ is the row's position in dsB after append. If the new order starts
						// with no lines, the lines are numbered 1, 2, 3 in input order, and rows
						// skipped for an unknown part leave no gap.
						dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo()).setValue("PartCode_",
								partCode);
						dsB.setValue("Desc_", partItem.getDesc_()).setValue("Spec_", partItem.getSpec_());
						dsB.setValue("Unit_", partItem.getUnit_());
						dsB.setValue("MakeNum_", ds.getDouble("MakeNum_")).setValue("CWCode_", cwCode);
						dsB.setValue("Remark_", ds.getString("BRemark_")).setValue("UPControl_", 0);
						dsB.setValue("SpareNum_", 0).setValue("OriAmount_", 0);
						dsB.setValue("GoodUP_", 0).setValue("OriUP_", 0).setValue("Num_", 0);
						dsB.setValue("Discount_", 1);
						dsB.setValue("SpareOut_", 0).setValue("RetNum_", 0);
						dsB.setValue("OutNum_", 0).setValue("InNum_", 0).setValue("Final_", false);
						// A box number of 0 is stored as Rate1_ 1.
						dsB.setValue("Unit1_", partItem.getBoxUnit_())
								.setValue("Rate1_", partItem.getBoxNum_() == 0 ? 1 : partItem.getBoxNum_());
						dsB.setValue("Num1_", 0).setValue("MKFinish_", 0).setValue("ToMK_", 1);
						dsB.setValue("OutDate_", tBDate.inc(Datetime.DateType.Day, 3)).setValue("Finish_", 0);
						dsB.setValue("CurStock_",
								GetStockDetail.getStockNum(handle, partCode, dsB.getString("CWCode_")));
						dsB.post();

						// Each posted line registers its make quantity for the order date and
						// warehouse with the UpdateManager. None of it is applied until execute
						// runs after the group's lines.
						MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
						data.setDate(tBDate);
						data.setCwCode(cwCode);
						data.setPartCode(partCode);
						data.setMakeNum(ds.getDouble("MakeNum_"));
					});
				}
				um.execute();
			}
			tx.commit();
		}
		// Messages from skipped groups are joined with no separator, and state 1 is returned even
		// when some groups were skipped.
		if (!Utils.isEmpty(message.toString())) {
			dataOut.setMessage(message.toString());
		}
		return dataOut.setState(1);
	}

}
