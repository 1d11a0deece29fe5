/*
 * Processor for the DISCONNECT type, registered in MqttProcesserManager.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 断开连接处理，返回DISCONNECT消息，由NettyMqttServerHandler发送后关闭通道
 */
public class DisconnectProcesser implements IMqttProcesser {
    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        // The incoming message is not read; QoS 0 and remaining length 0 fit a DISCONNECT, which
        // has no variable header or payload.
        return new MqttMessage(new MqttFixedHeader(MqttMessageType.DISCONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0));
    }
}
