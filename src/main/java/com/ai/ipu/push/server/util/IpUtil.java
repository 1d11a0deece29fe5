/*
 * Extracts host strings and ports from a channel's socket addresses and looks up this machine's
 * address.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class IpUtil {
    public static String getRemoteHost(Channel channel) {
        return getHost(channel.remoteAddress());
    }

    public static int getRemotePort(Channel channel) {
        return getPort(channel.remoteAddress());
    }

    public static String getLocalHost(Channel channel) {
        return getHost(channel.localAddress());
    }

    public static int getLocalPort(Channel channel) {
        return getPort(channel.localAddress());
    }

    /**
     * 本机地址
     */
    public static String getHostAddress() {
        // Resolves through the local host name, so the result depends on name resolution and can
        // be a loopback address.
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Turned into the unchecked PushServerException, which keeps the message but not the
            // cause.
            throw new PushServerException("获取本机地址异常:" + e.getMessage());
        }
    }

    private static String getHost(SocketAddress address) {
        // A null address, as on a channel that is not connected, gives an empty host; the cast
        // assumes an InetSocketAddress.
        return address == null ? "" : ((InetSocketAddress) address).getAddress().getHostAddress();
    }

    private static int getPort(SocketAddress address) {
        // A null address gives port 0.
        return address == null ? 0 : ((InetSocketAddress) address).getPort();
    }
}
