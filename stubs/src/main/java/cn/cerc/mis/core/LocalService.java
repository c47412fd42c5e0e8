// Stand-in for the platform's in-process service call by id ("Bean.method"), with its own input and output.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;

public class LocalService {
    private final IHandle handle;
    private final String service;
    private DataSet dataIn = new DataSet();
    private ServiceSign result;

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public String service() {
        return service;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** Calls the service with dataIn; true when it went well. */
    public boolean exec() {
        result = new ServiceSign(service).callLocal(handle, dataIn);
        return result.isOk();
    }

    /** Puts the given field/value pairs into the head of dataIn, then calls the service. */
    public boolean exec(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("exec takes field/value pairs");
        for (int i = 0; i < args.length; i += 2)
            dataIn.head().setValue(String.valueOf(args[i]), args[i + 1]);
        return exec();
    }

    /** Calls the service for the given handle with the row as the head of dataIn; returns its output. */
    public DataSet exec(IHandle handle, DataRow headIn) {
        dataIn.head().copyValues(headIn);
        result = new ServiceSign(service).callLocal(handle, dataIn);
        return result.dataOut();
    }

    public DataSet dataOut() {
        return result == null ? new DataSet() : result.dataOut();
    }

    public String message() {
        return result == null ? "" : result.message();
    }

    /** Keeps dataIn under a new export key of the user (see ServiceSign.getExportKey) and returns the key. */
    public String getExportKey() {
        return ServiceExport.save(handle, dataIn);
    }
}
