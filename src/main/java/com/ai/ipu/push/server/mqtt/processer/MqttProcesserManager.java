/*
 * Maps MQTT message types to their processors and loads optional custom processors from
 * configuration. The standard processors are created once in the static block and shared by every
 * channel, so they must not keep per-connection state. Custom processors are created through
 * InstanceManager on every lookup.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.EnumMap;
import java.util.Map;

/**
 * MQTT消息处理器管理
 */
public class MqttProcesserManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(MqttProcesserManager.class);
    /**
     * Six types are registered; any other, such as PUBACK, gives null from getProcesser.
     */
    private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(
            MqttMessageType.class);

    static {
        processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
        processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
        processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
        processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
        processers.put(MqttMessageType.PINGREQ, new PingReqProcesser());
        processers.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
    }

    /**
     * 消息类型对应的处理器，未知类型返回null
     */
    public static IMqttProcesser getProcesser(MqttMessageType messageType) {
        return processers.get(messageType);
    }

    /**
     * 配置defineProcesser.[消息类型]指定的定制处理器，未配置时返回null
     */
    public static IMqttDefineProcesser getDefineProcesser(MqttMessageType messageType) {
        // For PUBLISH the key is defineProcesser.PUBLISH; a missing or empty value means no custom
        // processor.
        String className = PushConfig.getValue("defineProcesser." + messageType.name(), "");
        if ("".equals(className)) {
            return null;
        }
        try {
            return (IMqttDefineProcesser) InstanceManager.createBean(Class.forName(className));
        } catch (Exception e) {
            // Load failures are logged and return null, the same result as an unconfigured type.
            log.error("定制处理器[" + className + "]创建异常", e);
            return null;
        }
    }
}
