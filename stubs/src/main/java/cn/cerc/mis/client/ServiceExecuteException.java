// Stand-in for the platform's error of a service call that came back failed (unchecked: elseThrow may be used anywhere).
package cn.cerc.mis.client;

public class ServiceExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
