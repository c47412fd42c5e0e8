package com.sytenix;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.CustomSession;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves /forms/FrmName and /forms/FrmName.method (FrmName: the form's class or bean name): takes
 * the form's bean (a new one each time, forms being prototype-scoped), hands it the request, response
 * and session, and calls the method (execute when none is named).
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
        // links and QR codes also name a form by its bean name (wpInfo, lotNoInfo)
        for (String name : context.getBeanNamesForType(IForm.class))
            beans.putIfAbsent(name, name);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        // forms that print to the writer themselves (JSON results) get UTF-8 text unless they set a type
        response.setContentType("text/html;charset=UTF-8");
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        if (path.matches("(js|css|images)/.+")) {
            serveStatic(path, response);
            return;
        }
        int dot = path.indexOf('.');
        String formId = dot < 0 ? path : path.substring(0, dot);
        String funcId = dot < 0 ? "execute" : path.substring(dot + 1);
        String beanName = beans.get(formId);
        if (beanName == null) {
            fail(response, HttpServletResponse.SC_NOT_FOUND, "no form " + formId);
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
            fail(response, HttpServletResponse.SC_NOT_FOUND, "no method " + path);
        } catch (Exception e) {
            log.error("{} failed", path, e);
            fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /** Answers a page's script, style sheet or image from the class path (static/...), 404 when absent. */
    private static void serveStatic(String path, HttpServletResponse response) throws IOException {
        var resource = path.contains("..") ? null : FormDispatcher.class.getResourceAsStream("/static/" + path);
        if (resource == null) {
            fail(response, HttpServletResponse.SC_NOT_FOUND, "no file " + path);
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        response.setContentType(switch (ext) {
        case "js" -> "text/javascript;charset=UTF-8";
        case "css" -> "text/css;charset=UTF-8";
        case "gif", "png", "jpeg" -> "image/" + ext;
        case "jpg" -> "image/jpeg";
        default -> "application/octet-stream";
        });
        try (resource) {
            resource.transferTo(response.getOutputStream());
        }
    }

    /** Answers with the status and the message as UTF-8 text. */
    private static void fail(HttpServletResponse response, int status, String message) throws IOException {
        if (response.isCommitted())
            return;
        response.reset();
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }

    /**
     * The root address leads to the module entry of manufacturing; a printed QR code's address
     * (/i.code) leads to the form that the code was made for, with the code; a printed address of the
     * site (/corpNo/formName?...) leads to that form with the same parameters.
     */
    public static class Home extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getServletPath();
            if (path.matches("/[^/]+/[^/]+")) {
                String query = request.getQueryString();
                response.sendRedirect("/forms" + path.substring(path.lastIndexOf('/')) + (query == null ? "" : "?" + query));
                return;
            }
            if (!path.startsWith("/i.")) {
                response.sendRedirect("/forms/TMake");
                return;
            }
            String code = path.substring(3);
            DataSet dataSet = CspServer.target(ApiQRCode.class).download(new Handle(new CustomSession()),
                    DataRow.of("code_", code));
            if (dataSet.isFail() || dataSet.getString("class_").isEmpty()) {
                fail(response, HttpServletResponse.SC_NOT_FOUND, dataSet.isFail() ? dataSet.message() : code);
                return;
            }
            response.sendRedirect("/forms/" + dataSet.getString("class_") + "?code="
                    + URLEncoder.encode(code, StandardCharsets.UTF_8));
        }
    }
}
