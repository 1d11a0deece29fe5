/*
 * Handles an incoming MQTT PUBLISH according to its QoS. QoS 0 and QoS 1 messages are passed to a
 * topic handler chosen through TopicActionConfig. QoS 1 also gets a PUBACK when its topic is
 * configured to flush, and QoS 2 gets neither handling nor a reply. The return value is that
 * PUBACK or null.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * 发布消息处理
 * 
 * 
 */
public class PublishProcesser implements IMqttProcesser {
	private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		Channel channel = ctx.channel();
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		LogUtil.debug(log, channel, PushConstant.LogCode.receiveCode, msg.toString());

		MqttPubAckMessage pubAckMessage = null;
		// The result stays null in every branch except a QoS 1 message whose topic is configured
		// to flush.
		MqttQoS qos = msg.fixedHeader().qosLevel();
		switch (qos) {
		case AT_MOST_ONCE:
			receivedPublishQos0(channel, publishMessage);
			break;
		case AT_LEAST_ONCE:
			pubAckMessage = receivedPublishQos1(channel, publishMessage);
			break;
		case EXACTLY_ONCE:
			pubAckMessage = receivedPublishQos2(channel, publishMessage);
			break;
		default:
			break;
		}
		return pubAckMessage;
	}

	/**
	 * 处理qos等级为0的消息
	 * 
	 * @param channel
	 * @param publishMessage
	 */
	private void receivedPublishQos0(Channel channel, MqttPublishMessage publishMessage) {
		String topic = publishMessage.variableHeader().topicName();
		dealDefineReceive(topic, channel, publishMessage);
	}

	/**
	 * 定制化响应
	 * 
	 * @param topic
	 * @param channel
	 * @param publishMessage
	 */
	private void dealDefineReceive(String topic, Channel channel, MqttPublishMessage publishMessage) {
		try {
			String className;
			// 按topic中“-”之前的前缀查找处理类
			if (topic != null && topic.indexOf("-") > 0) {
				className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
			} else {
				className = TopicActionConfig.getClass(topic);
			}

			if (className == null || "".equals(className)) {
				ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();
				if (defaultTopicResponse != null) {
					// The payload's reader index is reset to its mark before each handler call, so
					// the handler reads from there whatever earlier reads consumed.
					publishMessage.payload().resetReaderIndex();
					defaultTopicResponse.doResponse(topic, channel, publishMessage);
				}
			} else {
				ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(className);
				if (topicResponse != null) {
					publishMessage.payload().resetReaderIndex();
					topicResponse.doResponse(topic, channel, publishMessage);
				}
			}
		} catch (Exception e) {
			// Handler failures are logged and swallowed, so for QoS 1 the PUBACK check still runs
			// afterwards.
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
		}
	}

	/**
	 * 处理qos等级为1的消息
	 * 
	 * @param channel
	 * @param publishMessage
	 */
	private MqttPubAckMessage receivedPublishQos1(Channel channel, MqttPublishMessage publishMessage) {
		String topic = publishMessage.variableHeader().topicName();
		dealDefineReceive(topic, channel, publishMessage);

		try {
			// 不需要回复
			if (!TopicActionConfig.isFlush(topic)) {
				return null;
			}
			MqttPubAckMessage pubAckMessage = NettyMqttUtil.createMqttPubAckMessage(publishMessage);
			// A closed channel goes through the exception path below, which logs it and returns
			// null instead of a PUBACK.
			if (!channel.isOpen()) {
				String clientId = NettyAttrUtil.takeClientId(channel);
				throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
			}

			if (PushConfig.getEnableLog()) {
				log.debug("PubAck header:" + pubAckMessage.fixedHeader().toString() + pubAckMessage.variableHeader().toString());
			}
			return pubAckMessage;
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
			return null;
		}
	}

	/**
	 * 处理qos等级为2的消息
	 * 
	 * @param channel
	 * @param publishMessage
	 */
	private MqttPubAckMessage receivedPublishQos2(Channel channel, MqttPublishMessage publishMessage) {
		return null;
	}
}
