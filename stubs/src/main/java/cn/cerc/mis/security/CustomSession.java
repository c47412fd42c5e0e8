// Stand-in for the platform's sign-in session: company, user and name from the settings (session.corpNo, ...).
package cn.cerc.mis.security;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.ISession;

public class CustomSession implements ISession {
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Object> properties = new HashMap<>();

    /** The user of the settings: session.corpNo, session.userCode and session.userName. */
    public CustomSession() {
        this(ConfigReader.instance().getProperty("session.corpNo", ""),
                ConfigReader.instance().getProperty("session.userCode", ""),
                ConfigReader.instance().getProperty("session.userName", ""));
    }

    /** A session of the given company and user, e.g. the sender of a queued message. */
    public CustomSession(String corpNo, String userCode, String userName) {
        this.corpNo = corpNo;
        this.userCode = userCode;
        this.userName = userName;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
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
}
