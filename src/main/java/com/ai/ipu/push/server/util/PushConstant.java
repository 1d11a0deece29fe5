/*
 * Groups the codes that tag debug log lines by event type, as passed to LogUtil.debug.
 */
package com.ai.ipu.push.server.util;

public class PushConstant {
    /**
     * 日志类型编码
     */
    public static class LogCode {
        public static final String connCode = "CONNECT";
        public static final String disconnCode = "DISCONNECT";
        public static final String receiveCode = "RECEIVE";
    }
}
