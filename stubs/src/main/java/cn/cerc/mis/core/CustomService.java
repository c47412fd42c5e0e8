// Stand-in for the platform's stateful service (a prototype bean): reads dataIn(), writes dataOut(), is a handle.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public abstract class CustomService implements IService, IHandle {
    private ISession session;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public CustomService setDataIn(DataSet dataIn) {
        this.dataIn = dataIn == null ? new DataSet() : dataIn;
        return this;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public CustomService setDataOut(DataSet dataOut) {
        this.dataOut = dataOut == null ? new DataSet() : dataOut;
        return this;
    }

    /** Keeps the message in dataOut and returns false, so that a service method can end with it. */
    public boolean fail(String message) {
        dataOut.setMessage(message);
        return false;
    }

    public String message() {
        return dataOut.message();
    }

    public void setMessage(String message) {
        dataOut.setMessage(message);
    }
}
