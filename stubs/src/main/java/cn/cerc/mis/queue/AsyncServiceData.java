// Stand-in for the platform's queued service call: the service sign's id, its input and a subject.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class AsyncServiceData extends CustomMessageData {
    private transient IHandle handle;
    private String service;
    private String subject;
    private DataSet dataIn = new DataSet();

    public AsyncServiceData() {
    }

    public AsyncServiceData(IHandle handle) {
        this.handle = handle;
    }

    /** The sender, for a queue that stores this message; null once read back from the queue. */
    public IHandle getHandle() {
        return handle;
    }

    public String getService() {
        return service;
    }

    public AsyncServiceData setService(ServiceSign service) {
        this.service = service.id();
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public AsyncServiceData setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    @Override
    public boolean validate() {
        return service != null && !service.isEmpty();
    }
}
