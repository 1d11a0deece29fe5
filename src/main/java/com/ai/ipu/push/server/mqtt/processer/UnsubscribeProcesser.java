/*
 * Handles an MQTT UNSUBSCRIBE packet by removing each listed topic from the calling channel's
 * subscriptions in the shared server manager, then answering with an UNSUBACK built from the same
 * packet.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import java.util.List;

public class UnsubscribeProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
        List<String> topics = unsubscribeMessage.payload().topics();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        // Topics are removed one by one in payload order. This code does not check whether a topic
        // was subscribed before it acknowledges.
        for (String topic : topics) {
            mqttServerManager.unsubscribe(channel, topic);
        }
        return NettyMqttUtil.createMqttUnsubAckMessage(unsubscribeMessage);
    }

}
