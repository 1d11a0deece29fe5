/*
 * Counts and logs MQTT traffic on each connection in a Netty pipeline. channelActive attaches the
 * per-channel metrics and raises the server's current and cumulative connection counts.
 * channelRead counts every inbound message and, for CONNECT and PUBLISH, writes a space-separated
 * log line; PUBLISH also adds to the business message and byte counters both per channel and
 * server-wide. write does the same for outbound CONNACK and PUBLISH, and channelInactive lowers
 * the current connection count and logs a DISCONNECT line. Messages must already be decoded
 * MqttMessage objects when they reach this handler.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel信息计数
 *
 */
public class ChannelMetricsHandler extends ChannelDuplexHandler {

    /**
     * 性能日志
     */
    final transient ILogger log = IpuLoggerFactory.createLogger("performance");

    /**
     * Runs before any read or write on the channel, which the ChannelMetricsCollector calls below
     * depend on.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // 初始化mqtt消息状态数据信息
        ChannelMetricsCollector.init(ctx.channel());
        // Channel次数加1
        ServerMetricsCollector.incrementChannel();
        // 累计Channel次数
        ServerMetricsCollector.incrementChannelAll();
        // Passes the event on so later handlers still see the channel become active.
        super.channelActive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        Channel channel = ctx.channel();
        // 读取的mqtt消息次数加1
        ChannelMetricsCollector.incrementRead(channel);

        // The cast assumes an MQTT decoder earlier in the pipeline; any other object type throws
        // ClassCastException.
        MqttMessage msg = (MqttMessage) message;
        MqttMessageType type = msg.fixedHeader().messageType();

        // Types are compared by their numeric code; other message types are counted above but not
        // logged.
        if (type.value() == MqttMessageType.CONNECT.value() || type.value() == MqttMessageType.PUBLISH.value()) {
            // Stays 0 for CONNECT, so a CONNECT log line always reports length 0.
            int readLength = 0;
            String clientId = "";
            if (type.value() == MqttMessageType.CONNECT.value()) {
                MqttConnectMessage mqttConnectMessage = (MqttConnectMessage) msg;
                MqttConnectPayload payload = mqttConnectMessage.payload();
                // For CONNECT the client id comes from the message payload itself.
                clientId = payload.clientIdentifier();
            }
            if (type.value() == MqttMessageType.PUBLISH.value()) {
                // 如果message是用于业务通信的话，从channel上获取客户端id
                MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
                ByteBuf bytebuf = publishMessage.payload();
                // The byte count is the readable bytes of the payload buffer, not its capacity.
                readLength = bytebuf.readableBytes();
                // For PUBLISH the client id is read from the channel attribute instead.
                clientId = NettyAttrUtil.takeClientId(channel);
                // 如果message是用于业务通信的话，业务消息接收次数加1
                ChannelMetricsCollector.incrementBizRead(channel);
                // 如果message是用于业务通信的话，业务消息接收字节数累计
                ChannelMetricsCollector.incrementBizReadByte(channel, readLength);
                // 如果message是用于业务通信的话，业务消息接收次数加1
                ServerMetricsCollector.incrementBizRead();
                // 如果message是用于业务通信的话，业务消息接收字节数累计
                ServerMetricsCollector.incrementBizReadByte(readLength);
            }

            // Field order is time in milliseconds, client id, message type, channel long id,
            // remote host, remote port, local host, local port and payload length.
            List<String> paramArray = new ArrayList<>();
            paramArray.add(String.valueOf(System.currentTimeMillis()));
            paramArray.add(clientId);
            paramArray.add(type.name());
            paramArray.add(ctx.channel().id().asLongText());
            paramArray.add(IpUtil.getRemoteHost(channel));
            paramArray.add(String.valueOf(IpUtil.getRemotePort(channel)));
            paramArray.add(IpUtil.getLocalHost(channel));
            paramArray.add(String.valueOf(IpUtil.getLocalPort(channel)));
            paramArray.add(String.valueOf(readLength));

            // Fields are joined by single spaces, so an empty client id leaves two spaces next to
            // each other.
            String logMsg = String.join(" ", paramArray);
            System.out.println("=======read========" + logMsg);
            log.debug(logMsg);
        }

        // Forwards the same message so inbound handlers further along still receive it.
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise) throws Exception {
        Channel channel = ctx.channel();
        // Taken for every outbound message, before the type check.
        String clientId = NettyAttrUtil.takeClientId(channel);
        // mqtt消息发送次数加1
        ChannelMetricsCollector.incrementWrite(ctx.channel());

        MqttMessage msg = (MqttMessage) message;
        MqttMessageType type = msg.fixedHeader().messageType();
        if (type.value() == MqttMessageType.CONNACK.value() || type.value() == MqttMessageType.PUBLISH.value()) {
            int writeLength = 0;
            String conackmsg = "";
            if (type.value() == MqttMessageType.CONNACK.value()) {
                MqttConnAckMessage mqttConnAckMessage = (MqttConnAckMessage) msg;
                // The log then carries the return code's enum name, such as CONNECTION_ACCEPTED.
                conackmsg = mqttConnAckMessage.variableHeader().connectReturnCode().name();
            }
            if (type.value() == MqttMessageType.PUBLISH.value()) {
                MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
                ByteBuf bytebuf = publishMessage.payload();
                writeLength = bytebuf.readableBytes();
                // 如果message是用于业务通信的话，业务消息发送次数加1
                ChannelMetricsCollector.incrementBizWrite(channel);
                // 如果message是用于业务通信的话，业务消息发送字节数累计
                ChannelMetricsCollector.incrementBizWriteByte(channel, writeLength);
                // 如果message是用于业务通信的话，业务消息发送次数加1
                ServerMetricsCollector.incrementBizWrite();
                // 如果message是用于业务通信的话，业务消息发送字节数累计
                ServerMetricsCollector.incrementBizWriteByte(writeLength);
            }

            // Same layout as the read line plus a tenth field for the CONNACK code, which is empty
            // for PUBLISH.
            List<String> paramArray = new ArrayList<>();
            paramArray.add(String.valueOf(System.currentTimeMillis()));
            paramArray.add(clientId);
            paramArray.add(type.name());
            paramArray.add(ctx.channel().id().asLongText());
            paramArray.add(IpUtil.getRemoteHost(channel));
            paramArray.add(String.valueOf(IpUtil.getRemotePort(channel)));
            paramArray.add(IpUtil.getLocalHost(channel));
            paramArray.add(String.valueOf(IpUtil.getLocalPort(channel)));
            paramArray.add(String.valueOf(writeLength));
            paramArray.add(conackmsg);

            String logMsg = String.join(" ", paramArray);
            System.out.println("======write=========" + logMsg);
            log.debug(logMsg);
        }

        // Passes the caller's promise on, so whoever started the write is still notified when it
        // completes.
        ctx.write(msg, promise);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Channel次数减1
        ServerMetricsCollector.decrementChannel();

        Channel channel = ctx.channel();
        String clientId = NettyAttrUtil.takeClientId(channel);
        List<String> paramArray = new ArrayList<>();
        paramArray.add(String.valueOf(System.currentTimeMillis()));
        paramArray.add(clientId);
        // Disconnect lines have eight fields, with no length or return code.
        paramArray.add("DISCONNECT");
        paramArray.add(ctx.channel().id().asLongText());
        paramArray.add(IpUtil.getRemoteHost(channel));
        paramArray.add(String.valueOf(IpUtil.getRemotePort(channel)));
        paramArray.add(IpUtil.getLocalHost(channel));
        paramArray.add(String.valueOf(IpUtil.getLocalPort(channel)));

        String logMsg = String.join(" ", paramArray);
        System.out.println("======disconnect=========" + logMsg);
        log.debug(logMsg);

        super.channelInactive(ctx);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {

        // Close is passed on unchanged; no counter changes here.
        super.close(ctx, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        // Exceptions are passed on unchanged and are not counted.
        super.exceptionCaught(ctx, cause);
    }


}
