// Stand-in for the platform's MQTT settings: broker address and account (mqtt.broker, mqtt.username, mqtt.password).
package site.diteng.common.admin.utils.mqtt;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ConfigReader;

@Component
public class MqttConfig {

    public String getBroker() {
        return ConfigReader.instance().getProperty("mqtt.broker", "");
    }

    public String getUsername() {
        return ConfigReader.instance().getProperty("mqtt.username", "");
    }

    public String getPassword() {
        return ConfigReader.instance().getProperty("mqtt.password", "");
    }
}
