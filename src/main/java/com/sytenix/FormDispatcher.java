package com.sytenix;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.CustomSession;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves /forms/FrmName and /forms/FrmName.method: takes the form's bean (a new one each time,
 * forms being prototype-scoped), hands it the request, response and session, and calls the method
 * (execute when none is named).
 */
public class FormDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(FormDispatcher.class);
    private final transient ApplicationContext context;
    private final Map<String, String> beans = new HashMap<>();

    public FormDispatcher(ApplicationContext context) {
        this.context = context;
        for (String name : context.getBeanNamesForType(IForm.class))
            beans.put(context.getType(name).getSimpleName(), name);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        // forms that print to the writer themselves (JSON results) get UTF-8 text unless they set a type
        response.setContentType("text/html;charset=UTF-8");
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        int dot = path.indexOf('.');
        String formId = dot < 0 ? path : path.substring(0, dot);
        String funcId = dot < 0 ? "execute" : path.substring(dot + 1);
        String beanName = beans.get(formId);
        if (beanName == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no form " + formId);
            return;
        }
        IForm form = (IForm) context.getBean(beanName);
        form.setSession(new CustomSession());
        form.setRequest(request);
        form.setResponse(response);
        try {
            String result = form._call(funcId);
            if (result != null && !response.isCommitted()) {
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().write(result);
            }
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no method " + path);
        } catch (Exception e) {
            log.error("{} failed", path, e);
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /** The root address leads to the module entry of manufacturing. */
    public static class Home extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.sendRedirect("/forms/TMake");
        }
    }
}
