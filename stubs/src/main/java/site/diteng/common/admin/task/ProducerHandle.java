// Stand-in for the platform's handle of a message producer/consumer: it starts with no company or user; setting the session properties corp_no and user_code makes it act for that company and user. Closing it forgets them.
package site.diteng.common.admin.task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;

public class ProducerHandle extends Handle implements AutoCloseable {

    public ProducerHandle() {
        super(new ProducerSession());
    }

    @Override
    public void close() {
        getSession().close();
    }

    private static class ProducerSession implements ISession {
        private final Map<String, Object> properties = new HashMap<>();
        private final String token = UUID.randomUUID().toString().replace("-", "");

        @Override
        public String getCorpNo() {
            Object value = properties.get("corp_no");
            return value == null ? "" : value.toString();
        }

        @Override
        public String getUserCode() {
            Object value = properties.get("user_code");
            return value == null ? "" : value.toString();
        }

        @Override
        public String getUserName() {
            return getUserCode();
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public Object getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public void setProperty(String key, Object value) {
            properties.put(key, value);
        }

        @Override
        public void close() {
            properties.clear();
        }
    }
}
