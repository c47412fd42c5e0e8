// Stand-in for the framework's map data source of configurable pages: key -> text (enum constants by ordinal).
package cn.cerc.ui.ssr.source;

import java.util.LinkedHashMap;
import java.util.Map;

public class VuiMapSupplier {
    private final Map<String, String> items = new LinkedHashMap<>();

    public VuiMapSupplier() {
    }

    public VuiMapSupplier(Map<String, String> items) {
        this.items.putAll(items);
    }

    public VuiMapSupplier(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.put(String.valueOf(item.ordinal()), item.toString());
    }

    public Map<String, String> items() {
        return items;
    }
}
