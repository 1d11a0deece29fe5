/*
 * Closes the connections of all clients subscribed to the topic parameter. It first collects their
 * channels from whichever MQTT manager is active, then closes them.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.StandardMqttServerManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * 断开主题为xxx收到客户端连接
 */
@NonJavaDoc
public class DisconnectByTopicAction implements IPushAction {

    /**
     * Closes the channel of every client subscribed to the topic; as in PublishByTopicAction,
     * Standard keeps channels per topic and Stable keeps client ids per topic.
     */
    @Override
    public IData doAction(IData params) {
        String topic = params.getString("topic");
        IData result = new DataMap();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        // Copied first, since closing a channel removes it from the topic's set.
        List<Channel> channels = new ArrayList<Channel>();
        // An unknown topic leaves the list empty in either branch.
        if (mqttServerManager instanceof StandardMqttServerManager) {
            TopicChannelEntity topicChannelEntity = ((StandardMqttServerManager) mqttServerManager).getTopicChannelEntity(topic);
            if (topicChannelEntity != null) {
                channels.addAll(topicChannelEntity.getChannels());
            }
        } else if (mqttServerManager instanceof StableMqttServerManager) {
            TopicClientEntity topicClientEntity = ((StableMqttServerManager) mqttServerManager).getTopicClientEntity(topic);
            if (topicClientEntity != null) {
                // The client ids are copied before lookup, so the loop walks a fixed snapshot.
                for (String clientId : new ArrayList<String>(topicClientEntity.getClientIds())) {
                    // getChannel can yield null for a client with no live channel; such nulls are
                    // added here and skipped when closing.
                    channels.add(((StableMqttServerManager) mqttServerManager).getChannel(clientId));
                }
            }
        }
        // Only an empty list reports no connection. A list holding only nulls, such as two
        // subscribed ids with no live channel, closes nothing but still reports success.
        if (channels.isEmpty()) {
            result.put("msg", "[" + topic + "]无断开连接");
            return result;
        }
        for (Channel channel : channels) {
            if (channel != null) {
                channel.close();
            }
        }
        result.put("msg", "断开主题[" + topic + "]连接的任务成功");
        return result;
    }

}
