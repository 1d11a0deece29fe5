/*
 * Holds one connected client's id and channel, and links that channel into per-topic entities
 * owned by the server manager. addTopic fetches the topic's TopicChannelEntity, adds this channel
 * to it, and keeps both the entity and the topic's QoS. removeTopic undoes both steps. The
 * collections are concurrent, and the id, channel and collection references are fixed once the
 * object is built.
 */
package com.ai.ipu.push.server.mqtt.entity.standard;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StandardMqttServerManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实现了MQTT Client映射实体的类。
 * 
 *
 */
public class ClientMappedEntity implements IClientMappedEntity {

	/**
	 * 表示客户端的唯一标识。
	 */
	private final String clientId;

	/**
	 * 表示客户端所有的订阅的Topic列表。
	 */
	private final Set<TopicChannelEntity> topics;

	private final Channel channel;

	private final Map<String, MqttQoS> qosMap;

	/**
	 * 使用指定的客户端ID构造一个ClientMappedEntity实例。
	 * 
	 * @param clientId
	 *            表示客户端的唯一标识。
	 */
	public ClientMappedEntity(String clientId, Channel channel) {
		super();
		this.clientId = clientId;
		// Topics can be changed from several threads, hence a concurrent set and map.
		this.topics = new ConcurrentSet<>();
		this.qosMap = new ConcurrentHashMap<>();
		this.channel = channel;
	}

	/**
	 * 增加clientId到一个Topic上。
	 * 
	 * @param topic
	 *            表示需要加入的Topic。
	 * @param qos
	 *            表示使用的qos。
	 */
	public void addTopic(String topic, MqttQoS qos) {
		// The manager from the factory must be a StandardMqttServerManager for this cast to
		// succeed.
		StandardMqttServerManager standardMqttServerManager = (StandardMqttServerManager) MqttServerManagerFactory
				.getMqttServerManager();

		TopicChannelEntity topicChannelEntity = standardMqttServerManager
				.getTopicChannelEntity(topic);
		// The channel goes into the manager's shared entity for the topic, while the local set
		// keeps the entity itself and qosMap keys the QoS by topic name.
		topicChannelEntity.addChannel(this.channel);
		this.topics.add(topicChannelEntity);
		this.qosMap.put(topic, qos);

	}

	/**
	 * 移除clientId和一个Topic的绑定关系。
	 * 
	 * @param topic
	 *            表示需要移除的Topic。
	 */
	public void removeTopic(String topic) {
		StandardMqttServerManager standardMqttServerManager = (StandardMqttServerManager) MqttServerManagerFactory
				.getMqttServerManager();

		TopicChannelEntity topicChannelEntity = standardMqttServerManager
				.getTopicChannelEntity(topic);
		topicChannelEntity.removeChannel(this.channel);
		// The set holds entities, not names, so this removal matches only if the manager returns
		// the same or an equal entity to the one added for this topic.
		this.topics.remove(topicChannelEntity);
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
		return this.channel;
	}

	/**
	 * 获取客户端的所有订阅的Topic列表。
	 * 
	 * @return 返回客户端的所有订阅的Topic列表。
	 */
	public Set<TopicChannelEntity> getTopics() {
		return this.topics;
	}
	
	@Override
	public Map<String, MqttQoS> getQosMap() {
		return qosMap;
	}
}
