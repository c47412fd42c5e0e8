// Stand-in for the platform's Redis access: a connection from the pool used in try-with-resources
// (get, set, setnx, expire, del), and static get/set of plain values with an expiry in seconds.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;

public class Redis implements AutoCloseable {
    private final Jedis jedis;

    public Redis() {
        this.jedis = JedisFactory.getJedis();
    }

    public Jedis getClient() {
        return jedis;
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public String set(String key, String value) {
        return jedis.set(key, value);
    }

    /** Sets the value only when the key is free; true when it was set. */
    public boolean setnx(String key, String value) {
        return jedis.setnx(key, value) == 1;
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    public long del(String key) {
        return jedis.del(key);
    }

    @Override
    public void close() {
        jedis.close();
    }

    public static String getValue(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            return jedis.get(key);
        }
    }

    public static void setValue(String key, String value, int expireSeconds) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            if (expireSeconds > 0)
                jedis.setex(key, expireSeconds, value);
            else
                jedis.set(key, value);
        }
    }

    public static void setValue(String key, String value) {
        setValue(key, value, RedisRecord.TIMEOUT);
    }

    public static void delete(String key) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
    }
}
