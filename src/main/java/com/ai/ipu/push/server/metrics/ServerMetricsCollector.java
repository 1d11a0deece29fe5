/*
 * Process-wide traffic counters held in static AtomicLong fields, so handlers on any channel
 * thread can update them without locks. ChannelMetricsHandler raises the business and connection
 * counters, and the getters return current values. Nothing in this class resets a counter, so
 * totals run from class load. Each getter reads one counter on its own, so values read one after
 * another can reflect different moments.
 */
package com.ai.ipu.push.server.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 服务运行信息收集器
 *
 */
public class ServerMetricsCollector {
    /**
     * 业务消息读取的总数
     */
    private static AtomicLong bizReadCount = new AtomicLong();
    /**
     * 业务消息发送的总数
     */
    private static AtomicLong bizWriteCount = new AtomicLong();
    /**
     * 业务消息读取的总字节数
     */
    private static AtomicLong bizReadByteCount = new AtomicLong();
    /**
     * 业务消息发送的总字节数
     */
    private static AtomicLong bizWriteByteCount = new AtomicLong();
    /**
     * 当前连接数
     */
    private static AtomicLong channelCount = new AtomicLong();
    /**
     * 累计连接数
     */
    private static AtomicLong channelAllCount = new AtomicLong();

    /**
     * 业务消息读取次数加1
     */
    public static void incrementBizRead() {
        // One atomic step per business message, so concurrent channels never lose an increment.
        bizReadCount.incrementAndGet();
    }

    /**
     * 获取业务消息读取的总数
     *
     * @return 读取的总数
     */
    public static long bizReadCount() {
        return ServerMetricsCollector.bizReadCount.get();
    }

    /**
     * 业务消息发送次数加1
     */
    public static void incrementBizWrite() {
        bizWriteCount.incrementAndGet();
    }

    /**
     * 获取业务消息发送的总数
     *
     * @return 发送的总数
     */
    public static long bizWriteCount() {
        return ServerMetricsCollector.bizWriteCount.get();
    }

    /**
     * 业务消息读取字节数累计
     *
     * @param bizReadByte 读取的字节数
     */
    public static void incrementBizReadByte(long bizReadByte) {
        // Adds the payload size, so reads of 100 and 28 bytes give 128.
        bizReadByteCount.addAndGet(bizReadByte);
    }

    /**
     * 获取业务消息读取的总字节数
     *
     * @return 读取的字节数
     */
    public static long bizReadByteCount() {
        return ServerMetricsCollector.bizReadByteCount.get();
    }

    /**
     * 业务消息发送字节数累计
     *
     * @param bizWriteByte 发送的字节数
     */
    public static void incrementBizWriteByte(long bizWriteByte) {
        bizWriteByteCount.addAndGet(bizWriteByte);
    }

    /**
     * 获取业务消息发送的总字节数
     *
     * @return 发送的总字节数
     */
    public static long bizWriteByteCount() {
        return ServerMetricsCollector.bizWriteByteCount.get();
    }

    /**
     * 当前连接数累加1
     */
    public static void incrementChannel() {
        // Raised in channelActive and lowered in channelInactive, so the value follows open
        // connections.
        channelCount.incrementAndGet();
    }

    /**
     * 当前连接数减1
     */
    public static void decrementChannel() {
        channelCount.decrementAndGet();
    }

    /**
     * 获取当前连接数
     *
     * @return 当前连接数
     */
    public static long channelCount() {
        return ServerMetricsCollector.channelCount.get();
    }

    /**
     * 累计连接数加1
     */
    public static void incrementChannelAll() {
        // Only ever increases, counting every connection since start.
        channelAllCount.incrementAndGet();
    }

    /**
     * 获取当前累计连接数
     *
     * @return 累计连接数
     */
    public static long channelAllCount() {
        return ServerMetricsCollector.channelAllCount.get();
    }


}
