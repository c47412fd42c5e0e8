// Stand-in for the platform's record kept in Redis: named values stored as JSON under a key of their own
// (the record's key + ".values", so that the record's key stays free, e.g. for a lock), read when opened and
// written back on close when changed.
package cn.cerc.db.redis;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import redis.clients.jedis.Jedis;

public class RedisRecord implements AutoCloseable {
    /** Default lifetime of a value in seconds. */
    public static final int TIMEOUT = 3600;
    private String key;
    private final DataRow record = new DataRow();
    private long expires = TIMEOUT;
    private boolean modified;

    public RedisRecord() {
    }

    public RedisRecord(String key) {
        setKey(key);
    }

    public String getKey() {
        return key;
    }

    /** Sets the key and reads what Redis holds under it. */
    public RedisRecord setKey(String key) {
        this.key = key;
        record.clear();
        modified = false;
        try (Jedis jedis = JedisFactory.getJedis()) {
            String json = jedis.get(valuesKey());
            if (json != null && !json.isBlank())
                record.setJson(json);
        }
        return this;
    }

    public long getExpires() {
        return expires;
    }

    /** Seconds the values live in Redis after they are written. */
    public RedisRecord setExpires(long expires) {
        this.expires = expires;
        modified = true;
        return this;
    }

    public DataRow getRecord() {
        return record;
    }

    public boolean isNull() {
        return record.size() == 0;
    }

    public boolean exists(String field) {
        return record.exists(field);
    }

    public boolean has(String field) {
        return record.has(field);
    }

    public boolean hasValue(String field) {
        return record.hasValue(field);
    }

    public RedisRecord setValue(String field, Object value) {
        record.setValue(field, value);
        modified = true;
        return this;
    }

    public Object getValue(String field) {
        return record.getValue(field);
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public boolean getBoolean(String field) {
        return record.getBoolean(field);
    }

    public int getInt(String field) {
        return record.getInt(field);
    }

    public long getLong(String field) {
        return record.getLong(field);
    }

    public double getDouble(String field) {
        return record.getDouble(field);
    }

    public Datetime getDatetime(String field) {
        return record.getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return record.getFastDate(field);
    }

    /** Removes the values from Redis. */
    public void clear() {
        record.clear();
        modified = false;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(valuesKey());
        }
    }

    /** Writes the values to Redis now. */
    public void post() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            if (expires > 0)
                jedis.setex(valuesKey(), expires, record.json());
            else
                jedis.set(valuesKey(), record.json());
        }
        modified = false;
    }

    /** The Redis key under which the values are kept. */
    private String valuesKey() {
        return key + ".values";
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void close() {
        if (modified)
            post();
    }

    @Override
    public String toString() {
        return record.json();
    }
}
