// Stand-in for the platform's extra grid styles: a column whose text a supplier computes for each row.
package site.diteng.common.admin.forms.ui;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;

public class SsrGridStyleCommon extends SsrGridStyleDefault {

    public SsrField getCustomString(String title, String field, Supplier<String> value) {
        return getString(title, field).value(value);
    }

    public SsrField getCustomString(String title, String field, Supplier<String> value, int width) {
        return getString(title, field, width).value(value);
    }

    /** align: the name of an AlginEnum value (left, center, right). */
    public SsrField getCustomString(String title, String field, Supplier<String> value, int width, String align) {
        return getString(title, field, width).value(value).align(AlginEnum.valueOf(align));
    }
}
