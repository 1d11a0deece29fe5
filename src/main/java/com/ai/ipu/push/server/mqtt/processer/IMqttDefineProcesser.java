/*
 * Extension point loaded per message type from the defineProcesser.[type] settings by
 * MqttProcesserManager.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 定制处理器，在标准处理器前后执行，返回false时停止处理该消息
 */
public interface IMqttDefineProcesser {
    boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

    boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

    void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);
}
