package com.sytenix.stock.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;

/**
 * Sends a stock document to incoming quality control. Forms call frmSubmission and get the page
 * to show; services call svrSubmission.
 */
public interface IqcCreateTB {

    IPage frmSubmission(IForm hanle, String formId, String tbNo) throws DataException;

    void svrSubmission(IHandle handle, String tbNo);

}
