/*
 * Static helpers for per-connection bookkeeping in the MQTT server. They keep a per-channel
 * release flag, tear down a client by clearing its cluster route and local client mapping, and
 * look up the QoS a client used to subscribe to a topic. The flag map is static and shared by all
 * channels.
 */
package com.ai.ipu.push.server.mqtt.tool;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttServerTool {

    /**
     * Keyed by Netty channel id; a channel with no entry counts as flagged.
     */
    private static final ConcurrentMap<ChannelId, Boolean> releaseFlagMap = new ConcurrentHashMap<ChannelId, Boolean>();

    public static boolean isReleaseFlag(ChannelId channelId) {
        // A missing entry defaults to true, so a channel never passed to setReleaseFlag reports
        // true.
        return releaseFlagMap.get(channelId) == null ? true : releaseFlagMap.get(channelId);
    }

    public static void setReleaseFlag(ChannelId channelId, boolean flag) {
        releaseFlagMap.put(channelId, flag);
    }

    public static void releaseClient(Channel channel) {
        String clientId = NettyAttrUtil.takeClientId(channel);
        if (clientId != null && !"".equals(clientId)) {
            try {
                // In cluster mode the route entry is dropped first. A failure there is only
                // printed, so the local unregister below still runs.
                if (PushConfig.isCluster()) {
                    ServerRouteManager.unregisterRouteServer(clientId);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            MqttServerManagerFactory.getMqttServerManager().unregisterClientId(clientId);
        }
    }

    /**
     * Falls back to AT_MOST_ONCE when the client is unknown or has no QoS stored under that exact
     * topic key; for example, a topic the client never subscribed to yields QoS 0.
     */
    public static MqttQoS getMqttQoS(String clientId, String topic) {
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        if (clientMappedEntity == null) {// 如果存储的clientEntity为空，则返回最小支持的QoS
            return MqttQoS.AT_MOST_ONCE;
        }
        // 返回发送给订阅者的消息的QoS
        MqttQoS qos = clientMappedEntity.getQosMap().get(topic);
        return qos == null ? MqttQoS.AT_MOST_ONCE : qos;
    }
}
