/*
 * Sharable Netty inbound handler that dispatches each decoded MQTT message. A read first goes to
 * an optional custom processor's doStart, then to the processor registered for the message type,
 * whose returned ack is written back. The custom processor can stop the flow before or after
 * processing, and it gets a final doEnd call. When a channel goes inactive, the handler logs the
 * disconnect and, through a per-channel release flag, frees the client's state. Exceptions close
 * the channel.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Marked sharable, so one instance can serve many channel pipelines; it keeps no per-channel
 * fields, only a static logger.
 */
@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {

	static final transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());
	

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
		
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		LogUtil.debug(log, "连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel() );
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {	
		LogUtil.debug(log, ctx.channel(),PushConstant.LogCode.disconnCode, "连接断开");
		LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() 
				+ ";registered:" + ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() 
				+ ";writable:" + ctx.channel().isWritable());
		super.channelInactive(ctx);

		// 发出离线的事件
		IDisconnect disconnect = DisconnectManager.getDisconnect();
		disconnect.sendLog(ctx.channel());
		// 记录下线日志
		LogUtil.logDisconnect(log, ctx.channel());
		
		// The first inactive event for a channel id only sets its release flag; releaseClient runs
		// only when the flag was already set.
		if (!MqttServerTool.isReleaseFlag(ctx.channel().id())) {
			MqttServerTool.setReleaseFlag(ctx.channel().id(), true);
		} else {
			MqttServerTool.releaseClient(ctx.channel());
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		
		MqttMessage mqttMessage = (MqttMessage) msg;
		// Null messages, or messages without a fixed header, are dropped without any reply.
		if (mqttMessage == null || mqttMessage.fixedHeader()==null) {
			log.debug("receive " + (mqttMessage==null?"msg is null":"msg.fixedHeader is null"));
			return;
		}
		//定制处理器开始处理
		IMqttDefineProcesser defineProcesser = MqttProcesserManager.getDefineProcesser(mqttMessage.fixedHeader().messageType());
		if(defineProcesser != null) {
			// A false from doStart ends handling before the standard processor runs, so no ack is
			// sent.
			boolean isContinue = defineProcesser.doStart(ctx, mqttMessage);
			if(!isContinue) {
				log.debug("return by"+mqttMessage.fixedHeader().messageType() + "::doStart");
				return;
			}
		}
		// 获取MQTT消息处理器。
		IMqttProcesser processer = MqttProcesserManager
				.getProcesser(mqttMessage.fixedHeader().messageType());
		
		// 对于未知的消息类型，直接返回。
		if (processer == null) {
			log.debug("return by "+mqttMessage.fixedHeader().messageType() + "::unknown messageType");
			return;
		}
		
		// 调用处理器处理消息。
		MqttMessage ackMessage = processer.process(ctx, mqttMessage);
		if(PushConfig.getEnableLog()) {
			log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
		}
		if(defineProcesser != null) {
			log.debug("enter doProcesser");
			// doProcesser sees the processor's ack and can end handling before that ack is
			// written.
			boolean isContinue = defineProcesser.doProcesser(ctx, mqttMessage, ackMessage);
			if(!isContinue) {
				log.debug("return by " + mqttMessage.fixedHeader().messageType() + "::defineProcesser return");
				return;
			}
		}
		
		// Nothing is written when the processor returns no ack or the channel is already closed.
		if (ackMessage != null && ctx.channel().isOpen()) {
			// A DISCONNECT ack is flushed and then the channel is closed whether the write
			// succeeds or not; other acks close the channel only if the write fails. If the
			// channel cannot take writes, it is closed at once without sending.
			if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
				//业务通道，断连接消息，直接断连接
				if(ctx.channel().isWritable()) {
					log.debug("disconnect by :" + ackMessage);
					ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
				} else {
					log.debug("channel isn't writable.closed. [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
					ctx.close();
				}
				
			} else {
				if(ctx.channel().isWritable()) {
					log.debug("send ackMessage by :" + ackMessage);
					ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
				} else {
					log.debug("channel isn't writable.closed [ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()));
					ctx.close();
				}
				
			}
		}
		if(defineProcesser != null) {
			log.debug("enter doEnd by " + mqttMessage.fixedHeader().messageType());
			defineProcesser.doEnd(ctx, mqttMessage, ackMessage);
		}
		// Publish messages carry a reference-counted payload, so they are released here after
		// doEnd.
		if(msg instanceof MqttPublishMessage) {
			release((MqttPublishMessage)msg);
		}
	}

	
	private void release(MqttPublishMessage msg) {
		boolean released = false;
		// release() returns true only when the count reaches zero, so this loop keeps dropping
		// references until the buffer is freed; e.g. a count of 2 takes two calls.
		while(!released) {
			released = msg.release();
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		try {
			// Only a ReadTimeoutException wrapped as the cause gets a PINGRESP. It is queued with
			// write, not flushed, and a failed write closes the channel.
			if (cause.getCause() instanceof ReadTimeoutException) {
				log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
				MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false,
						MqttQoS.AT_MOST_ONCE, false, 0);
				MqttMessage responseMessage = MqttMessageFactory.newMessage(fixedHeader, null, null);
				ctx.write(responseMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		} catch (Throwable e) {
			log.error("Trying reconnect to client", e);
		} 
		cause.printStackTrace();
		// Every exception, timeout or not, ends with the stack trace printed and the channel
		// closed.
		ctx.close();
	}
}
