// Stand-in for the platform's option field filled at run time: keys and texts put one by one.
package site.diteng.common.my.forms.ui.other;

import java.util.LinkedHashSet;
import java.util.Set;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;

public class OptionFieldCustomize extends OptionField {
    private final Set<String> keys = new LinkedHashSet<>();

    public OptionFieldCustomize(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    public OptionFieldCustomize put(String key, String text) {
        super.put(key, text);
        keys.add(key);
        return this;
    }

    public boolean containKey(String key) {
        return keys.contains(key);
    }
}
