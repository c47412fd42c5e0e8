// Stand-in for the framework's style field types: the general field the style getters return.
package cn.cerc.ui.ssr.core;

public class SsrField extends VuiField<SsrField> {
    public SsrField(Kind kind, String title, String field) {
        super(kind, title, field);
    }
}
