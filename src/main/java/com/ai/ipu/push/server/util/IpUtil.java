package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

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
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new PushServerException("获取本机地址异常:" + e.getMessage());
        }
    }

    /**
     * 服务监听地址：配置了bindHost时只监听该地址，否则监听所有地址
     */
    public static InetSocketAddress getBindAddress(int port) {
        String bindHost = PushConfig.getValue("bindHost", "");
        return "".equals(bindHost) ? new InetSocketAddress(port) : new InetSocketAddress(bindHost, port);
    }

    private static String getHost(SocketAddress address) {
        return address == null ? "" : ((InetSocketAddress) address).getAddress().getHostAddress();
    }

    private static int getPort(SocketAddress address) {
        return address == null ? 0 : ((InetSocketAddress) address).getPort();
    }
}
