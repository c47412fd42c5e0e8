// Stand-in for the framework's option field: a <select> of key -> text items.
package cn.cerc.ui.fields;

import java.util.List;
import java.util.Map;

import cn.cerc.ui.core.UIComponent;

public class OptionField extends ItemsField {

    public OptionField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** The value shown when the row has none. */
    public OptionField setDefaultValue(String value) {
        setValue(value);
        return this;
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** Enum constants: the ordinal is the key. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.toString());
        return this;
    }

    public OptionField copyValues(List<String> values) {
        for (String item : values)
            items.put(item, item);
        return this;
    }
}
