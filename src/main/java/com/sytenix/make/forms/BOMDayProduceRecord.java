/*
 * Opens a document through TbDataSet with its TAmount_ head value zeroed, and names the TAppODToTB
 * services for appending, modifying, deleting, downloading and updating status. Deleting goes
 * through the same Modify service as editing.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;

import site.diteng.common.accounting.services.TbDataSet;

public class BOMDayProduceRecord extends TbDataSet {

	public BOMDayProduceRecord(AbstractForm owner) {
		super(owner);
	}

	@Override
	public DataSet open(String tbNo) {
		super.open(tbNo);

		// This runs after the parent load, so the returned head always shows 0 for TAmount_
		// whatever the load produced.
		dataSet.head().setValue("TAmount_", 0);
		return dataSet;
	}

	public String getAppendService() {
		return "TAppODToTB.Append";
	}
	
	public String getDeleteService() {
		return "TAppODToTB.Modify";
	}
	
	public String getModifyService() {
		return "TAppODToTB.Modify";
	}
	
	public String getDownloadService() {
		return "TAppODToTB.download";
	}
	
	public String getUpdateStatusService() {
		return "TAppODToTB.update_status";
	}
	
	
}
