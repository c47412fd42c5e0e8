// Stand-in machinery of the platform's queues: writes a message object as JSON (its fields) and reads it back.
package cn.cerc.mis.queue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

/** Datetime and FastDate are written as text, DataRow and DataSet as their own JSON. */
final class MessageCodec {
    private static final ObjectMapper MAPPER = create();

    private MessageCodec() {
    }

    private static ObjectMapper create() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(Datetime.class, new JsonSerializer<Datetime>() {
            @Override
            public void serialize(Datetime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeString(value.toString());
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
        module.addSerializer(DataRow.class, new JsonSerializer<DataRow>() {
            @Override
            public void serialize(DataRow value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeRawValue(value.json());
            }
        });
        module.addDeserializer(DataRow.class, new JsonDeserializer<DataRow>() {
            @Override
            public DataRow deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return new DataRow().setJson(p.readValueAsTree().toString());
            }
        });
        module.addSerializer(DataSet.class, new JsonSerializer<DataSet>() {
            @Override
            public void serialize(DataSet value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeRawValue(value.json());
            }
        });
        module.addDeserializer(DataSet.class, new JsonDeserializer<DataSet>() {
            @Override
            public DataSet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return new DataSet().setJson(p.readValueAsTree().toString());
            }
        });
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return mapper;
    }

    static String toJson(Object data) {
        try {
            return MAPPER.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot write " + data.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    /** A new object of the class filled from the JSON; an inner class is created inside the given outer object. */
    static <T> T fromJson(String json, Class<T> clazz, Object outer) {
        try {
            T data;
            if (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers())) {
                Constructor<T> constructor = clazz.getDeclaredConstructor(clazz.getEnclosingClass());
                constructor.setAccessible(true);
                data = constructor.newInstance(outer);
            } else {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                data = constructor.newInstance();
            }
            return MAPPER.readerForUpdating(data).readValue(json);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalArgumentException("cannot read " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }
}
