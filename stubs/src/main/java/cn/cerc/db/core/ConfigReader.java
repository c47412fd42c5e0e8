// Stand-in for the platform's settings reader: application.properties on the class path, then system properties.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigReader {
    private static final ConfigReader instance = new ConfigReader();
    private final Properties properties = new Properties();

    private ConfigReader() {
        try (InputStream in = ConfigReader.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read application.properties", e);
        }
    }

    public static ConfigReader instance() {
        return instance;
    }

    public String getProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value == null)
            value = properties.getProperty(key);
        return value == null ? def : value;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public int getInt(String key, int def) {
        String value = getProperty(key, null);
        return value == null ? def : Integer.parseInt(value.trim());
    }
}
