// Stand-in for the framework's list data source of configurable pages: texts by position (enum constants in order).
package cn.cerc.ui.ssr.source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VuiListSupplier {
    private final List<String> items = new ArrayList<>();

    public VuiListSupplier() {
    }

    public VuiListSupplier(Collection<String> items) {
        this.items.addAll(items);
    }

    public VuiListSupplier(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.add(item.toString());
    }

    public List<String> items() {
        return items;
    }

    /** Position -> text. */
    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++)
            map.put(String.valueOf(i), items.get(i));
        return map;
    }
}
