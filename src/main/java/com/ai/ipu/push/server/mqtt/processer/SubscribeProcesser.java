/*
 * Handles an MQTT SUBSCRIBE packet on a channel. Each requested topic filter is registered with
 * the shared server manager at the QoS the client asked for, and a SUBACK is then built for the
 * same packet. The SUBACK grants every requested QoS unchanged, one entry per filter in request
 * order.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

public class SubscribeProcesser implements IMqttProcesser {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        Channel channel = ctx.channel();
        MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
        // Granted levels are added in the same loop as the subscriptions, so their index order
        // matches the filter order; the SUBACK relies on that order to pair each code with its
        // filter.
        List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();
        List<Integer> grantedQoSLevels = new ArrayList<Integer>(topicFilters.size());
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        if (topicFilters != null) {
            for (MqttTopicSubscription topicSubscription : topicFilters) {
                grantedQoSLevels.add(topicSubscription.qualityOfService().value());
                String topic = topicSubscription.topicName();
                mqttServerManager.subscribe(channel, topic, topicSubscription.qualityOfService());
            }
        }

        MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);
        return NettyMqttUtil.createMqttSubAckMessage(msg, payload);
    }

}
