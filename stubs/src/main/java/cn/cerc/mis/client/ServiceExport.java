// Stand-in for the platform's export link data: keeps a service's search input under an export key for later use.
package cn.cerc.mis.client;

import java.util.UUID;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

public class ServiceExport {
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private String service;
    private String exportKey;

    public ServiceExport(IHandle handle, DataRow headIn) {
        this.handle = handle;
        if (headIn != null)
            dataIn.head().copyValues(headIn);
    }

    public String getService() {
        return service;
    }

    public ServiceExport setService(String service) {
        this.service = service;
        return this;
    }

    /** Stores the input (field "data" of the user's ExportKey buffer) once and returns its key. */
    public String getExportKey() {
        if (exportKey == null)
            exportKey = save(handle, dataIn);
        return exportKey;
    }

    /** Keeps dataIn in a new ExportKey buffer of the handle's user; the export reads it back by the key. */
    public static String save(IHandle handle, DataSet dataIn) {
        String key = UUID.randomUUID().toString().replace("-", "");
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", dataIn.json());
        }
        return key;
    }
}
