// Stand-in for the framework's UI component: an owner/children tree that writes itself out as HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;

public class UIComponent implements Iterable<UIComponent> {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String rootLabel;
    private String id;
    private String cssClass;
    private String cssStyle;
    private boolean visible = true;
    private Object origin;
    private int idSeed;

    public UIComponent() {
        // a bare UIComponent is a line (div); subclasses choose their own tag
        if (getClass() == UIComponent.class)
            rootLabel = "div";
    }

    public UIComponent(UIComponent owner) {
        this();
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner == owner)
            return this;
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    public UIComponent addComponent(UIComponent child) {
        if (child == null)
            return this;
        if (!components.contains(child))
            components.add(child);
        if (child.owner != this) {
            if (child.owner != null)
                child.owner.components.remove(child);
            child.owner = this;
        }
        return this;
    }

    /** Takes the child out of this component (it is no longer written). */
    public UIComponent remove(UIComponent child) {
        if (components.remove(child))
            child.owner = null;
        return this;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public int getComponentCount() {
        return components.size();
    }

    @Override
    public Iterator<UIComponent> iterator() {
        return components.iterator();
    }

    /** The first owner up the chain (this one included) that is of the given type, or null. */
    public <T> T findOwner(Class<T> clazz) {
        UIComponent item = this;
        while (item != null) {
            if (clazz.isInstance(item))
                return clazz.cast(item);
            item = item.owner;
        }
        return null;
    }

    /** What the tree was built for (the form, set on the page's root); looked up through the owners. */
    public Object getOrigin() {
        UIComponent item = this;
        while (item != null) {
            if (item.origin != null)
                return item.origin;
            item = item.owner;
        }
        return null;
    }

    public UIComponent setOrigin(Object origin) {
        this.origin = origin;
        return this;
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    /** The id; one is made up (unique in this tree) when none was set. */
    public String getId() {
        if (id == null) {
            UIComponent root = this;
            while (root.owner != null)
                root = root.owner;
            String prefix = getClass().getSimpleName();
            if (prefix.isEmpty())
                prefix = "component";
            prefix = Character.toLowerCase(prefix.charAt(0)) + prefix.substring(1);
            id = prefix + (++root.idSeed);
        }
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    protected boolean hasId() {
        return id != null;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    public UIComponent setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    /** An attribute written into the start tag (null removes it; Boolean true writes the bare name). */
    public UIComponent setCssProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
        return this;
    }

    public Object getCssProperty(String key) {
        return properties.get(key);
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public void output(HtmlWriter html) {
        if (!visible)
            return;
        beginOutput(html);
        outputChildren(html);
        endOutput(html);
    }

    protected void outputChildren(HtmlWriter html) {
        for (UIComponent child : new ArrayList<>(components))
            child.output(html);
    }

    public void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<" + rootLabel);
        outputPropertys(html);
        html.print(">");
    }

    public void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</" + rootLabel + ">");
    }

    /** Writes id, class, style and the other attributes of the start tag. */
    public void outputPropertys(HtmlWriter html) {
        if (id != null)
            html.print(" id=\"" + escape(id) + "\"");
        if (cssClass != null)
            html.print(" class=\"" + escape(cssClass) + "\"");
        if (cssStyle != null)
            html.print(" style=\"" + escape(cssStyle) + "\"");
        for (Map.Entry<String, Object> item : properties.entrySet()) {
            Object value = item.getValue();
            if (value instanceof Boolean flag) {
                if (flag)
                    html.print(" " + item.getKey());
            } else
                html.print(" " + item.getKey() + "=\"" + escape(String.valueOf(value)) + "\"");
        }
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    /** HTML text of a value: null is empty, &lt; &gt; &amp; and quotes are escaped. */
    public static String escape(Object value) {
        if (value == null)
            return "";
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
