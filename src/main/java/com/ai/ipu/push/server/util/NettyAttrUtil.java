/*
 * Stores the client id and user name on a channel as attributes, so later handlers and log lines
 * can read them per connection.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * 通道属性
 */
public class NettyAttrUtil {
    /**
     * valueOf returns the same key for the same name across the JVM, so any code using ClientId
     * shares this attribute.
     */
    private static final AttributeKey<String> ATTR_KEY_CLIENT_ID = AttributeKey.valueOf("ClientId");
    private static final AttributeKey<String> ATTR_KEY_USER_NAME = AttributeKey.valueOf("UserName");

    public static void saveClientId(Channel channel, String clientId) {
        channel.attr(ATTR_KEY_CLIENT_ID).set(clientId);
    }

    public static String takeClientId(Channel channel) {
        // Null until saveClientId has run on this channel.
        return channel.attr(ATTR_KEY_CLIENT_ID).get();
    }

    public static void saveUserName(Channel channel, String userName) {
        channel.attr(ATTR_KEY_USER_NAME).set(userName);
    }
}
