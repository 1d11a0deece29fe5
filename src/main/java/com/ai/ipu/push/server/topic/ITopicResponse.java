/*
 * Handles a message a client published, given its topic, the sending channel and the publish
 * message.
 */
package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 客户端发布到主题的消息的处理
 */
public interface ITopicResponse {
    void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage);
}
