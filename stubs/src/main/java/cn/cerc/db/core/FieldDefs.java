// Stand-in for the platform's field list of a DataSet or DataRow, in the order the fields were added.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldDefs implements Iterable<FieldMeta> {
    private final LinkedHashMap<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldMeta add(String code, FieldMeta.FieldKind kind) {
        return add(code).setKind(kind);
    }

    public void add(FieldMeta meta) {
        items.putIfAbsent(meta.code(), meta);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public FieldMeta get(int index) {
        return new ArrayList<>(items.values()).get(index);
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public List<FieldMeta> getItems() {
        return new ArrayList<>(items.values());
    }

    public int size() {
        return items.size();
    }

    public void delete(String code) {
        items.remove(code);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return new ArrayList<>(items.values()).iterator();
    }
}
