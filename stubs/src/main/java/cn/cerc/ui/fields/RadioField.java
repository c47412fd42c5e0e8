// Stand-in for the framework's radio field: a value from a fixed list (the index is the key), shown as its text.
package cn.cerc.ui.fields;

import java.util.Map;

import cn.cerc.ui.core.UIComponent;

public class RadioField extends ItemsField {

    public RadioField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** Texts whose keys are their positions (0, 1, ...). */
    public RadioField add(String... values) {
        for (String item : values)
            items.put(String.valueOf(items.size()), item);
        return this;
    }

    /** Enum constants: the ordinal is the key. */
    public RadioField add(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.toString());
        return this;
    }

    public RadioField add(Map<String, String> values) {
        items.putAll(values);
        return this;
    }
}
