// Stand-in for the framework's server-side block: a piece of HTML, from a ${...} template or a renderer, shown on a board.
package cn.cerc.ui.ssr.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;

public class SsrBlock {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
    private String id;
    private String text;
    private final Map<String, String> map = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private boolean strict = true;
    private int display = 1;
    private Supplier<String> renderer;
    private IDataRowSource source;
    private final Map<String, Supplier<String>> callbacks = new LinkedHashMap<>();

    public SsrBlock() {
    }

    public SsrBlock(String text) {
        this.text = text;
    }

    public String id() {
        return id;
    }

    public SsrBlock id(String id) {
        this.id = id;
        return this;
    }

    public String text() {
        return text;
    }

    /** The template: ${name} takes a toMap/option value, ${dataset.field} the field of the board's current row. */
    public SsrBlock text(String text) {
        this.text = text;
        return this;
    }

    public Map<String, String> map() {
        return map;
    }

    public SsrBlock toMap(String key, String value) {
        map.put(key, value);
        return this;
    }

    public SsrBlock toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    /** A value (such as "url") that the block asks for each record it shows. */
    public SsrBlock onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return this;
    }

    public Supplier<String> callback(String key) {
        return callbacks.get(key);
    }

    public Map<String, String> options() {
        return options;
    }

    public String option(String key) {
        return options.get(key);
    }

    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public SsrBlock strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public int display() {
        return display;
    }

    /** 0 hides the block (form inputs still post); other values show it. */
    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    /** Writes the block with this function instead of the template. */
    public SsrBlock renderer(Supplier<String> renderer) {
        this.renderer = renderer;
        return this;
    }

    public IDataRowSource dataSource() {
        return source;
    }

    /** Where ${dataset.x} takes its row from. */
    public SsrBlock dataSource(IDataRowSource source) {
        this.source = source;
        return this;
    }

    /** The HTML (a renderer decides itself what display 0 means; a template then writes nothing). */
    public String html() {
        if (renderer != null)
            return renderer.get();
        if (display == 0 || text == null)
            return "";
        DataRow row = source == null ? null : source.current();
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value;
            if (key.startsWith("dataset.")) {
                String field = key.substring(8);
                if (row == null || !row.exists(field)) {
                    if (strict && row != null)
                        throw new RuntimeException("not find field: " + field);
                    value = "";
                } else
                    value = UIComponent.escape(row.getString(field));
            } else if (options.containsKey(key))
                value = options.get(key);
            else if (map.containsKey(key))
                value = map.get(key);
            else
                value = "";
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return html();
    }
}
