// Stand-in for the platform's kanban registry: a kanban that someone watches is marked active in Redis for a while (key kanban.<name>.<corpNo>), so that its data is kept up to date while it is on a screen.
package site.diteng.common.admin.config.kanban;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.Datetime;
import redis.clients.jedis.JedisPooled;

public class KanbanConfig {
    /** How long a kanban stays active after its last read, in seconds. */
    public static final int ACTIVE_SECONDS = 30 * 60;
    private static JedisPooled jedis;

    /** Marks the kanban of that name as watched by the company, for ACTIVE_SECONDS from now. */
    public static void extend(String kanban, String corpNo) {
        jedis().setex(key(kanban, corpNo), ACTIVE_SECONDS, new Datetime().toString());
    }


    private static String key(String kanban, String corpNo) {
        return String.join(".", "kanban", kanban, corpNo);
    }

    private static synchronized JedisPooled jedis() {
        if (jedis == null) {
            ConfigReader config = ConfigReader.instance();
            jedis = new JedisPooled(config.getProperty("redis.host", "localhost"), config.getInt("redis.port", 6379));
        }
        return jedis;
    }
}
