/*
 * Reports that a client's channel has gone offline, given that channel.
 */
package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * 客户端离线事件
 */
public interface IDisconnect {
    void sendLog(Channel channel);
}
