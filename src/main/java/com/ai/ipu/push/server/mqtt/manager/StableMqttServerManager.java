/*
 * Tracks MQTT clients and subscriptions in three process-wide maps: client id to its subscribed
 * topic names, topic to its subscribing client ids, and client id to channel. Registering a client
 * first tears down any earlier registration under that id, then stores a fresh topic entity and
 * the channel. Subscribe and unsubscribe keep the client-side and topic-side maps in step, and
 * each drops an entry once it has no members left. Topic-side changes are made under a lock on the
 * topic map. The client id for these calls is read back from the channel attributes, so it must
 * have been saved there first.
 */
package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.stable.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 通道稳定管理类（客户端、主题与通道分别维护映射关系）
 * 
 *
 */
public class StableMqttServerManager implements IMqttServerManager {

	private final static ConcurrentMap<String, IClientMappedEntity> clientTopicMapped = new ConcurrentHashMap<String, IClientMappedEntity>();
	private final static ConcurrentMap<String, TopicClientEntity> topicClientMapped = new ConcurrentHashMap<String, TopicClientEntity>();
	private final static ConcurrentMap<String, Channel> clientChannelMapped = new ConcurrentHashMap<String, Channel>();
	private static StableMqttServerManager mqttServerManager;

	private StableMqttServerManager() {
	}

	public static StableMqttServerManager getInstance() {
		if (mqttServerManager == null) {
			mqttServerManager = new StableMqttServerManager();
		}
		return mqttServerManager;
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
		// A repeated registration for the same id unregisters the old one first, so its topic
		// subscriptions are removed before an empty entity replaces it.
		IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
		if (clientMappedEntity != null) {
			unregisterClientId(clientMappedEntity.getClientId());
		}

		clientMappedEntity = new ClientMappedEntity(clientId);
		clientTopicMapped.put(clientId, clientMappedEntity);
		clientChannelMapped.put(clientId, channel);
	}

	/**
	 * 取消客户端所有订阅的topic信息以及自身注册信息
	 * 
	 * @param clientId
	 */
	@Override
	public void unregisterClientId(String clientId) {
		if (clientId == null) {
			return;
		}
		// Both client-side maps are cleared before the loop. Each unsubscribe call below then
		// finds no client entity for that id, so it only removes the client from each topic's
		// subscriber set and drops topics left without subscribers.
		Channel channel = clientChannelMapped.remove(clientId);
		IClientMappedEntity clientMappedEntity = clientTopicMapped.remove(clientId);
		// If either the channel or the topic entity was already missing, the topic-side subscriber
		// sets are left as they are.
		if (channel == null || clientMappedEntity == null) {
			return;
		}
		Set<String> topics = (Set<String>) clientMappedEntity.getTopics();
		for (String topic : topics) {
			unsubscribe(channel, topic);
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
		IClientMappedEntity clientMappedEntity = clientTopicMapped.get(clientId);
		// Subscribing does not need a prior registration. A missing topic entity is created here,
		// without adding any entry to the client-to-channel map.
		if (clientMappedEntity == null) {
			clientMappedEntity = new ClientMappedEntity(clientId);
			clientTopicMapped.put(clientId, clientMappedEntity);
		}
		clientMappedEntity.addTopic(topic, qos);
		// 主题实体的创建、加入与取消订阅时的移除互斥，避免并发订阅丢失订阅者
		synchronized (topicClientMapped) {
			TopicClientEntity topicClientEntity = topicClientMapped.get(topic);
			if (topicClientEntity == null) {
				topicClientEntity = new TopicClientEntity(topic);
				topicClientMapped.put(topic, topicClientEntity);
			}
			// The topic entry is created and the client added inside the same lock that
			// unsubscribe holds when it removes an emptied topic, so a new subscriber cannot land
			// in an entry that is being dropped.
			topicClientEntity.addClient(clientId, qos);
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
		IClientMappedEntity clientMappedEntity = clientTopicMapped.get(clientId);
		if (clientMappedEntity != null) {
			clientMappedEntity.removeTopic(topic);
			// The client entry is dropped once its last topic goes, so getClientMappedEntity then
			// returns null for that id until it registers or subscribes again.
			if (clientMappedEntity.getTopics().isEmpty()) {
				clientTopicMapped.remove(clientId);
			}
		}

		synchronized (topicClientMapped) {
			TopicClientEntity topicClientEntity = topicClientMapped.get(topic);
			if (topicClientEntity != null) {
				topicClientEntity.removeClient(clientId);
				if (topicClientEntity.getClientIds().isEmpty()) {
					topicClientMapped.remove(topic);
				}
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
	 * 根据clientid获取Channel
	 * 
	 * @param clientId
	 * @return
	 */
	public Channel getChannel(String clientId) {
		return clientChannelMapped.get(clientId);
	}

	public ConcurrentMap<String, Channel> getClientChannelMapped() {
		return clientChannelMapped;
	}

	public TopicClientEntity getTopicClientEntity(String topic) {
		return topicClientMapped.get(topic);
	}

	public ConcurrentMap<String, TopicClientEntity> getTopicClientEntitys() {
		return topicClientMapped;
	}

}
