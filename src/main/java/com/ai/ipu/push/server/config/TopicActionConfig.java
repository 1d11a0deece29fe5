/*
 * Reads per-topic settings from push.properties, building each key from the topic name.
 */
package com.ai.ipu.push.server.config;

/**
 * 主题处理配置：topic.[主题].class为处理类，topic.[主题].flush为QoS1消息是否回复PUBACK
 */
public class TopicActionConfig {
    /**
     * 主题对应的处理类名，未配置时为空串
     */
    public static String getClass(String topic) {
        return PushConfig.getValue("topic." + topic + ".class", "");
    }

    public static boolean isFlush(String topic) {
        // For topic news the key is topic.news.flush; absent or not true reads as false.
        return Boolean.parseBoolean(PushConfig.getValue("topic." + topic + ".flush", "false"));
    }
}
