/*
 * Builds the MQTT replies and publish messages the server sends, and writes publishes to a
 * channel. Every message takes its fixed header from one helper: not duplicate, not retained,
 * remaining length 0, which the encoder recomputes. Acknowledgements copy the id of the message
 * they answer so the client can match them.
 */
package com.ai.ipu.push.server.util;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.util.CharsetUtil;

/**
 * MQTT消息构建与发送
 */
public class NettyMqttUtil {
    public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        // Acknowledgements use QoS 0, as MQTT requires for CONNACK, PUBACK, SUBACK and UNSUBACK.
        return new MqttConnAckMessage(fixedHeader(MqttMessageType.CONNACK, MqttQoS.AT_MOST_ONCE),
                new MqttConnAckVariableHeader(returnCode, sessionPresent));
    }

    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content, MqttQoS qos) {
        // The content is copied into a new UTF-8 buffer; the caller picks QoS, and at QoS 0 the
        // encoder leaves the message id out.
        return new MqttPublishMessage(fixedHeader(MqttMessageType.PUBLISH, qos),
                new MqttPublishVariableHeader(topic, messageId), Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
    }

    public static void publishMessage(Channel channel, MqttPublishMessage publishMessage) {
        // writeAndFlush releases the message buffer once written, so one MqttPublishMessage cannot
        // go to a second channel unless it is retained or duplicated first.
        channel.writeAndFlush(publishMessage);
    }

    public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage publishMessage) {
        // Echoes the publish's packet id; PUBACK answers QoS 1 publishes, which carry one.
        return new MqttPubAckMessage(fixedHeader(MqttMessageType.PUBACK, MqttQoS.AT_MOST_ONCE),
                MqttMessageIdVariableHeader.from(publishMessage.variableHeader().packetId()));
    }

    public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage subscribeMessage, MqttSubAckPayload payload) {
        // MQTT requires the payload's granted QoS entries in the same order as the topics in the
        // SUBSCRIBE.
        return new MqttSubAckMessage(fixedHeader(MqttMessageType.SUBACK, MqttQoS.AT_MOST_ONCE),
                MqttMessageIdVariableHeader.from(subscribeMessage.variableHeader().messageId()), payload);
    }

    public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage unsubscribeMessage) {
        // Echoes the UNSUBSCRIBE's message id; UNSUBACK has no payload.
        return new MqttUnsubAckMessage(fixedHeader(MqttMessageType.UNSUBACK, MqttQoS.AT_MOST_ONCE),
                MqttMessageIdVariableHeader.from(unsubscribeMessage.variableHeader().messageId()));
    }

    private static MqttFixedHeader fixedHeader(MqttMessageType messageType, MqttQoS qos) {
        // Shared by every builder above; only type and QoS vary.
        return new MqttFixedHeader(messageType, false, qos, false, 0);
    }
}
