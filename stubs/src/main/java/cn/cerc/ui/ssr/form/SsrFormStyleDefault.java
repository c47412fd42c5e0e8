// Stand-in for the framework's default form style: makes the inputs a VuiForm holds.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.VuiField.Kind;

public class SsrFormStyleDefault {

    public SsrField getString(String title, String field) {
        return new SsrField(Kind.string, title, field);
    }

    public SsrField getNumber(String title, String field) {
        return new SsrField(Kind.number, title, field);
    }

    public SsrField getBoolean(String title, String field) {
        return new SsrField(Kind.bool, title, field);
    }

    public SsrField getDate(String title, String field) {
        return new SsrField(Kind.date, title, field);
    }

    public SsrField getDatetime(String title, String field) {
        return new SsrField(Kind.datetime, title, field);
    }

    /** Two dates: from field1 to field2. */
    public SsrField getDateRange(String title, String field1, String field2) {
        return new SsrField(Kind.dateRange, title, field1).field2(field2);
    }

    /** The code input (field) with its name (field_name) and the dialog that picks them. */
    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        FormCodeNameField item = new FormCodeNameField(title, field);
        if (dialog.length > 0)
            item.dialog(dialog);
        return item;
    }

    /** The search text input with the search button (posts submit). */
    public SsrField getSearchTextButton() {
        return new SsrField(Kind.searchText, "", "SearchText_");
    }

    /** Tabs setting field (items by toMap), each posting the form. */
    public SsrField getTabsButton(String field) {
        return new SsrField(Kind.tabs, "", field);
    }

    public SsrField getSubmitButton() {
        return new SsrField(Kind.submit, "查询", null);
    }

    public SsrField getHiddenField(String title, String field) {
        return new SsrField(Kind.hidden, title, field);
    }
}
