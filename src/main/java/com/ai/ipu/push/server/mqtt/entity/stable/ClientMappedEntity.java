/*
 * Records one client's id together with the topics it subscribed to and the QoS for each, in a
 * plain HashSet and HashMap that addTopic and removeTopic keep in step. The channel is not stored;
 * each getChannel call looks it up by client id in the server manager.
 */
package com.ai.ipu.push.server.mqtt.entity.stable;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StableMqttServerManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 实现了MQTT Client映射实体的类。
 * 
 *
 */
public class ClientMappedEntity implements IClientMappedEntity {

	/**
	 * 表示客户端的唯一标识。
	 */
	private String clientId;

	/**
	 * 表示客户端所有的订阅的Topic列表。
	 */
	private Set<String> topics;
	
	private Map<String, MqttQoS> qosMap;

	/**
	 * 使用指定的客户端ID构造一个ClientMappedEntity实例。
	 * 
	 * @param clientId
	 *            表示客户端的唯一标识。
	 */
	public ClientMappedEntity(String clientId) {
		super();
		this.clientId = clientId;
		this.topics = new HashSet<>();
		this.qosMap = new HashMap<>();
	}

	/**
	 * 增加clientId到一个Topic上。
	 * 
	 * @param topic
	 *            表示需要加入的Topic。
	 */
	public void addTopic(String topic, MqttQoS qos) {
		this.topics.add(topic);
		// Re-adding a topic leaves the set unchanged but overwrites its QoS with the new value.
		this.qosMap.put(topic, qos);
	}

	/**
	 * 移除clientId和一个Topic的绑定关系。
	 * 
	 * @param topic
	 *            表示需要移除的Topic。
	 */
	public void removeTopic(String topic) {
		this.topics.remove(topic);
		this.qosMap.remove(topic);
	}

	/**
	 * 获得客户端的唯一标识。
	 * 
	 * @return 返回客户端的唯一标识。
	 */
	public String getClientId() {
		return this.clientId;
	}

	public Channel getChannel() {
		// The factory's manager must be a StableMqttServerManager here, otherwise the cast throws
		// ClassCastException.
		StableMqttServerManager mqttServerManager = (StableMqttServerManager) MqttServerManagerFactory
				.getMqttServerManager();
		return mqttServerManager.getChannel(this.clientId);
	}

	/**
	 * 获取客户端的所有订阅的Topic列表。
	 * 
	 * @return 返回客户端的所有订阅的Topic列表。
	 */
	public Set<String> getTopics() {
		// Returns the live set, so later addTopic and removeTopic calls show up in it.
		return this.topics;
	}

	@Override
	public Map<String, MqttQoS> getQosMap() {
		return qosMap;
	}

}
