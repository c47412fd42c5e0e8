// Stand-in for the platform's extra styles of search forms: tabs, and a field with the search button.
package site.diteng.common.my.forms.ui.style;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.VuiField;
import cn.cerc.ui.ssr.core.VuiField.Kind;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;

public class SsrFormStyleExtends extends SsrFormStyleDefault {

    /** Tabs (their keys and texts given with toMap) that set the field and search. */
    public SsrField getTabs(String field) {
        return new SsrField(Kind.tabs, "", field);
    }

    /** Tabs, then a search text with the search button. */
    public SsrSearchButtonField getSearchTabs(String tabsField, String searchField) {
        return new SsrSearchButtonField(null, tabsField, searchField, null);
    }

    /** Tabs, then a search text, a record limit and the search button. */
    public SsrSearchButtonField getSearchTabs(String tabsField, String searchField, String maxRecordField) {
        return new SsrSearchButtonField(null, tabsField, searchField, maxRecordField);
    }

    /** The field followed by the search button. */
    public SsrSearchButtonField getCustomSearchButton(VuiField<?> field) {
        return new SsrSearchButtonField(field, null, null, null);
    }

    /** The field, a record limit (maxRecordField) and the search button. */
    public SsrSearchButtonField getCustomSearchButton(VuiField<?> field, String maxRecordField) {
        return new SsrSearchButtonField(field, null, null, maxRecordField);
    }
}
