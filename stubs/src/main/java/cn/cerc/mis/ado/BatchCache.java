// Stand-in for the platform's batch cache: values found by their key parts through a supplier, each
// key asked for once and kept.
package cn.cerc.mis.ado;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class BatchCache<T> {
    private final ISupplierFindOne<Optional<T>> supplier;
    private final Map<String, Optional<T>> items = new LinkedHashMap<>();

    public BatchCache(ISupplierFindOne<Optional<T>> supplier) {
        this.supplier = supplier;
    }

    private static String keyOf(String... keys) {
        return String.join("\u0001", keys);
    }

    /** The value of the key parts, found once and kept. */
    public Optional<T> get(String... keys) {
        String key = keyOf(keys);
        Optional<T> value = items.get(key);
        if (value == null) {
            value = supplier.get(keys);
            if (value == null)
                value = Optional.empty();
            items.put(key, value);
        }
        return value;
    }

    /** The getter's value of the entity found by the key, or the key itself when there is none. */
    public String getOrDefault(Function<T, ?> getter, String key) {
        Optional<T> value = get(key);
        if (value.isEmpty())
            return key;
        Object result = getter.apply(value.get());
        return result == null ? "" : result.toString();
    }

    public boolean containsKey(String... keys) {
        return items.containsKey(keyOf(keys));
    }

    public Set<String> keySet() {
        return items.keySet();
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }
}
