/*
 * Pairs one topic with the live set of channels subscribed to it; the concurrent set allows adds,
 * removes and iteration from different threads, and adding a channel twice keeps one entry.
 */
package com.ai.ipu.push.server.mqtt.entity.standard;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * 实现了Topic和Channel映射实体的类。
 */
public class TopicChannelEntity {
	private final String topic;
	private final ConcurrentSet<Channel> channels = new ConcurrentSet<Channel>();

	public TopicChannelEntity(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return this.topic;
	}

	public void addChannel(Channel channel) {
		this.channels.add(channel);
	}

	public void removeChannel(Channel channel) {
		this.channels.remove(channel);
	}

	/**
	 * 返回订阅该主题的通道集合(非副本)。
	 */
	public ConcurrentSet<Channel> getChannels() {
		return this.channels;
	}
}
