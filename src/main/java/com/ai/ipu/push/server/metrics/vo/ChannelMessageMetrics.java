/*
 * Per-channel counters of all reads and writes, of business-message reads and writes, and of the
 * bytes those business messages carried. Callers bump them through the increment methods and read
 * them back through the getters. Each field is a plain long updated without locks or atomics.
 */
package com.ai.ipu.push.server.metrics.vo;

public class ChannelMessageMetrics {

    private long readCount = 0;
    private long writeCount = 0;

    //发送和接收业务消息的次数
    private long bizReadCount = 0;
    private long bizWriteCount = 0;

    //发送和接收业务消息的字节数
    private long bizReadByteCount = 0;
    private long bizWriteByteCount = 0;

    public void incrementRead() {
        this.readCount++;
    }

    public void incrementWrite() {
        this.writeCount++;
    }

    public long getReadCount() {
        return readCount;
    }

    public long getWriteCount() {
        return writeCount;
    }

    public void incrementBizRead() {
        this.bizReadCount++;
    }

    public void incrementBizWrite() {
        this.bizWriteCount++;
    }

    public long getBizReadCount() {
        return bizReadCount;
    }

    public long getBizWriteCount() {
        return bizWriteCount;
    }

    public void incrementBizReadByte(long bizReadByte) {
        // Adds the given byte count rather than one; e.g. a running total of 100 plus a 20-byte
        // message gives 120.
        this.bizReadByteCount = this.bizReadByteCount + bizReadByte;
    }

    public void incrementBizWriteByte(long bizWriteByte) {
        this.bizWriteByteCount = this.bizWriteByteCount + bizWriteByte;
    }

    public long getBizReadByteCount() {
        return bizReadByteCount;
    }

    public long getBizWriteByteCount() {
        return bizWriteByteCount;
    }
}
