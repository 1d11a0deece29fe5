/*
 * Hands out one shared handler for client offline events, the logging implementation.
 */
package com.ai.ipu.push.server.disconnect;

import com.ai.ipu.push.server.disconnect.impl.DisconnectLog;

/**
 * 离线事件管理
 */
public class DisconnectManager {
    private static final IDisconnect disconnect = new DisconnectLog();

    public static IDisconnect getDisconnect() {
        return disconnect;
    }
}
