// Stand-in for the platform's user session: who is signed in, for which company.
package cn.cerc.db.core;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

public interface ISession extends AutoCloseable {
    String getCorpNo();

    String getUserCode();

    String getUserName();

    String getToken();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /** A cache kept with the session under the given key, holding at most maximumSize entries. */
    @SuppressWarnings("unchecked")
    default <K, V> Cache<K, V> getCache(String key, int maximumSize) {
        Object cache = getProperty("cache:" + key);
        if (cache == null) {
            cache = Caffeine.newBuilder().maximumSize(maximumSize).build();
            setProperty("cache:" + key, cache);
        }
        return (Cache<K, V>) cache;
    }

    @Override
    default void close() {
    }
}
