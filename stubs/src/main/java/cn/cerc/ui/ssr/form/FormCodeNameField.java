// Stand-in for the framework's code/name input of a form: the code input and its name beside it (code_name by default).
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.VuiField;

public class FormCodeNameField extends VuiField<FormCodeNameField> {
    public FormCodeNameField(String title, String field) {
        super(Kind.codeName, title, field);
    }
}
