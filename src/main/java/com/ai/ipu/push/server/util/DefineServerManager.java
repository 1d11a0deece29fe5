/*
 * Keeps the MQTT and HTTP ports in static fields for other classes to read, and resolves a custom
 * server class by name. Both ports stay 0 until saved, so they must be saved before anything reads
 * them, such as cluster registration in MqttServer.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

/**
 * 自定义服务与服务端口管理
 */
public class DefineServerManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(DefineServerManager.class);
    private static int serverPort;
    private static int httpPort;

    /**
     * 按类名获取自定义服务类，不存在或不是INettyServer时返回null
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends INettyServer> takeDefineServer(String name) {
        try {
            Class<?> serverClass = Class.forName(name);
            // Checking the type before the cast means an existing class that is not an
            // INettyServer is logged and gives null rather than failing later.
            if (INettyServer.class.isAssignableFrom(serverClass)) {
                return (Class<? extends INettyServer>) serverClass;
            }
            log.error(name + "不是INettyServer");
        } catch (ClassNotFoundException e) {
            log.error(name + "服务类不存在");
        }
        return null;
    }

    public static void saveServerPort(int port) {
        serverPort = port;
    }

    public static void saveHttpPort(int port) {
        httpPort = port;
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static int getHttpPort() {
        return httpPort;
    }
}
