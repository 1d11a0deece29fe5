/*
 * Reports connection statistics: the connection count from the metrics collector, the number of
 * client mappings, and the number of topic entries kept by whichever manager is active.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StableMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.StandardMqttServerManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * 通道状态
 */
public class ChannelStatusAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        IData result = new DataMap();
        result.put("channel_count", ServerMetricsCollector.channelCount());  //连接数

        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();

        result.put("channel_entity_count", mqttServerManager.getClientMappedEntitys().size());
        // The standard manager keeps topics as channel entities and the stable one keeps them as
        // client entities. Any manager that is not the standard one is read as the stable one.
        if (mqttServerManager instanceof StandardMqttServerManager) {
            result.put("topic_entity_count", ((StandardMqttServerManager) mqttServerManager).getTopicChannelEntitys().size());
        } else {
            result.put("topic_entity_count", ((StableMqttServerManager) mqttServerManager).getTopicClientEntitys().size());
        }
        return result;
    }

}
