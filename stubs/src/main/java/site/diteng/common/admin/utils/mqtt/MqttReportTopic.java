// Stand-in for the platform's MQTT reporter: publishes a text message on a topic of the broker in the settings.
package site.diteng.common.admin.utils.mqtt;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.Utils;

public class MqttReportTopic {
    private static final Logger log = LoggerFactory.getLogger(MqttReportTopic.class);
    private static MqttClient client;

    /** Publishes the message on the topic with that quality of service; a failure is logged, not thrown. */
    public static void publish(String topic, String message, int qos) {
        try {
            MqttClient mqtt = client();
            if (mqtt == null)
                return;
            MqttMessage item = new MqttMessage((message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
            item.setQos(qos);
            mqtt.publish(topic, item);
        } catch (MqttException e) {
            log.error("MQTT 发布失败 {} {}", topic, e.getMessage(), e);
        }
    }

    private static synchronized MqttClient client() throws MqttException {
        if (client != null && client.isConnected())
            return client;
        MqttConfig config = new MqttConfig();
        if (Utils.isEmpty(config.getBroker())) {
            log.warn("mqtt.broker 配置为空");
            return null;
        }
        if (client == null)
            client = new MqttClient(config.getBroker(), "report_" + Utils.getStrRandom(8), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        if (!Utils.isEmpty(config.getUsername())) {
            options.setUserName(config.getUsername());
            options.setPassword(config.getPassword().toCharArray());
        }
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        client.connect(options);
        return client;
    }
}
