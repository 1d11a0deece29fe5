package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

/**
 * mqtt服务管理接口
 * 
 *
 */
public interface IMqttServerManager {
	/**
	 * 注册客户
	 * 
	 * @param clientId
	 * @param channel
	 */
	void registerClienId(String clientId, Channel channel);

	/**
	 * 取消客户连接
	 * 
	 * @param clientId
	 */
	void unregisterClientId(String clientId);

	/**
	 * 主题订阅
	 * 
	 * @param channel
	 * @param topic
	 * @param reqQos
	 */
	void subscribe(Channel channel, String topic, MqttQoS reqQos);

	/**
	 * 取消主题订阅
	 * 
	 * @param channel
	 * @param topic
	 */
	void unsubscribe(Channel channel, String topic);

	/**
	 * 获取【clientId+IClientMappedEntity】映射集合
	 * 
	 * @return
	 */
	ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys();

	/**
	 * 根据clientId获取客户端映射实体
	 * 
	 * @param clientId
	 * @return
	 */
	IClientMappedEntity getClientMappedEntity(String clientId);
}
