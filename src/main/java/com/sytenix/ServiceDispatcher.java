package com.sytenix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.CustomSession;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves /services/ServiceName and /services/ServiceName.method as a dashboard calls a service: the
 * posted DataSet (JSON body) or the posted values (as its head) go in through the service's sign, and
 * the resulting DataSet, with its state and message, comes back as JSON.
 */
public class ServiceDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        DataSet dataIn = new DataSet();
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("application/json")) {
            dataIn.setJson(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } else {
            request.getParameterMap().forEach((key, values) -> dataIn.head().setValue(key, values[0]));
        }
        ServiceSign sign = new ServiceSign(path).callLocal(new Handle(new CustomSession()), dataIn);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(sign.dataOut().json());
    }
}
