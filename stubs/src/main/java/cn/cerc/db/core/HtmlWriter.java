// Stand-in for the platform's HTML text builder: print adds text, println adds text and a line break;
// with arguments the text is a String.format pattern.
package cn.cerc.db.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public HtmlWriter print(String value) {
        if (value != null)
            builder.append(value);
        return this;
    }

    public HtmlWriter print(Object value) {
        if (value != null)
            builder.append(value);
        return this;
    }

    public HtmlWriter print(String format, Object... args) {
        builder.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public HtmlWriter println(String value) {
        print(value);
        builder.append('\n');
        return this;
    }

    public HtmlWriter println(Object value) {
        print(value);
        builder.append('\n');
        return this;
    }

    public HtmlWriter println(String format, Object... args) {
        print(format, args);
        builder.append('\n');
        return this;
    }

    public HtmlWriter println() {
        builder.append('\n');
        return this;
    }

    public int length() {
        return builder.length();
    }

    public HtmlWriter clear() {
        builder.setLength(0);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
