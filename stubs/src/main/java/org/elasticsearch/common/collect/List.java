// Stand-in for the search library's list helper: an unmodifiable list of the items given.
package org.elasticsearch.common.collect;

public class List {

    @SafeVarargs
    public static <T> java.util.List<T> of(T... items) {
        return java.util.List.of(items);
    }
}
