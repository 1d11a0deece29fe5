/*
 * Records each client going offline as one info log line.
 */
package com.ai.ipu.push.server.disconnect.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.util.LogUtil;

import io.netty.channel.Channel;

/**
 * 以日志记录客户端离线事件
 */
public class DisconnectLog implements IDisconnect {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(DisconnectLog.class);

    @Override
    public void sendLog(Channel channel) {
        // The line holds the channel's saved client id and remote address; the id prints as null
        // if it was never saved.
        log.info("离线事件" + LogUtil.describe(channel));
    }
}
