package com.ai.ipu.push.server.mqtt.entity.stable;

import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实现了Topic和Client映射实体的类。
 *
 *
 */
public class TopicClientEntity {

	/**
	 * 表示Topic名称。
	 */
	private String topic;

	/**
	 * 表示Topic名称所映射的Client列表。
	 */
	private Set<String> clientIds;

	/**
	 * Keyed by clientId; holds the QoS each client subscribed with.
	 */
	private Map<String, MqttQoS> qosMap;

	/**
	 * 使用指定的Topic构造一个TopicClientEntity实例。
	 *
	 * @param topic
	 *            表示指定的Topic。
	 */
	public TopicClientEntity(String topic) {
		super();
		this.topic = topic;
		// Clients of different channels are added and removed on different threads, hence
		// concurrent collections.
		this.clientIds = new ConcurrentSet<>();
		this.qosMap = new ConcurrentHashMap<>();
	}

	/**
	 * 获得Topic名称。
	 *
	 * @return 返回Topic名称。
	 */
	public String getTopic() {
		return this.topic;
	}

	/**
	 * 添加Client到Topic的映射。
	 *
	 * @param clientId
	 *            表示添加的ClientId。
	 */
	public void addClient(String clientId, MqttQoS qos) {
		// Locks on the clientId string object, so only calls passing the same instance are
		// serialized; calls for different clients reach the concurrent set and map together.
		synchronized (clientId) {
			this.clientIds.add(clientId);
			this.qosMap.put(clientId, qos);
		}

	}

	/**
	 * 移除Client到Topic的映射。
	 *
	 * @param clientId
	 *            表示移除的ClientId。
	 */
	public void removeClient(String clientId) {
		synchronized (clientId) {
			this.clientIds.remove(clientId);
			this.qosMap.remove(clientId);
		}

	}

	/**
	 * 获得Topic映射的客户端列表。
	 *
	 * @return 返回Topic映射的客户端列表。
	 */
	public Set<String> getClientIds() {
		// Returns the live set, not a copy.
		return this.clientIds;
	}

	public Map<String, MqttQoS> getQosMap() {
		return qosMap;
	}

}
