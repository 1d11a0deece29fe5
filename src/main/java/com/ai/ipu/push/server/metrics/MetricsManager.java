/*
 * Keeps the server start time, as recorded by the caller, in a static field.
 */
package com.ai.ipu.push.server.metrics;

import java.util.Date;

/**
 * 服务运行信息管理
 */
public class MetricsManager {
    private static Date startDate;

    /**
     * 记录服务启动时间
     */
    public static void recordStartDate(Date date) {
        startDate = date;
    }
}
