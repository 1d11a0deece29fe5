package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Map;
import java.util.Set;

/**
 * 表示MQTT Client映射实体的接口。
 *
 *
 */
public interface IClientMappedEntity {
	/**
	 * 增加clientId到一个Topic上。
	 * 
	 * @param topic
	 *            表示需要加入的Topic。
	 * @param qos
	 *            表示使用的qos。
	 */
	void addTopic(String topic, MqttQoS qos);

	/**
	 * 移除clientId和一个Topic的绑定关系。
	 * 
	 * @param topic
	 *            表示需要移除的Topic。
	 */
	void removeTopic(String topic);

	/**
	 * 获得客户端的唯一标识。
	 * 
	 * @return 返回客户端的唯一标识。
	 */
	String getClientId();

	/**
	 * 获得客户端的通道。
	 * 
	 * @return 返回客户端的通道。
	 */
	Channel getChannel();

	/**
	 * 获取客户端的所有订阅的Topic列表。
	 * 
	 * @return 返回客户端的所有订阅的Topic列表。
	 */
	Set<?> getTopics();

	/**
	 * Maps each subscribed topic to the QoS the client subscribed with.
	 */
	Map<String, MqttQoS> getQosMap();

}
