/*
 * Unchecked error for configuration and setup failures; it takes a message only, no cause.
 */
package com.ai.ipu.push.server.util;

/**
 * 推送服务异常
 */
public class PushServerException extends RuntimeException {
    public PushServerException(String message) {
        super(message);
    }
}
