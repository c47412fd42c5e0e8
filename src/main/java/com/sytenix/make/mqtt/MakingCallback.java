/*
 * Handles MQTT client callbacks: connection events are logged, delivery completions are ignored,
 * and each message on a topic under device/auto is handed to MakingConsumer on its own virtual
 * thread, so messageArrived returns without waiting for processing.
 */
package com.sytenix.make.mqtt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MakingCallback implements MqttCallbackExtended {
    private static final Logger log = LoggerFactory.getLogger(MakingCallback.class);
    /**
     * Static, so every instance shares it; each submitted message gets a new virtual thread and
     * there is no queue or limit on how many run at once.
     */
    private static final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    @Autowired
    private MakingConsumer consumer;

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        log.info("✅ MQTT连接成功: {}", serverURI);
    }

    @Override
    public void connectionLost(Throwable cause) {
        log.warn("🚨 MQTT 连接丢失: {}", cause.getMessage(), cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            // '#' is the multi-level wildcard, so device/auto and any topic below it match;
            // messages on other topics are dropped without logging.
            if (MqttTopic.isMatched("device/auto/#", topic)) {
                executor.submit(() -> {
                    // This runs later on the virtual thread, so consumer failures are logged here
                    // together with the topic; the outer catch never sees them.
                    try {
                        consumer.execute(topic, message);
                    } catch (Exception e) {
                        log.error("MQTT message handling failed, topic: {}", topic, e);
                    }
                });
            }
        } catch (Exception e) {
            // Covers only the topic match and the submit call itself, such as a rejected task.
            log.error(e.getMessage(), e);
        }
    }
}
