// Stand-in for the platform's Redis connections: a pool on redis.host/redis.port from the settings.
package cn.cerc.db.redis;

import cn.cerc.db.core.ConfigReader;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public final class JedisFactory {
    private static JedisPool pool;

    private JedisFactory() {
    }

    private static synchronized JedisPool pool() {
        if (pool == null) {
            ConfigReader config = ConfigReader.instance();
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(32);
            pool = new JedisPool(poolConfig, config.getProperty("redis.host", "localhost"),
                    config.getInt("redis.port", 6379));
        }
        return pool;
    }

    /** A Redis connection wrapper from the pool; closing it gives the connection back. */
    public static Redis getRedis() {
        return new Redis();
    }

    /** A connection from the pool; closing it gives it back. */
    public static Jedis getJedis() {
        return pool().getResource();
    }
}
