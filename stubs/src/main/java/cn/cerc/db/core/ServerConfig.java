// Stand-in for the platform's server settings bean: the industry this server serves and whether it
// is the master server (settings server.industry, default obm, and server.master, default false).
package cn.cerc.db.core;

import org.springframework.stereotype.Component;

@Component
public class ServerConfig {

    public String getIndustry() {
        return ConfigReader.instance().getProperty("server.industry", "obm");
    }

    public boolean isServerMaster() {
        return Boolean.parseBoolean(ConfigReader.instance().getProperty("server.master", "false"));
    }
}
