/*
 * Publishes the msg parameter to every subscriber of the topic parameter by queueing one send task
 * per subscriber on the shared pool. The standard manager gives the topic's channel set, and each
 * subscriber's QoS comes from its own client mapping, keyed by topic. The stable manager gives the
 * topic's client ids, and the QoS comes from the topic entry, keyed by client id. Success is
 * reported once the tasks are queued, before any message is sent.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.StandardMqttServerManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.Set;

/**
 * 推送消息给主题对应的目标
 */
public class PublishByTopicAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        final String content = params.getString("msg");
        final String topic = params.getString("topic");
        IData result = new DataMap();
        final IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        // An unknown topic in either branch returns "无推送主题" without queueing anything. A manager
        // of neither type queues nothing and still reports success.
        if (mqttServerManager instanceof StandardMqttServerManager) {
            TopicChannelEntity topicChannelEntity = ((StandardMqttServerManager) mqttServerManager).getTopicChannelEntity(topic);
            if (topicChannelEntity == null) {
                result.put("msg", "无推送主题");
                return result;
            }
            ConcurrentSet<Channel> channels = topicChannelEntity.getChannels();
            // Each task captures final values (content, topic, and the channel or client id) and
            // reads the manager's state when it runs, not when it is queued.
            for (final Channel channel : channels) {
                PushActionManager.executeActionByThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        // The channel's remote port is the message id; for example, a client
                        // connected from port 52314 gets id 52314.
                        int messageId = IpUtil.getRemotePort(channel);
                        // The client id is read from the channel attribute. A channel whose
                        // mapping is already gone belongs to a client that has left and gets
                        // nothing.
                        IClientMappedEntity clientMappedEntity = mqttServerManager
                                .getClientMappedEntity(NettyAttrUtil.takeClientId(channel));
                        if (clientMappedEntity == null) {
                            return;
                        }
                        // The QoS is looked up by topic in the client's own QoS map, so
                        // subscribers to the same topic can receive at different levels.
                        MqttQoS qos = clientMappedEntity.getQosMap().get(topic);
                        MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content, qos);
                        try {
                            NettyMqttUtil.publishMessage(channel, publishMessage);
                        } catch (Exception e) {
                            IpuUtility.error("推送消息给topic的任务失败:"+e.getMessage());
                        }
                    }
                });

            }
        } else if (mqttServerManager instanceof StableMqttServerManager) {
            final TopicClientEntity topicClientEntity = ((StableMqttServerManager) mqttServerManager).getTopicClientEntity(topic);
            if (topicClientEntity == null) {
                result.put("msg", "无推送主题");
                return result;
            }
            Set<String> clientIds = topicClientEntity.getClientIds();
            for (final String clientId : clientIds) {
                PushActionManager.executeActionByThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        // The channel is looked up when the task runs; a client that has
                        // disconnected by then gives null and gets nothing.
                        Channel channel = ((StableMqttServerManager) mqttServerManager).getChannel(clientId);
                        if (channel == null) {
                            return;
                        }
                        int messageId = IpUtil.getRemotePort(channel);
                        // Here the QoS is keyed by client id in the topic's map, the reverse of
                        // the standard branch.
                        MqttQoS qos = topicClientEntity.getQosMap().get(clientId);
                        MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content, qos);
                        try {
                            NettyMqttUtil.publishMessage(channel, publishMessage);
                        } catch (Exception e) {
                            // Failed sends are only logged; the result message is the same whether
                            // or not any send succeeds.
                            IpuUtility.error("推送消息给topic的任务失败:"+e.getMessage());
                        }
                    }
                });

            }
        }
        result.put("msg", "推送消息给指定主题的任务成功");
        return result;
    }

}
