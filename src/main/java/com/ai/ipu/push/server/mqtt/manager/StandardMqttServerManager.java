/*
 * Tracks MQTT clients with one entity per client id, which holds both its channel and its
 * subscribed topics, plus a map from topic to TopicChannelEntity. Registering tears down any
 * earlier registration under the same id and then stores a new entity with the channel.
 * Subscribing and unsubscribing look the client up by the id saved on the channel. Both need that
 * registration and only log an error when it is absent. Topic entries are created and removed
 * under a lock on the topic map, and an entry is removed once its channel set is empty.
 */
package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 通道标准管理类（客户端映射实体中保存通道）
 * 
 *
 */
public class StandardMqttServerManager implements IMqttServerManager {
	private final static ConcurrentMap<String, IClientMappedEntity> clientTopicMapped = new ConcurrentHashMap<String, IClientMappedEntity>();
	private final static ConcurrentMap<String, TopicChannelEntity> topicChannelMapped = new ConcurrentHashMap<String, TopicChannelEntity>();
	private static StandardMqttServerManager standardMqttServerManager;

	private StandardMqttServerManager() {
	}

	public static StandardMqttServerManager getInstance() {
		if (standardMqttServerManager == null) {
			standardMqttServerManager = new StandardMqttServerManager();
		}
		return standardMqttServerManager;
	}

	/**
	 * 注册客户信息
	 * 
	 * @param clientId
	 * @param channel
	 */
	@Override
	public void registerClienId(String clientId, Channel channel) {
		if (channel == null || clientId == null) {
			return;
		}
		// Re-registering an id runs the full unregister first, so the old channel is removed from
		// every topic it was in before the new entity is stored.
		IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
		if (clientMappedEntity != null) {
			unregisterClientId(clientMappedEntity.getClientId());
		}

		clientMappedEntity = new ClientMappedEntity(clientId, channel);
		clientTopicMapped.put(clientId, clientMappedEntity);
	}

	/**
	 * 找到客户端所有订阅的topic中所有的channel，并结束，最后移除client
	 * 
	 * @param clientId
	 */
	@Override
	public void unregisterClientId(String clientId) {
		if (clientId == null) {
			return;
		}
		// The entity is removed before its topics are cleaned up, so lookups by this id already
		// return null while the topic entries are being updated.
		IClientMappedEntity clientMappedEntity = clientTopicMapped.remove(clientId);
		if (clientMappedEntity == null) {
			return;
		}
		// Here the entity's topics are TopicChannelEntity objects, not names. The client's channel
		// is removed from each one, and a topic with no channels left is dropped from the map.
		Set<TopicChannelEntity> topicEntitys = (Set<TopicChannelEntity>) clientMappedEntity.getTopics();
		synchronized (topicChannelMapped) {
			for (TopicChannelEntity te : topicEntitys) {
				te.removeChannel(clientMappedEntity.getChannel());
				if (te.getChannels().isEmpty()) {
					topicChannelMapped.remove(te.getTopic());
				}
			}
		}
	}

	/**
	 * 订阅某个topic
	 * 
	 * @param topic
	 * @param channel
	 */
	@Override
	public void subscribe(Channel channel, String topic, MqttQoS qos) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
		// An unregistered client cannot subscribe. The failure is only logged, with the MQTT port,
		// the client id and the topic.
		if (clientMappedEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端订阅主题" + topic + "失败");
			return;
		}
		// 主题实体的创建、加入与取消订阅时的移除互斥，避免并发订阅丢失订阅者
		synchronized (topicChannelMapped) {
			TopicChannelEntity topicChannelEntity = topicChannelMapped.get(topic);
			// The topic entry is created on first subscription, so getTopicChannelEntity finds it
			// afterwards.
			if (topicChannelEntity == null) {
				topicChannelEntity = new TopicChannelEntity(topic);
				topicChannelMapped.put(topic, topicChannelEntity);
			}
			clientMappedEntity.addTopic(topic, qos);
		}
	}

	/**
	 * 取消订阅某个topic
	 * 
	 * @param topic
	 * @param channel
	 */
	@Override
	public void unsubscribe(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
		if (clientMappedEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端取消订阅" + topic + "失败");
			return;
		}
		synchronized (topicChannelMapped) {
			TopicChannelEntity topicChannelEntity = topicChannelMapped.get(topic);
			// For an unknown topic the method returns here and leaves the client's topics
			// unchanged.
			if (topicChannelEntity == null) {
				return;
			}
			clientMappedEntity.removeTopic(topic);
			// The topic's channel set is checked after the client drops the topic, and an empty
			// set removes the topic entry from the map.
			if (topicChannelEntity.getChannels().isEmpty()) {
				topicChannelMapped.remove(topic);
			}
		}
	}

	@Override
	public ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys() {
		return clientTopicMapped;
	}

	/**
	 * 根据clientId获取订阅主题
	 * 
	 * @param clientId
	 * @return
	 */
	@Override
	public IClientMappedEntity getClientMappedEntity(String clientId) {
		// 未传clientId时视为客户端不存在
		return clientId == null ? null : clientTopicMapped.get(clientId);
	}

	/**
	 * 获取主题与通道映射集合
	 * 
	 * @return
	 */
	public ConcurrentMap<String, TopicChannelEntity> getTopicChannelEntitys() {
		return topicChannelMapped;
	}

	/**
	 * 根据topic获取通道映射集合
	 * 
	 * @param topic
	 * @return
	 */
	public TopicChannelEntity getTopicChannelEntity(String topic) {
		return topicChannelMapped.get(topic);
	}

}
