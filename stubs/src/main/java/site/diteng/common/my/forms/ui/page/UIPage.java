// Stand-in for the platform's HTML page: header, content, side sheets, footer buttons and message, written to the response.
package site.diteng.common.my.forms.ui.page;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.AbstractPage;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * Builds a whole HTML document from parts made in the constructor: a header, a main block holding
 * the content and side toolbar, and a footer. output writes the head first (title, inline style
 * and script, added CSS and script files, top-level functions), then the header, the content with
 * the message ahead of its children, the toolbar, every other child of the page, and finally the
 * load-time scripts. getValue prefers the trimmed request parameter, stores it in the buffer, and
 * else falls back to the stored value. execute writes the rendered text to the response, or
 * returns it when there is no response.
 */
public class UIPage extends AbstractPage {
    private static final String STYLE = """
            body{font-family:Arial,"Microsoft YaHei",sans-serif;font-size:14px;margin:0;color:#222;background:#f5f6f8}
            a{color:#1d5fb4;text-decoration:none}a:hover{text-decoration:underline}
            .page-header{background:#2b5797;color:#fff;padding:8px 12px}
            .page-header a{color:#fff}.page-header .menus a:after{content:" \\203A ";color:#bcd}
            .page-header .title{font-size:16px;font-weight:bold}
            .page-main{display:flex;align-items:flex-start}
            .page-content{flex:1;padding:8px 12px;min-width:0}
            .page-aside{width:240px;padding:8px;box-sizing:border-box}
            .sheet{background:#fff;border:1px solid #dde3ec;margin-bottom:8px}
            .sheet .caption{font-weight:bold;background:#e8eef7;padding:4px 8px}
            .sheet ul{margin:0;padding:4px 8px 4px 24px}.sheet li{padding:2px 0}
            .page-message{background:#fff7d6;border:1px solid #f0d060;padding:6px 10px;margin-bottom:8px}
            .page-footer{position:sticky;bottom:0;background:#eef1f5;border-top:1px solid #ccd;padding:6px 12px}
            .page-footer a.button{display:inline-block;margin-right:6px;padding:4px 12px;background:#2b5797;color:#fff;border-radius:3px}
            .page-footer label{margin-right:10px}
            table{border-collapse:collapse;background:#fff;width:100%}th,td{border:1px solid #d0d7e2;padding:3px 6px;text-align:left}
            th{background:#e8eef7}
            form{background:#fff;padding:6px 8px;margin-bottom:8px;border:1px solid #dde3ec}
            .field,form>div{margin:4px 0}.field label,form label{display:inline-block;min-width:7em}
            .search-title{font-weight:bold;margin-bottom:4px}
            .module-group{background:#fff;border:1px solid #dde3ec;margin-bottom:10px;padding:6px 10px}
            .module-group h3{margin:2px 0 6px 0;font-size:15px}.module-group a{display:inline-block;min-width:12em;margin:3px 10px 3px 0}
            @media (max-width:760px){.page-main{flex-direction:column}.page-aside{width:100%}}
            """;
    private static final String SCRIPT = """
            function submitForm(formId, opera, action) {
                var form = document.getElementById(formId);
                if (!form) return;
                if (action) form.action = action;
                if (opera === undefined) opera = 'submit';
                if (opera) {
                    var input = form.querySelector('input[name=opera]');
                    if (!input) {
                        input = document.createElement('input');
                        input.type = 'hidden';
                        input.name = 'opera';
                        form.appendChild(input);
                    }
                    input.value = opera;
                }
                form.submit();
            }
            function displaySwitchID(id) {
                var el = document.getElementById(id);
                if (el) el.style.display = el.style.display == 'none' ? '' : 'none';
            }
            function checkAllBox(source, name) {
                var items = document.getElementsByName(name);
                for (var i = 0; i < items.length; i++) items[i].checked = source.checked;
            }
            """;
    private final IForm form;
    private final UIHeader header;
    private final UIComponent main;
    private final UIComponent content;
    private final UIToolbar toolBar;
    private final UIFooter footer;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private String message;

    public UIPage(IForm form) {
        super();
        this.form = form;
        this.setOrigin(form);
        this.header = new UIHeader(this);
        this.main = new UIComponent(this);
        this.main.setCssClass("page-main");
        this.content = new UIComponent(main);
        this.content.setCssClass("page-content");
        this.toolBar = new UIToolbar(main);
        this.footer = new UIFooter(this);
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    public HttpServletResponse getResponse() {
        return form.getResponse();
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIHeader header() {
        return header;
    }

    public UIComponent getContent() {
        return content;
    }

    /** The page as a document: its content is where the body parts go. */
    public UIPage getDocument() {
        return this;
    }

    public UIToolbar getToolBar() {
        return toolBar;
    }

    public UIToolbar getToolBar(IForm form) {
        return toolBar;
    }

    public UIToolbar aside() {
        return toolBar;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public String getMessage() {
        return message;
    }

    public UIPage setMessage(String message) {
        this.message = message;
        return this;
    }

    /** Shows the text as the page's message and gives the page back. */
    public UIPage showError(String message) {
        return setMessage(message);
    }

    public UIPage addCssFile(String file) {
        if (!cssFiles.contains(file))
            cssFiles.add(file);
        return this;
    }

    public UIPage addScriptFile(String file) {
        if (!scriptFiles.contains(file))
            scriptFiles.add(file);
        return this;
    }

    /** Script run once the page has loaded. */
    public UIPage addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
        return this;
    }

    /** Script written at the top level of the page (functions the page calls). */
    public UIPage addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
        return this;
    }

    /** HTML written as it is at the end of the content. */
    public UIPage appendContent(Consumer<HtmlWriter> writer) {
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
        return this;
    }

    /**
     * The request's value of the key when it is given (kept in the buffer for later requests), else the
     * value the buffer kept.
     */
    @Override
    public String getValue(MemoryBuffer buff, String key) {
        String value = getRequest() == null ? null : getRequest().getParameter(key);
        if (value == null) {
            value = buff.getString(key);
            return value == null ? "" : value;
        }
        value = value.trim();
        buff.setValue(key, value);
        return value;
    }

    /** The page title: the header's, else the name the form declares. */
    public String getPageTitle() {
        String title = header.getPageTitle();
        if (title != null && !title.isEmpty())
            return title;
        Webform webform = form == null ? null : form.getClass().getAnnotation(Webform.class);
        return webform != null ? webform.name() : (form == null ? "" : form.getClass().getSimpleName());
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!DOCTYPE html>");
        html.println("<html lang=\"zh-CN\"><head><meta charset=\"UTF-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.print("<title>");
        html.print(escape(getPageTitle()));
        html.println("</title>");
        html.print("<style>");
        html.print(STYLE);
        html.println("</style>");
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"" + escape(file) + "\">");
        html.print("<script>");
        html.print(SCRIPT);
        html.println("</script>");
        html.println("<script src=\"js/common.js\"></script>");
        for (String file : scriptFiles)
            html.println("<script src=\"" + escape(file) + "\"></script>");
        if (!scriptFunctions.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> item : scriptFunctions) {
                item.accept(html);
                html.println("");
            }
            html.println("</script>");
        }
        html.println("</head><body>");
        header.output(html);
        main.beginOutput(html);
        content.beginOutput(html);
        if (message != null && !message.isEmpty()) {
            html.print("<div class=\"page-message\" id=\"msg\">");
            html.print(message);
            html.println("</div>");
        }
        for (UIComponent child : new ArrayList<>(content.getComponents()))
            child.output(html);
        content.endOutput(html);
        toolBar.output(html);
        main.endOutput(html);
        for (UIComponent child : new ArrayList<>(getComponents())) {
            if (child != header && child != main)
                child.output(html);
        }
        if (!scriptCodes.isEmpty()) {
            html.println("<script>");
            html.println("window.addEventListener('load', function() {");
            for (Consumer<HtmlWriter> item : scriptCodes) {
                item.accept(html);
                html.println("");
            }
            html.println("});");
            html.println("</script>");
        }
        html.println("</body></html>");
    }

    /** Writes the page to the form's response as UTF-8 HTML; without a response the HTML is given back. */
    @Override
    public String execute() throws ServletException, IOException {
        HtmlWriter html = new HtmlWriter();
        output(html);
        HttpServletResponse response = getResponse();
        if (response == null)
            return html.toString();
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write(html.toString());
        writer.flush();
        return null;
    }
}
