/*
 * Closes the channel of every client currently mapped by the active MQTT server manager, then
 * reports success.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentMap;

/**
 * 关闭所有于服务端连接的客户端
 */
public class DisconnectAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        ConcurrentMap<String, IClientMappedEntity> clientMappedEntityMap = mqttServerManager
                .getClientMappedEntitys();
        // Iterating a ConcurrentMap's values is weakly consistent, so entries added or removed
        // during the loop do not throw. The success message is returned whatever the loop closed.
        for (IClientMappedEntity clientMappedEntity : clientMappedEntityMap.values()) {
            Channel channel = clientMappedEntity.getChannel();
            channel.close();
        }
        IData result = new DataMap();
        result.put("msg", "断开所有连接的任务成功");
        return result;
    }
}
