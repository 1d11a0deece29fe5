/*
 * Returns the topics that the client named by client_id is subscribed to, as one comma-separated
 * string under the key topics. When the client is not mapped, it returns a failure message
 * instead.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.Set;

/**
 * 查询客户端订阅的主题
 */
@NonJavaDoc
public class QueryTopicByIdAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        // A null id is only logged, and the lookup below then finds no client.
        if (clientId == null) {
            IpuUtility.error("参数异常：客户端ID为空!");
        }

        IData result = new DataMap();
        IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
        IClientMappedEntity clientMappedEntity = mqttServerManager
                .getClientMappedEntity(clientId);
        // Returns early with only msg set, so callers see either msg or topics, never both.
        if (clientMappedEntity == null) {
            result.put("msg", "查询客户端订阅的主题失败:[" + clientId + "]客户端不存在");
            return result;
        }
        // The element type depends on the active manager, hence the wildcard set.
        Set<?> topicEntities = clientMappedEntity.getTopics();
        StringBuilder buff = new StringBuilder();
        // Topic entries are TopicChannelEntity objects (standard) or topic names (stable); both
        // become one comma-separated string, e.g. "a,b".
        for (Object topic : topicEntities) {
            if (topic instanceof TopicChannelEntity) {
                buff.append(((TopicChannelEntity) topic).getTopic()).append(",");
            } else {
                buff.append(topic).append(",");
            }
        }
        // Drops the trailing comma. With no topics the loop appends nothing, this check is
        // skipped, and topics is the empty string.
        if (buff.length() > 0) {
            buff.setLength(buff.length() - 1);
        }
        result.put("topics", buff.toString());
        return result;
    }

}
