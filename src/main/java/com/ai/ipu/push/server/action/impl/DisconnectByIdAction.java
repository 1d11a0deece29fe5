/*
 * Closes the channel of the one client named by the client_id parameter and, in cluster mode,
 * removes that client's route entry.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;

/**
 * 根据客户端编号断开连接
 */
public class DisconnectByIdAction implements IPushAction {
    final transient ILogger log = IpuLoggerFactory.createLogger(getClass());

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");

        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
        IData result = new DataMap();
        // An unknown id closes nothing but still yields a message rather than an error.
        if (clientMappedEntity != null) {
            Channel channel = clientMappedEntity.getChannel();
            channel.close();
            result.put("msg", "断开任务成功[" + clientId + "]");
        } else {
            result.put("msg", "[" + clientId + "]无断开连接");
        }
        // In cluster mode the route is unregistered even when the client was not found locally.
        // Any exception from the cluster check or the unregistering is logged, and the result is
        // still returned.
        try {
            //集群模式需要去掉路由表路由信息
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        } catch (Exception e) {
            IpuUtility.error("判断是否集群模式异常:" + e.getMessage());
        }

        return result;
    }

}
