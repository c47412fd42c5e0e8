// Stand-in for the platform's form that imports spreadsheets: ImportExcelPage calls importBefore once, importExecute for each row and importAfter at the end.
package site.diteng.common.admin.other.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.admin.entity.ImportFileEntity;

public interface IimportExcel {

    /** The import page (an ImportExcelPage) that shows the upload form and runs the import of a posted file. */
    IPage importExcel() throws Exception;

    void importBefore(IHandle handle) throws Exception;

    /** Imports one row, whose fields are the codes of the page's columns. */
    ImportResult importExecute(IHandle handle, DataRow current);

    /** dataSet: the rows with their results (fields result and message); result: the outcome of the whole file. */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity sourceFile, ResultMessage result)
            throws Exception;
}
