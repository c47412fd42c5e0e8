// Stand-in for the platform's document editor of a form: opens a document through its download service into dataSet (head and lines), and sends dataSet to its append, modify or delete service.
package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

public abstract class TbDataSet implements AutoCloseable {
    protected final AbstractForm owner;
    public DataSet dataSet = new DataSet();
    protected String tbNo;
    protected LocalService svr1;
    private String message = "";

    public TbDataSet(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        svr1 = new LocalService(owner, getDownloadService());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());
        dataSet = new DataSet();
        dataSet.head().copyValues(svr1.dataOut().head());
        dataSet.appendDataSet(svr1.dataOut());
        dataSet.first();
        return dataSet;
    }

    /** Creates the document from dataSet; its new number is put into the head of dataSet. */
    public boolean append() {
        LocalService svr = call(getAppendService());
        if (svr == null)
            return false;
        tbNo = svr.dataOut().head().getString("TBNo_");
        dataSet.head().setValue("TBNo_", tbNo);
        return true;
    }

    public boolean modify() {
        return call(getModifyService()) != null;
    }

    /** Removes the line of that It_ and saves the document. */
    public boolean delete(String it) {
        dataSet.first();
        while (!dataSet.eof()) {
            if (dataSet.getString("It_").equals(it))
                dataSet.delete();
            else
                dataSet.next();
        }
        return call(getDeleteService()) != null;
    }

    private LocalService call(String service) {
        LocalService svr = new LocalService(owner, service);
        svr.dataIn().appendDataSet(dataSet, true);
        if (!svr.exec()) {
            message = svr.message();
            return null;
        }
        message = "";
        return svr;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }
}
