// Stand-in for the platform's page header: the path of menus (links to other forms) and the page title.
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import site.diteng.common.my.forms.ui.ModuleForm;

public class UIHeader extends UIComponent implements IHandle {
    private final List<UrlRecord> leftMenus = new ArrayList<>();
    private final List<UrlRecord> rightMenus = new ArrayList<>();
    private String pageTitle;

    public UIHeader(UIComponent owner) {
        super(owner);
        setRootLabel("header");
        setCssClass("page-header");
    }

    /** The session of the form the page was built for. */
    @Override
    public ISession getSession() {
        return getOrigin() instanceof IHandle handle ? handle.getSession() : null;
    }

    @Override
    public void setSession(ISession session) {
        if (getOrigin() instanceof IHandle handle)
            handle.setSession(session);
    }

    public UrlRecord addLeftMenu(String url, String name) {
        UrlRecord item = new UrlRecord(url, name);
        leftMenus.add(item);
        return item;
    }

    public UrlRecord addRightMenu(String url, String name) {
        UrlRecord item = new UrlRecord(url, name);
        rightMenus.add(item);
        return item;
    }

    public List<UrlRecord> getLeftMenus() {
        return leftMenus;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    private List<UrlRecord> menuPath() {
        List<UrlRecord> items = new ArrayList<>();
        Object origin = getOrigin();
        // the module of the form leads the path, unless the page names it itself
        if (origin instanceof IForm form) {
            Webform webform = form.getClass().getAnnotation(Webform.class);
            if (webform != null && !webform.module().isEmpty() && !webform.module().equals(form.getId())) {
                String module = webform.module();
                if (leftMenus.stream().noneMatch(item -> module.equals(item.getSite()))) {
                    String name = ModuleForm.getFormName(module);
                    if (name != null)
                        items.add(new UrlRecord(module, name));
                }
            }
        }
        items.addAll(leftMenus);
        return items;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        beginOutput(html);
        html.print("<span class=\"menus\">");
        for (UrlRecord item : menuPath())
            html.print(item.toHtml());
        html.print("</span><span class=\"title\">");
        Object page = findOwner(site.diteng.common.my.forms.ui.page.UIPage.class);
        String title = page instanceof site.diteng.common.my.forms.ui.page.UIPage uiPage ? uiPage.getPageTitle()
                : pageTitle;
        html.print(escape(title));
        html.print("</span>");
        if (!rightMenus.isEmpty()) {
            html.print("<span style=\"float:right\">");
            for (UrlRecord item : rightMenus)
                html.print(" " + item.toHtml());
            html.print("</span>");
        }
        endOutput(html);
    }
}
