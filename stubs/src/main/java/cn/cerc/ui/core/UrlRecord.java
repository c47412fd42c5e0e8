// Stand-in for the framework's URL builder: a site (relative to /forms/) plus encoded query parameters.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site;
    private String name;
    private String title;
    private String target;
    private String id;
    private String onclick;
    private String style;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** The site from a String.format pattern. */
    public UrlRecord setSite(String format, Object... args) {
        this.site = String.format(format, args);
        return this;
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    /** Builds a UrlRecord: site, then parameters. */
    public static class Builder {
        private final UrlRecord url = new UrlRecord();

        public Builder(String site) {
            url.setSite(site);
        }

        public Builder put(String key, Object value) {
            url.putParam(key, value);
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }

    public UrlRecord putParam(String key, Object value) {
        params.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The site with its parameters; a javascript: site is given back as it is. */
    public String getUrl() {
        if (site == null)
            return "";
        if (params.isEmpty() || site.startsWith("javascript:"))
            return site;
        StringBuilder sb = new StringBuilder(site);
        String sep = site.contains("?") ? "&" : "?";
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8)).append("=")
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        return sb.toString();
    }

    public String getHref() {
        return getUrl();
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public UrlRecord setText(String text) {
        return setName(text);
    }

    public String getTitle() {
        return title;
    }

    public UrlRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getId() {
        return id;
    }

    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssStyle() {
        return style;
    }

    public UrlRecord setCssStyle(String style) {
        this.style = style;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }

    public UrlRecord setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** An &lt;a&gt; tag with the name as its text. */
    public String toHtml() {
        StringBuilder sb = new StringBuilder("<a href=\"").append(UIComponent.escape(getUrl())).append("\"");
        if (id != null)
            sb.append(" id=\"").append(UIComponent.escape(id)).append("\"");
        if (target != null)
            sb.append(" target=\"").append(UIComponent.escape(target)).append("\"");
        if (title != null)
            sb.append(" title=\"").append(UIComponent.escape(title)).append("\"");
        if (style != null)
            sb.append(" style=\"").append(UIComponent.escape(style)).append("\"");
        if (onclick != null)
            sb.append(" onclick=\"").append(UIComponent.escape(onclick)).append("\"");
        sb.append(">").append(name == null ? "" : name).append("</a>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
