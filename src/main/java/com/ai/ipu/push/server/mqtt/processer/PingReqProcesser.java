/*
 * Keep-alive processor: each PINGREQ is answered with a PINGRESP.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 心跳处理，回复PINGRESP
 */
public class PingReqProcesser implements IMqttProcesser {
    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        // A new message per call; QoS 0 and remaining length 0 because PINGRESP carries no
        // variable header or payload.
        return new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0));
    }
}
