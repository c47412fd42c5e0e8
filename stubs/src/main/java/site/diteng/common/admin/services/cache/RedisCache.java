// Stand-in helper of the platform caches: keeps cached text in Redis (redis.host / redis.port of the settings).
package site.diteng.common.admin.services.cache;

import cn.cerc.db.core.ConfigReader;
import redis.clients.jedis.JedisPooled;

final class RedisCache {
    private static JedisPooled jedis;

    private RedisCache() {
    }

    private static synchronized JedisPooled jedis() {
        if (jedis == null) {
            ConfigReader config = ConfigReader.instance();
            jedis = new JedisPooled(config.getProperty("redis.host", "localhost"), config.getInt("redis.port", 6379));
        }
        return jedis;
    }

    static String get(String key) {
        return jedis().get(key);
    }

    static void set(String key, String value, int expireSeconds) {
        jedis().setex(key, expireSeconds, value);
    }
}
