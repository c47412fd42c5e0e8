// Stand-in for the framework's PDF export: finds the print template by id and writes its PDF (or a message) to the response.
package cn.cerc.mis.print;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import jakarta.servlet.http.HttpServletResponse;

public class ExportPdf {
    private static final Map<String, Class<?>> templates = new HashMap<>();
    private static boolean scanned;
    private final IHandle handle;
    private final HttpServletResponse response;
    private PrintTemplate template;
    private String templateId;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.handle = handle;
        this.response = response;
    }

    public String getTemplateId() {
        return templateId;
    }

    /** The template: a PrintTemplate bean of that name, else the PrintTemplate class of that simple name. */
    public ExportPdf setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = findTemplate(handle, templateId);
        return this;
    }

    public PrintTemplate getTemplate() {
        if (template == null)
            throw new IllegalStateException("print template not found: " + templateId);
        return template;
    }

    public ExportPdf setTemplate(PrintTemplate template) {
        this.template = template;
        return this;
    }

    public void export() throws DocumentException, IOException {
        getTemplate().export(response);
    }

    /** A one-page PDF that shows the message (e.g. why the report could not be made). */
    public void export(String message) throws DocumentException, IOException {
        response.setContentType("application/pdf");
        OutputStream out = response.getOutputStream();
        Document document = new Document(PageSize.A4);
        com.itextpdf.text.pdf.PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(message == null ? "" : message, new Font(font(), 12, Font.NORMAL)));
        document.close();
        out.flush();
    }

    private static BaseFont font() throws DocumentException, IOException {
        try {
            return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        } catch (DocumentException | IOException e) {
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        }
    }

    static PrintTemplate findTemplate(IHandle handle, String templateId) {
        Object bean = null;
        try {
            bean = Application.getBean(handle, templateId);
        } catch (RuntimeException e) {
            // no Spring context or no such bean: look for the class
        }
        if (bean instanceof PrintTemplate item)
            return item;
        Class<?> clazz = templateClass(templateId);
        if (clazz == null)
            return null;
        try {
            return (PrintTemplate) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized Class<?> templateClass(String name) {
        if (!scanned) {
            ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
            provider.addIncludeFilter(new AssignableTypeFilter(PrintTemplate.class));
            for (String base : new String[] { "com", "site", "cn" })
                for (BeanDefinition item : provider.findCandidateComponents(base)) {
                    try {
                        Class<?> clazz = Class.forName(item.getBeanClassName());
                        templates.putIfAbsent(clazz.getSimpleName(), clazz);
                    } catch (ClassNotFoundException e) {
                        // not loadable: skipped
                    }
                }
            scanned = true;
        }
        return templates.get(name);
    }
}
