/*
 * Formats client-related log lines, printing debug output only when enableLog reads true.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

/**
 * 日志工具，debug日志仅在enableLog=true时输出
 */
public class LogUtil {
    public static void debug(ILogger log, String msg) {
        // Checked before logging, so nothing is written at debug level when the setting is off.
        if (PushConfig.getEnableLog()) {
            log.debug(msg);
        }
    }

    public static void debug(ILogger log, Channel channel, String code, String msg) {
        // The message is only built inside the check, so disabled logging skips the concatenation.
        if (PushConfig.getEnableLog()) {
            log.debug("[" + code + "]" + describe(channel) + " " + msg);
        }
    }

    public static void logConnect(ILogger log, Channel channel) {
        log.info("客户端上线" + describe(channel));
    }

    public static void logDisconnect(ILogger log, Channel channel) {
        log.info("客户端下线" + describe(channel));
    }

    /**
     * 客户端描述：[ClientId]及远端地址
     */
    public static String describe(Channel channel) {
        // Gives e.g. [ClientId]:c1,[remote]:host:port; the id prints as null before saveClientId
        // and the address as empty with 0 when absent.
        return "[ClientId]:" + NettyAttrUtil.takeClientId(channel) + ",[remote]:" + IpUtil.getRemoteHost(channel) + ":"
                + IpUtil.getRemotePort(channel);
    }
}
