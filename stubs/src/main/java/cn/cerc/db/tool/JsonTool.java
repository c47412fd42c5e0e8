// Stand-in for the platform's JSON helper over Jackson: objects written by their fields (dates as text,
// enums as ordinals, rows as their values), text read into a type, one node of a text, pretty print.
package cn.cerc.db.tool;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

public final class JsonTool {
    private static final ObjectMapper mapper = createMapper();

    private JsonTool() {
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        SimpleModule module = new SimpleModule();
        module.addSerializer(Datetime.class, new JsonSerializer<Datetime>() {
            @Override
            public void serialize(Datetime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeString(value.toString());
            }
        });
        module.addSerializer(Enum.class, new JsonSerializer<Enum>() {
            @Override
            public void serialize(Enum value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeNumber(value.ordinal());
            }
        });
        module.addSerializer(DataRow.class, new JsonSerializer<DataRow>() {
            @Override
            public void serialize(DataRow value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeRawValue(value.json());
            }
        });
        module.addSerializer(DataSet.class, new JsonSerializer<DataSet>() {
            @Override
            public void serialize(DataSet value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeRawValue(value.json());
            }
        });
        module.addDeserializer(Datetime.class, new JsonDeserializer<Datetime>() {
            @Override
            public Datetime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return new Datetime(p.getValueAsString());
            }
        });
        module.addDeserializer(FastDate.class, new JsonDeserializer<FastDate>() {
            @Override
            public FastDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return new FastDate(p.getValueAsString());
            }
        });
        mapper.registerModule(module);
        return mapper;
    }

    public static ObjectMapper mapper() {
        return mapper;
    }

    public static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return json == null || json.isBlank() ? null : mapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, JavaType type) {
        try {
            return json == null || json.isBlank() ? null : mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The node of the field in the JSON object text (a missing node when absent). */
    public static JsonNode getNode(String json, String field) {
        try {
            return mapper.readTree(json).path(field);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The JSON text indented for reading. */
    public static String format(String json) {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.readTree(json));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
