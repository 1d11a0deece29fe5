/*
 * Handles one decoded MQTT message type; MqttProcesserManager maps each supported type to one
 * instance.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * MQTT消息处理器，返回需要回复的消息，无需回复时返回null
 */
public interface IMqttProcesser {
    MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg);
}
