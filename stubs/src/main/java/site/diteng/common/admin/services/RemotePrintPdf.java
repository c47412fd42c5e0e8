// Stand-in for the print device's side of remote printing: makes the PDF of a print job, with the template that the job names (FileName_: an AbstractTranReport or PrintTemplate class) on the job's data (PrintData_ as JSON, else the IRemotePrinter of RptClass_), or by running the form address that a PDF job (IsPDF_) carries.
package site.diteng.common.admin.services;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.admin.report.IRemotePrinter;

public final class RemotePrintPdf {
    private static Map<String, Class<?>> templates;

    private RemotePrintPdf() {
    }

    /** The PDF of the job (the fields of SvrRemotePrint.saveReportData), or null when it names nothing to run. */
    public static byte[] make(IHandle handle, DataRow job) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpServletResponse response = response(out);
        String data = job.getString("PrintData_");
        if (job.getBoolean("IsPDF_")) {
            if (Utils.isEmpty(data) || !runForm(handle, data, response))
                return null;
        } else {
            DataSet dataSet = null;
            if (Utils.isNotEmpty(data))
                dataSet = new DataSet().setJson(data);
            else
                for (IRemotePrinter printer : SpringBean.context().getBeansOfType(IRemotePrinter.class).values())
                    if (printer.getRptClass().equals(job.getString("RptClass_")))
                        dataSet = printer.getPrintData(handle, DataRow.of("TBNo_", job.getString("TBNo_")));
            String name = job.getString("FileName_");
            Class<?> clazz = templateClass(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            if (dataSet == null || clazz == null)
                return null;
            if (AbstractTranReport.class.isAssignableFrom(clazz)) {
                ((AbstractTranReport) clazz.getConstructor(HttpServletResponse.class).newInstance(response))
                        .export(dataSet);
            } else {
                PrintTemplate template = (PrintTemplate) clazz.getDeclaredConstructor().newInstance();
                template.setDataSet(dataSet);
                template.export(response);
            }
        }
        response.getWriter().flush();
        byte[] pdf = out.toByteArray();
        return pdf.length > 4 && new String(pdf, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF") ? pdf : null;
    }

    /** Runs a form address (FrmName.method?a=1&b=2) as the job's user; false when there is no such form. */
    private static boolean runForm(IHandle handle, String url, HttpServletResponse response) throws Exception {
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        Map<String, String[]> params = new LinkedHashMap<>();
        if (query >= 0)
            for (String pair : url.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            new String[] { URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) });
            }
        int dot = path.indexOf('.');
        String formId = dot < 0 ? path : path.substring(0, dot);
        ApplicationContext context = SpringBean.context();
        for (String beanName : context.getBeanNamesForType(IForm.class)) {
            if (!context.getType(beanName).getSimpleName().equals(formId))
                continue;
            IForm form = (IForm) context.getBean(beanName);
            form.setSession(handle.getSession());
            form.setRequest(request(params));
            form.setResponse(response);
            form._call(dot < 0 ? "execute" : path.substring(dot + 1));
            return true;
        }
        return false;
    }

    private static synchronized Class<?> templateClass(String name) {
        if (templates == null) {
            templates = new HashMap<>();
            ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
            provider.addIncludeFilter(new AssignableTypeFilter(PrintTemplate.class));
            provider.addIncludeFilter(new AssignableTypeFilter(AbstractTranReport.class));
            for (String base : new String[] { "com", "site", "cn" })
                for (BeanDefinition item : provider.findCandidateComponents(base)) {
                    try {
                        Class<?> clazz = Class.forName(item.getBeanClassName());
                        templates.putIfAbsent(clazz.getSimpleName(), clazz);
                    } catch (ClassNotFoundException e) {
                        // not loadable: skipped
                    }
                }
        }
        return templates.get(name);
    }

    private static HttpServletRequest request(Map<String, String[]> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(RemotePrintPdf.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                case "getParameter" -> params.containsKey(args[0]) ? params.get(args[0])[0] : null;
                case "getParameterValues" -> params.get(args[0]);
                case "getParameterMap" -> params;
                case "getCharacterEncoding" -> "UTF-8";
                // Any other request call, such as getHeader, getMethod or getSession, gives false,
                // 0 or null here, where a servlet container's request gives real values, so a form
                // run this way sees only its parameters and the UTF-8 encoding.
                default -> empty(method.getReturnType());
                });
    }

    private static HttpServletResponse response(ByteArrayOutputStream out) {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        return (HttpServletResponse) Proxy.newProxyInstance(RemotePrintPdf.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> switch (method.getName()) {
                case "getOutputStream" -> stream;
                case "getWriter" -> writer;
                case "getCharacterEncoding" -> "UTF-8";
                // setContentType, setHeader and every other response call are dropped and give
                // false, 0 or null, unlike a servlet container's response; only the bytes written
                // through the stream or the writer reach the returned PDF.
                default -> empty(method.getReturnType());
                });
    }

    private static Object empty(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == long.class)
            return 0L;
        return null;
    }
}
