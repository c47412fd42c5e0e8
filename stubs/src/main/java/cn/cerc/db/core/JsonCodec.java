// Stand-in helper of the platform's data layer: reads and writes DataRow and DataSet as JSON.
package cn.cerc.db.core;

import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Converts DataRow and DataSet to and from Jackson trees through one shared ObjectMapper. Written
 * values keep Integer, Long and Boolean as they are, widen other numbers to double, store enums by
 * ordinal and turn the rest into text; when read back, any non-scalar node becomes its JSON text.
 * A DataSet carries its state, message, head, fields, titles when meta is set, and body rows
 * holding only the listed fields; reading appends one record per item and ends on the first
 * record.
 */
final class JsonCodec {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonCodec() {
    }

    static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("not json: " + json, e);
        }
    }

    static void put(ObjectNode node, String field, Object value) {
        if (value == null)
            node.putNull(field);
        else if (value instanceof Integer i)
            node.put(field, i);
        else if (value instanceof Long l)
            node.put(field, l);
        else if (value instanceof Number n)
            node.put(field, n.doubleValue());
        else if (value instanceof Boolean b)
            node.put(field, b);
        else if (value instanceof Enum<?> e)
            node.put(field, e.ordinal());
        else
            node.put(field, DataRow.asString(value));
    }

    static ObjectNode rowNode(DataRow row) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Map.Entry<String, Object> e : row.items().entrySet())
            put(node, e.getKey(), e.getValue());
        return node;
    }

    static String rowToJson(DataRow row) {
        return rowNode(row).toString();
    }

    static Object value(JsonNode v) {
        if (v == null || v.isNull())
            return null;
        if (v.isInt())
            return v.intValue();
        if (v.isLong())
            return v.longValue();
        if (v.isNumber())
            return v.doubleValue();
        if (v.isBoolean())
            return v.booleanValue();
        if (v.isTextual())
            return v.textValue();
        return v.toString();
    }

    static void readRow(DataRow row, JsonNode node) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            row.setValue(e.getKey(), value(e.getValue()));
        }
    }

    static String dataSetToJson(DataSet ds) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("state", ds.state());
        if (!ds.message().isEmpty())
            root.put("message", ds.message());
        if (ds.head().size() > 0)
            root.set("head", rowNode(ds.head()));
        ArrayNode fields = root.putArray("fields");
        for (String f : ds.fields().names())
            fields.add(f);
        // a DataSet with meta carries the titles of its fields (code -> name) with it
        if (ds.meta()) {
            ObjectNode titles = root.putObject("titles");
            for (FieldMeta meta : ds.fields())
                titles.put(meta.code(), meta.name());
        }
        ArrayNode body = root.putArray("body");
        for (DataRow row : ds.records()) {
            ObjectNode item = MAPPER.createObjectNode();
            for (String f : ds.fields().names())
                if (row.exists(f))
                    put(item, f, row.getValue(f));
            body.add(item);
        }
        return root.toString();
    }

    static void readDataSet(DataSet ds, JsonNode root) {
        if (root.has("state"))
            ds.setState(root.get("state").asInt());
        if (root.has("message"))
            ds.setMessage(root.get("message").asText());
        if (root.has("head"))
            readRow(ds.head(), root.get("head"));
        if (root.has("fields"))
            for (JsonNode f : root.get("fields"))
                ds.fields().add(f.asText());
        if (root.has("titles")) {
            ds.setMeta(true);
            root.get("titles").fields().forEachRemaining(e -> ds.fields().add(e.getKey()).setName(e.getValue().asText()));
        }
        if (root.has("body")) {
            for (JsonNode item : root.get("body")) {
                ds.append();
                if (item.isObject())
                    readRow(ds.current(), item);
            }
        }
        ds.first();
    }
}
