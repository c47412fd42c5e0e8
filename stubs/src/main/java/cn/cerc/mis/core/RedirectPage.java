// Stand-in for the framework's redirect page: answers with a redirect to a URL relative to /forms/.
package cn.cerc.mis.core;

import java.io.IOException;

import cn.cerc.ui.core.UrlRecord;

public class RedirectPage implements IPage {
    private final IForm form;
    private String url;

    public RedirectPage(IForm form) {
        this.form = form;
    }

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public String getUrl() {
        return url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public RedirectPage put(String key, Object value) {
        this.url = new UrlRecord().setSite(url).putParam(key, value).getUrl();
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url);
        return null;
    }
}
