/*
 * Keeps per-connection message counters on a Netty channel attribute. init attaches a new
 * ChannelMessageMetrics under one fixed key, and every increment or getter looks that object up
 * again and delegates to it. init must therefore run on a channel before any other method;
 * otherwise the lookup returns null and the call throws NullPointerException. Counting is split
 * into all MQTT reads and writes versus business messages and their byte totals.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.vo.ChannelMessageMetrics;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * Channel信息收集器
 *
 */
public class ChannelMetricsCollector {

    /**
     * AttributeKey.valueOf returns the same key for the same name, so every method here reaches
     * the one attribute slot.
     */
    private static final AttributeKey<ChannelMessageMetrics> ATTR_KEY_MSG_METRICS = AttributeKey.valueOf("MsgMetrics");

    /**
     * 初始化mqtt消息状态数据信息
     *
     * @param channel Channel
     */
    public static void init(Channel channel) {
        Attribute<ChannelMessageMetrics> attr = channel.attr(ATTR_KEY_MSG_METRICS);
        // Replaces any object already set, so counts gathered before a repeated init are dropped.
        attr.set(new ChannelMessageMetrics());
    }

    /**
     * 自增读取的消息总数
     *
     * @param channel Channel
     */
    public static void incrementRead(Channel channel) {
        // Counts every inbound message regardless of type; the business counters are raised
        // separately.
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementRead();
    }

    /**
     * 获取读取的消息总数
     *
     * @param channel Channel
     * @return long
     */
    public static long getReadCount(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // Reads the total from the attached object; there is no cached copy here.
        return metrics.getReadCount();
    }

    /**
     * 自增发送的消息总数
     *
     * @param channel Channel
     */
    public static void incrementWrite(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // Counts every outbound message, including protocol messages that are not business data.
        metrics.incrementWrite();
    }

    /**
     * 获取发送的消息总数
     *
     * @param channel Channel
     * @return long
     */
    public static long getWriteCount(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        return metrics.getWriteCount();
    }

    /**
     * 自增业务数据读取的总数
     *
     * @param channel Channel
     */
    public static void incrementBizRead(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // Raised once per business message, independent of its size, which is tracked by
        // incrementBizReadByte.
        metrics.incrementBizRead();
    }

    /**
     * 获取业务读取的总数
     *
     * @param channel Channel
     * @return long
     */
    public static long getBizReadCount(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // Returns the business count only, so it is at most getReadCount when every business read
        // also goes through incrementRead.
        return metrics.getBizReadCount();
    }

    /**
     * 自增业务数据发送的总数
     *
     * @param channel Channel
     */
    public static void incrementBizWrite(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementBizWrite();
    }

    /**
     * 获取业务数据发送的总数
     *
     * @param channel Channel
     * @return long
     */
    public static long getBizWriteCount(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        return metrics.getBizWriteCount();
    }

    /**
     * 自增业务数据读取的总字节数
     *
     * @param channel    Channel
     * @param bizReadByte 读取的字节数
     */
    public static void incrementBizReadByte(Channel channel, long bizReadByte) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // The byte count is added as given, so payloads of 100 and 28 bytes make the total 128.
        metrics.incrementBizReadByte(bizReadByte);
    }

    /**
     * 获取业务数据读取的总字节数
     *
     * @param channel Channel
     * @return long
     */
    public static long getBizReadByteCount(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        return metrics.getBizReadByteCount();
    }

    /**
     * 自增业务数据发送的总字节数
     *
     * @param channel     Channel
     * @param bizWriteByte 发送的字节数
     */
    public static void incrementBizWriteByte(Channel channel, long bizWriteByte) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // Same accumulation for outbound business bytes, kept apart from the inbound total.
        metrics.incrementBizWriteByte(bizWriteByte);
    }

    /**
     * 获取业务数据发送的总字节数
     *
     * @param channel Channel
     * @return long
     */
    public static long getBizWriteByteCount(Channel channel) {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        // Byte totals are per channel and vanish with the channel; server-wide totals live in
        // ServerMetricsCollector.
        return metrics.getBizWriteByteCount();
    }


}
