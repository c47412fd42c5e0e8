// Stand-in for the framework's form: a handle that serves one request and answers through _call.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IForm extends IHandle {
    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    /** The form's name as its URLs use it (FrmName). */
    default String getId() {
        return getClass().getSimpleName();
    }

    default AppClient getClient() {
        return new AppClient(getRequest());
    }

    String _call(String funcId) throws Exception;
}
