/*
 * Sends the msg parameter to every mapped client by queueing one send task per client on the
 * shared pool. It returns success once the tasks are queued, before any send finishes.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

/**
 * 推送消息给全部人
 */
public class PublishAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        final String content = params.getString("msg");
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        ConcurrentMap<String, IClientMappedEntity> clientMappedEntitys = mqttServerManager
                .getClientMappedEntitys();
        try {
            // The values view of the ConcurrentMap is weakly consistent, so clients joining or
            // leaving during the loop may or may not be included.
            for (final IClientMappedEntity clientMappedEntity : clientMappedEntitys.values()) {
                PushActionManager.executeActionByThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        Channel channel = clientMappedEntity.getChannel();
                        // The message id is the client's remote port. A port is at most 65535, so
                        // it fits the 16-bit MQTT packet id.
                        int messageId = IpUtil.getRemotePort(channel);
                        // Every client gets the topic "all" with at-most-once delivery, so no
                        // acknowledgement is expected.
                        MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage("all", messageId, content, MqttQoS.AT_MOST_ONCE);
                        try {
                            NettyMqttUtil.publishMessage(channel, publishMessage);
                        } catch (Exception e) {
                           // A failed send is logged inside its task; it neither stops the other
                           // sends nor changes the returned result.
                           IpuUtility.error("推送消息异常"+e.getMessage());
                        }
                    }
                });

            }
        } catch (Exception e) {
            IpuUtility.error("推送消息异常"+e.getMessage());
        }

        IData result = new DataMap();
        result.put("msg", "推送消息给所有人的任务成功");
        return result;
    }
}
