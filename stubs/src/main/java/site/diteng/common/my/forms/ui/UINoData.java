// Stand-in for the platform's no-data notice: a line saying there is nothing to show.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible())
            html.print("<div class=\"no-data\" style=\"padding:20px;text-align:center;color:#999\">暂无数据</div>");
    }
}
