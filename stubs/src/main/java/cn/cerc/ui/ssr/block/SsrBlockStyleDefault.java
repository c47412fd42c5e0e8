// Stand-in for the framework's default style of phone blocks: makes the items put in block slots.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.VuiField.Kind;

public class SsrBlockStyleDefault {

    /** The record number. */
    public SsrField getIt() {
        return new SsrField(Kind.it, "序", null);
    }

    public SsrField getString(String title, String field) {
        return new SsrField(Kind.string, title, field);
    }

    /** A whole line: title and text. */
    public SsrField getRowString(String title, String field) {
        return new SsrField(Kind.string, title, field).row();
    }

    public BlockNumberField getNumber(String title, String field) {
        return new BlockNumberField(title, field);
    }

    public BlockNumberField getRowNumber(String title, String field) {
        return new BlockNumberField(title, field).row();
    }

    public SsrField getBoolean(String title, String field) {
        return new SsrField(Kind.bool, title, field);
    }

    public SsrField getRowBoolean(String title, String field) {
        return new SsrField(Kind.bool, title, field).row();
    }

    public SsrField getDate(String title, String field) {
        return new SsrField(Kind.date, title, field);
    }

    /** A link to the url the supplier gives for the record. */
    public SsrField getOpera(Supplier<String> url) {
        return new SsrField(Kind.opera, "", null).url(url);
    }

    /** A link titled title; its target is given with href or url. */
    public SsrField getOpera(String title) {
        return new SsrField(Kind.opera, title, null);
    }

    /** A check box named name whose value the supplier gives for the record. */
    public SsrField getCheckboxIt(String name, Supplier<String> value) {
        return new SsrField(Kind.checkboxIt, "", name).value(value);
    }

    /** A check box named name holding the record's field. */
    public SsrField getCheckboxIt(String name, String field) {
        SsrField item = new SsrField(Kind.checkboxIt, "", name);
        return item.field2(field);
    }
}
