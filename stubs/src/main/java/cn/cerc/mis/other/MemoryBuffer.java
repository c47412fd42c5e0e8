// Stand-in for the platform's memory buffer: a RedisRecord whose key is built from a buffer type
// (an enum such as BufferType or SystemBuffer.User) and key parts such as the user and form.
package cn.cerc.mis.other;

import cn.cerc.db.redis.RedisRecord;

public class MemoryBuffer extends RedisRecord implements AutoCloseable {

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        super(buildKey(bufferType, keys));
    }

    /** The Redis key of a buffer type and its key parts. */
    public static String buildKey(Enum<?> bufferType, String... keys) {
        StringBuilder sb = new StringBuilder();
        sb.append(bufferType.getDeclaringClass().getSimpleName()).append('.').append(bufferType.name());
        for (String key : keys)
            sb.append('.').append(key == null ? "" : key);
        return sb.toString();
    }

    /** The Redis key of a class's own values. */
    public static String buildObjectKey(Class<?> clazz) {
        return clazz.getName();
    }

    public static String buildObjectKey(Class<?> clazz, int version) {
        return clazz.getName() + ".v" + version;
    }

    public static String buildObjectKey(Class<?> clazz, String key) {
        return clazz.getName() + "." + key;
    }

    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return clazz.getName() + ".v" + version + "." + key;
    }
}
