// Stand-in for the platform's document status choice: all (-2), draft, final, in approval, void.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.VuiField.Kind;

public class StatusField extends OptionField {

    public StatusField(UIComponent owner, String field) {
        super(owner, "单据状态", field);
        put("-2", "全部").put("0", "草稿").put("1", "生效").put("2", "签核中").put("-1", "作废");
    }

    /** The choice for search forms of the Vui kind. */
    public static SsrField get(String field) {
        return new SsrField(Kind.string, "单据状态", field).toMap("-2", "全部").toMap("0", "草稿").toMap("1", "生效")
                .toMap("2", "签核中").toMap("-1", "作废");
    }
}
