// Stand-in for the framework's default grid style: makes the columns a VuiGrid holds.
package cn.cerc.ui.ssr.grid;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.SsrField;
import cn.cerc.ui.ssr.core.VuiField.Kind;

public class SsrGridStyleDefault {

    public SsrField getIt() {
        return new SsrField(Kind.it, "序", null).width(2);
    }

    public SsrField getString(String title, String field) {
        return new SsrField(Kind.string, title, field);
    }

    public SsrField getString(String title, String field, int width) {
        return new SsrField(Kind.string, title, field).width(width);
    }

    public SsrField getNumber(String title, String field) {
        return new SsrField(Kind.number, title, field);
    }

    public SsrField getNumber(String title, String field, int width) {
        return new SsrField(Kind.number, title, field).width(width);
    }

    public SsrField getBoolean(String title, String field) {
        return new SsrField(Kind.bool, title, field);
    }

    public SsrField getBoolean(String title, String field, int width) {
        return new SsrField(Kind.bool, title, field).width(width);
    }

    public SsrField getDate(String title, String field) {
        return new SsrField(Kind.date, title, field);
    }

    public SsrField getDate(String title, String field, int width) {
        return new SsrField(Kind.date, title, field).width(width);
    }

    public SsrField getOpera(Supplier<String> url) {
        return new SsrField(Kind.opera, "操作", null).url(url).width(3);
    }

    /** An operation column whose link comes from the block's "url" callback. */
    public SsrField getOpera(int width) {
        return new SsrField(Kind.opera, "操作", null).width(width);
    }

    public SsrField getOpera(int width, Supplier<String> url) {
        return new SsrField(Kind.opera, "操作", null).url(url).width(width);
    }
}
