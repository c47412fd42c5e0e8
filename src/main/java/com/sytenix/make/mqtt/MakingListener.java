/*
 * Connects one MQTT client to the configured broker after the Spring context refreshes, subscribes
 * to the automatic-device topics as a shared subscription, and hands incoming messages to the
 * injected MakingCallback. The client is kept in a field, so later refresh events reuse it.
 */
package com.sytenix.make.mqtt;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.ApplicationEnvironment;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.utils.mqtt.MqttConfig;

/**
 * MQTT 监听器，用于在 Spring 启动后连接 MQTT 服务器
 */
@Component
public class MakingListener {

    private static final Logger log = LoggerFactory.getLogger(MakingListener.class);

    private MqttClient client;

    private final MakingCallback callback;

    public MakingListener(MakingCallback callback) {
        this.callback = callback;
    }

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        // Context refresh can fire more than once, so an already connected client is left as it
        // is.
        if (client != null && client.isConnected()) {
            log.info("MQTT 已连接，无需重新连接");
            return;
        }

        MqttConfig config = SpringBean.get(MqttConfig.class);
        // Missing broker, user name or password means no client is created at all; the reason is
        // only logged.
        if (Utils.isEmpty(config.getBroker())) {
            log.warn("mqtt.broker 配置为空");
            return;
        }

        if (Utils.isEmpty(config.getUsername())) {
            log.warn("mqtt.username 配置为空");
            return;
        }

        if (Utils.isEmpty(config.getPassword())) {
            log.warn("mqtt.password 配置为空");
            return;
        }

        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(config.getUsername()); // 设置账号
        options.setPassword(config.getPassword().toCharArray()); // 设置密码
        options.setCleanSession(true); // true 表示 broker 不保留客户端断开之前的会话信息（订阅列表和未确认的消息）
        options.setAutomaticReconnect(true);
        options.setKeepAliveInterval(30); // 30 秒发送一次心跳，以保持连接活跃
        options.setConnectionTimeout(60); // 连接超时时间 60 秒
        options.setMaxInflight(1000);

        try {
            // 创建客户端
            if (client == null) {
                // 主机名、行业加随机串组成客户端标识，防止重复
                ServerConfig serverConfig = SpringBean.get(ServerConfig.class);
                String clientId = String.join("_", //
                        ApplicationEnvironment.hostname(), //
                        serverConfig.getIndustry(), //
                        "making", //
                        Utils.getStrRandom(6));
                // 客户端身份标识（Client ID）无限制，但它必须在 连接同一 MQTT 代理 时是唯一的
                client = new MqttClient(config.getBroker(), clientId, new MemoryPersistence());
                client.setCallback(callback);
            }

            // 连接到服务器
            client.connect(options);

            // 设置成 $share/ 开头
            String prefix = "$share/making/";

            // 订阅设备情况
            client.subscribe(prefix + MakingConsumer.make_step_device_auto, 2);
        } catch (MqttException e) {
            // Connection or subscription failures are only logged; nothing here retries.
            log.error("MQTT 连接失败 {}", e.getMessage(), e);
        }
    }

    public MqttClient client() {
        return client;
    }

}
