/*
 * Plugin hook whose createWK method takes a handle and a DataSet and may throw DataException.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

public interface Plugin_Plugin_QueueMakePlanImportWK_execute extends Plugin {

  void createWK(IHandle handle, DataSet ds) throws DataException;

}
