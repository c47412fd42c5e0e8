// Stand-in for the platform's Redis lock: one holder per group and key at a time, released on close.
package cn.cerc.db.redis;

import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private static final int LOCK_SECONDS = 60;
    private final String key;
    private final String token = UUID.randomUUID().toString();
    private boolean locked;
    private String message;

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    /** Tries to take the lock for up to timeout milliseconds; on failure message() says who holds it. */
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        String value = token + "|" + flag;
        try (Jedis jedis = JedisFactory.getJedis()) {
            while (true) {
                if ("OK".equals(jedis.set(key, value, SetParams.setParams().nx().ex(LOCK_SECONDS)))) {
                    locked = true;
                    message = null;
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    String holder = jedis.get(key);
                    String by = holder == null ? "" : holder.substring(holder.indexOf('|') + 1);
                    message = String.format("%s 正在执行中，请稍后再试", by);
                    return false;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    message = e.getMessage();
                    return false;
                }
            }
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (!locked)
            return;
        locked = false;
        try (Jedis jedis = JedisFactory.getJedis()) {
            String value = jedis.get(key);
            if (value != null && value.startsWith(token + "|"))
                jedis.del(key);
        }
    }
}
