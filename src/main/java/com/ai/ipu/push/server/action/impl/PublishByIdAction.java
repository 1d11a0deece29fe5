/*
 * Sends the msg parameter synchronously, on the calling thread, to the single client named by
 * client_id, and reports either success or the reason it failed.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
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

/**
 * 推送消息给指定人
 */
public class PublishByIdAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        IData result = new DataMap();
        final String content = params.getString("msg");
        String clientId = params.getString("client_id");

        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);

        if (clientMappedEntity != null) {
            Channel channel = clientMappedEntity.getChannel();

            // As in the other publish actions, the remote port serves as the message id.
            int messageId = IpUtil.getRemotePort(channel);
            // The client id itself is used as the message topic, and delivery is at most once.
            MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(clientId, messageId, content, MqttQoS.AT_MOST_ONCE);
            try {
                NettyMqttUtil.publishMessage(channel, publishMessage);
            } catch (Exception e) {
               IpuUtility.error("推送消息给指定人的任务失败:" + e.getMessage());
               result.put("msg", "推送消息给指定人的任务失败:" + e.getMessage());
               return result;
            }

            result.put("msg", "推送消息给指定人的任务成功");
        } else { //指定人不存在
            // An id with no mapping yields a failure message rather than an exception.
            result.put("msg", "推送消息给指定人的任务失败:[" + clientId + "]客户端不存在");
        }

        return result;

    }

}
