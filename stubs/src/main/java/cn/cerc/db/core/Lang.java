// Stand-in for the platform's translation: this build has one language, so a text is returned as given.
package cn.cerc.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Lang {
    private Lang() {
    }

    public static String as(String text) {
        return text;
    }

    public static String id() {
        return "cn";
    }

    /** The enum's names, keyed by ordinal as text, starting with the entries of the given map. */
    public static <T extends Enum<T>> Map<String, String> get(Class<T> clazz, Map<String, String> items) {
        Map<String, String> result = items == null ? new LinkedHashMap<>() : items;
        for (T item : clazz.getEnumConstants())
            result.put(String.valueOf(item.ordinal()), as(item.name()));
        return result;
    }

    public static <T extends Enum<T>> Map<String, String> get(Class<T> clazz) {
        return get(clazz, new LinkedHashMap<>());
    }
}
