package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.person.entity.PhrEntity;

@Scope("prototype")
@Component
public class TAppODToTB extends CustomService {
	
	/**
	 * 删除工产单的明细记录 ，且须在单据生效前才可进行删除
	 * @param handle
	 * @param headIn
	 * @return
	 * @throws DataValidateException
	 * @throws WorkingException 
	 */
	public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
		try (Transaction tx = new Transaction(handle)) {
			String uid = headIn.getString("UID_");
			DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));
			
			MysqlQuery query = new MysqlQuery(handle);
			query.add("select * from %s", "t_proday_detail");
			query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), uid);
			query.open();
			DataValidateException.stopRun(Lang.as("记录不存在，无法删除"), query.eof());
			String tbNo = query.getString("TBNo_");
			String table1 = tbNo.startsWith(TBType.AB.name()) ? "TranA2H" : "ProDayH";
			
			MysqlQuery mq = new MysqlQuery(handle);
			mq.add("select Status_ from %s", table1);
			mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
			mq.openReadonly();
			
			if (!tbNo.startsWith(TBType.AB.name())) {
				DataValidateException.stopRun(String.format(Lang.as("报工单 %s 不存在！"), tbNo), mq.eof());
				DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已生效！,不允许删除数据"), tbNo), mq.getInt("Status_") == 1);
				DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已作废！,不允许删除数据"), tbNo), mq.getInt("Status_") == -1);
			} else {
				DataValidateException.stopRun(String.format(Lang.as("进货单 %s 不存在！"), tbNo), mq.eof());
				DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已生效！,不允许删除数据"), tbNo), mq.getInt("Status_") == 1);
				DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已作废！,不允许删除数据"), tbNo), mq.getInt("Status_") == -1);
			}
			
			query.delete();
			this.updateProdayB(handle, tbNo);

			tx.commit();
			
			return new DataSet().setState(1);
		}
	}
	
	public DataSet transferOrder(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
		String tbNo = headIn.getString("TBNo_");
		if (Utils.isEmpty(tbNo)) {
			throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
		}
		var query = new MysqlQuery(this);
		query.add("select d.PartCode_,d.LotNo_,d.Num_,d.Reject_,p.Desc_,p.Spec_,p.Unit_");
		query.add("from %s d", "t_proday_detail");
		query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
		query.add("where d.CorpNo_='%s' and d.TBNo_='%s' and d.Reject_<>1", handle.getCorpNo(), tbNo);
		query.add("order by d.Reject_,d.PartCode_");
		query.openReadonly();
		return query.setState(1);
	}
	
	/**
	 * 获取工产单明细的打印数据
	 * @param handle
	 * @param headIn
	 * @return
	 * @throws DataValidateException
	 * @throws TBNoNotFindException
	 * @throws PartNotFindException
	 * @throws CusNotFindException
	 */
	public DataSet getProdayDetailData(IHandle handle, DataRow headIn)
			throws DataValidateException, TBNoNotFindException, PartNotFindException, CusNotFindException {
		String uid = headIn.getString("UID_");
		DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));

		var query = new MysqlQuery(handle);
		query.add("select d.TBNo_,d.PartCode_,d.OrdNo_,d.OrdIt_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.Worker_,d.FAW_,");
		query.add("d.JTS_,d.GrossWeight_,d.NetWeight_,d.EnDesc_,d.Remark_,d.RealityPartCode_,d.CompensateNum_");
		query.add("from %s d", "t_proday_detail");
		query.add("where d.CorpNo_='%s' and d.UID_='%s'", handle.getCorpNo(), uid);
		query.open();
		DataValidateException.stopRun(Lang.as("记录不存在，无法获取打印数据"), query.eof());
		var dataOut = new DataSet();
		
		String tbNo = query.getString("TBNo_");
		String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2H" : (tbNo.startsWith(TBType.AO.name()) ? "TranC2H" : "ProDayH");
		var dsH = new MysqlQuery(handle);
		dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", table, getCorpNo(), tbNo);
		dsH.openReadonly();
		if (dsH.eof()) {
			throw new TBNoNotFindException(tbNo);
		}

		MysqlQuery dsB = null;
		var isOp = tbNo.startsWith(TBType.OP.name());
		if (isOp) {
			dsB = new MysqlQuery(handle);
			dsB.add("select WPNo_,StaffCodes_,MachineHead_ from %s", "ProDayB");
			dsB.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo,
					query.getString("PartCode_"));
			dsB.openReadonly();
			DataValidateException.stopRun(Lang.as("记录不存在，无法获取打印数据"), dsB.eof());
			
			var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
			String deptName = deptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
			dataOut.head().setValue("DeptName_", deptName);
		}
		dataOut.head().setValue("TBNo_", tbNo);
		dataOut.head().setValue("TBDate_", dsH.getFastDate("TBDate_"));

		String partCode = query.getString("PartCode_");
		if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {// 有可能有替代料号
			partCode = query.getString("RealityPartCode_");
		}
		String partCode1 = partCode;
		var entity =
				EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
						   .orElseThrow(() -> new PartNotFindException(partCode1));
		
		// 明细数据
		dataOut.append();
		dataOut.copyRecord(query.current(), "LotNo_", "Num_", "RC_", "FK_", "FAW_", "JTS_", "Worker_", "GrossWeight_",
				"NetWeight_", "Remark_", "EnDesc_", "CompensateNum_");
		dataOut.setValue("PartCode_", partCode);
		dataOut.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
		dataOut.setValue("EnSpec_", entity.getEnSpec_());
		// 备注是来自品号中的备注
		dataOut.setValue("PRemark", entity.getRemark_());
		dataOut.setValue("OldBarcode_", entity.getOldBarcode_());

		String ordNo = query.getString("OrdNo_");
		// 采购的OrdNo_是採購單號
		String table1 = tbNo.startsWith(TBType.AB.name()) ? "PurH" : "OrdH";
		if (!tbNo.startsWith(TBType.AO.name())) {
			MysqlQuery dsOrdH = new MysqlQuery(handle);
			dsOrdH.add("select ManageNo_");
			if (table1.equals("OrdH")) {
				dsOrdH.add(",CusCode_");
			}
			dsOrdH.add("from %s where CorpNo_='%s' and TBNo_='%s'", table1, this.getCorpNo(), ordNo);
			dsOrdH.openReadonly();
			dataOut.setValue("ManageNo_", dsOrdH.eof() ? "" : dsOrdH.getString("ManageNo_"));
			if (table1.equals("OrdH")) {
				String cusCode = dsOrdH.getString("CusCode_");
				var cusEntity =
						EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
								   .orElseThrow(() -> new CusNotFindException(cusCode));
				dataOut.setValue("CusType_", cusEntity.getCusType_());
			}
		}
		
		var myConfig = SpringBean.get(MyConfig.class);
		String host = myConfig.external();
		dataOut.setValue("QrCode", String.format("%s/%s/lotNoInfo?lotNo=%s", host, handle.getCorpNo(), query.getString("LotNo_")));
		if (dsB != null) {
			dataOut.setValue("WPNo_", dsB.getString("WPNo_"));
			
			BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
			
			if (dsB.current().hasValue("StaffCodes_")) {
				String staffCodes = dsB.getString("StaffCodes_");
				String[] arr = staffCodes.split(",");
				StringBuffer staffCodeName = new StringBuffer();
				for (String staffCode : arr) {
					String staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staffCode);
					staffCodeName.append(staffName).append(",");
				}
				// 删除最后一个“,”
				dataOut.setValue("StaffName_", staffCodeName.deleteCharAt(staffCodeName.length() - 1).toString());
			}else {
				// 塞个空
				dataOut.setValue("StaffName_", "");
			}
			
			String machineHead = dsB.getString("MachineHead_");
			dataOut.setValue("MachineHeadName_", findhrBatch.getOrDefault(PhrEntity::getName_, machineHead));
		}
		return dataOut.setState(1);
	}

	/*
	 * 拖移二维码時，檢查批號是否存在
	 */
	public DataSet lotNoInfo(IHandle handle, DataRow headIn) throws DataValidateException {
		String lotNo = headIn.getString("LotNo_");
		DataValidateException.stopRun(Lang.as("批号不允许为空！"), Utils.isEmpty(lotNo));

		var query = new MysqlQuery(handle);
		query.add("select p.Code_ as PartCode_,d.LotNo_,d.Num_,d.FK_,p.Unit_,p.WarrantyDay_,");
		query.add("d.JTS_,p.Desc_,p.Spec_,d.Remark_,h.TBDate_,d.TBNo_,");
		query.add("d.Worker_,p.Brand_,p.OldBarcode_,p.Code_ as PartCode_,");
		query.add("p.Class1_,p.Class2_,p.Class3_");
		query.add("from %s d", "t_proday_detail");
		query.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "ProDayH");
		query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and", "PartInfo");
		query.add("if(d.RealityPartCode_ is null or d.RealityPartCode_='',d.PartCode_,d.RealityPartCode_)=p.Code_");
		query.add("where d.CorpNo_='%s' and d.LotNo_='%s'", handle.getCorpNo(), lotNo);

		query.openReadonly();
		DataValidateException.stopRun(Lang.as("批号不存在！"), query.eof());

		return query.setState(1);
	}

	/**
	 * 商品批号查询处修改等级
	 * @param handle
	 * @param dataIn
	 * @return
	 * @throws DataValidateException
	 */
	public DataSet updateReject(IHandle handle, DataSet dataIn) throws DataValidateException {
		int reject = dataIn.head().getInt("Reject_");
		String cause = dataIn.head().getString("Cause_");
		boolean choose = dataIn.head().getBoolean("choose");
		while (dataIn.fetch()) {
			String uid = dataIn.getString("UID_");
			String lotNo = dataIn.getString("LotNo_");
			String partCode = dataIn.getString("PartCode_");
			
			if (choose) {
				DataValidateException.stopRun(Lang.as("批号不允许为空！"), Utils.isEmpty(lotNo));
				DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
			}else {
				DataValidateException.stopRun(Lang.as("记录号不允许为空！"), Utils.isEmpty(uid));
			}

			var query = new MysqlQuery(handle);
			query.add("select * from %s", "t_proday_detail");

			if (choose) {
				query.add("where CorpNo_='%s' and LotNo_='%s' and PartCode_='%s'", handle.getCorpNo(), lotNo, partCode);
			}else {
				query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), uid);
			}
			query.open();
			DataValidateException.stopRun(Lang.as("记录不存在,无法修改！"), query.eof());
			
			while (query.fetch()) {
				int oldReject = query.getInt("Reject_");
				if (oldReject != reject) {
					query.edit();
					if (reject > oldReject && (reject == 2 || reject == 3)) {
						DataValidateException.stopRun(Lang.as("异常原因不允许为空！"), Utils.isEmpty(cause));
						query.setValue("Cause_", cause);
					}
					query.setValue("Reject_", reject);
					query.post();
					
					if (choose) {
						Map<Integer, String> rejectName = new HashMap<>();
						rejectName.put(1, Lang.as("合格"));
						rejectName.put(2, Lang.as("让步接收"));
						rejectName.put(3, Lang.as("不合格"));
						rejectName.put(4, Lang.as("废品"));
						
						String tempStr = String.format(Lang.as("%s 在商品批号查询页面变更了批号 %s 料号 %s 的等级，从 %s 变更为 %s"), 
								this.getSession().getUserName(), 
								lotNo, 
								partCode, 
								rejectName.get(oldReject),
								rejectName.get(reject));
						HistoryLevel.Year1.append(this, tempStr);
					}
				}
			}

		}
		return new DataSet().setState(1);
	}
	
	/**
	 * 将报工单的状态恢复为未生效
	 * @return
	 * @throws TBNoNotFindException
	 * @throws DataValidateException
	 * @throws WorkingException
	 */
	public boolean updateFlowH_B() throws TBNoNotFindException, DataValidateException, WorkingException {
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		if (Utils.isEmpty(tbNo)) {
			throw new DataValidateException(Lang.as("单号不允许为空"));
		}

		WorkflowConfig.updateFlowH_B(this, tbNo);

		var dsH = new MysqlQuery(this);
		dsH.add("select * from %s", "ProDayH");
		dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
		dsH.open();
		if (dsH.eof()) {
			throw new TBNoNotFindException(tbNo);
		}
		int status = dsH.getInt("Status_");
		if (status == 1) {
			throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
		}
		dsH.edit();
		dsH.setValue("Status_", 0);
		dsH.setValue("UpdateUser_", this.getUserCode());
		dsH.setValue("UpdateDate_", new Datetime());
		dsH.post();
		return true;
	}

}
