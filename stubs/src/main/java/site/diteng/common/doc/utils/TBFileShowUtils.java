// Stand-in for the platform's attachment list of a document page: shows the document's files (name_, url_) as links below the page content.
package site.diteng.common.doc.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.page.UIPage;

public class TBFileShowUtils {
    private final UIPage page;
    private final String formId;
    private boolean enableSecurity;

    public TBFileShowUtils(IHandle handle, UIPage page, String formId) {
        this.page = page;
        this.formId = formId;
    }

    /** With security on the files open for viewing in a new window instead of being downloaded. */
    public void setEnableSecurity(boolean enableSecurity) {
        this.enableSecurity = enableSecurity;
    }

    public void fileShow(boolean isPhone, DataSet files) {
        if (files == null || files.eof())
            return;
        UIComponent box = new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<div class=\"%s\" data-form=\"%s\"><div>%s</div><ul>", isPhone ? "fileList phone" : "fileList",
                        escape(formId), escape(Lang.as("附件列表")));
                for (DataRow row : files) {
                    html.print("<li><a href=\"%s\"%s>%s</a></li>", escape(row.getString("url_")),
                            enableSecurity ? " target=\"_blank\" rel=\"noopener\"" : " download",
                            escape(row.getString("name_")));
                }
                html.print("</ul></div>");
            }
        };
        box.setId("tbFileList");
    }
}
