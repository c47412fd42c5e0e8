// Stand-in for the platform's field definition: a field code with its display name and kind.
package cn.cerc.db.core;

public class FieldMeta {
    public enum FieldKind {
        Memory, Storage, Calculated
    }

    private final String code;
    private String name;
    private FieldKind kind = FieldKind.Memory;
    private boolean identification;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    public FieldKind kind() {
        return kind;
    }

    public FieldMeta setKind(FieldKind kind) {
        this.kind = kind;
        return this;
    }

    public boolean identification() {
        return identification;
    }

    public FieldMeta setIdentification(boolean value) {
        this.identification = value;
        return this;
    }
}
