/*
 * Handles an MQTT CONNECT. It checks the client id and protocol level, authenticates unless the
 * remote host check says otherwise, closes any earlier connection of the same client, and
 * registers the new channel with the selected server manager. In cluster mode it also records the
 * client's route to this server. Every refusal writes a CONNACK with the matching return code,
 * closes the channel through a listener and returns null, while success returns an accepted
 * CONNACK. The session-present flag is the inverse of the client's clean-session flag in every
 * reply.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

/**
 * 连接消息处理
 * 
 *
 */
public class ConnectProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		LogUtil.debug(log, "enter connectProcess");

		Channel channel = ctx.channel();
		MqttConnectMessage msg = (MqttConnectMessage) message;
		boolean cleanSession = msg.variableHeader().isCleanSession();
		MqttConnectPayload payload = msg.payload();
		String clientId = payload.clientIdentifier();

		// A missing or empty id is rejected before anything is stored on the channel.
		if (clientId == null || clientId.length() == 0) {
			MqttConnAckMessage badId = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED,
					!cleanSession);
			ctx.writeAndFlush(badId).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "clientId is null");
			return null;
		}
		// The client id is saved on the channel here because the managers' subscribe and
		// unsubscribe read it back from the channel attributes.
		NettyAttrUtil.saveClientId(channel, clientId);

		// 客户端版本检查
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel()
				&& msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			// Only protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1) are accepted. A CONNECT with
			// level 5, for example, is refused with the unacceptable-version code.
			MqttConnAckMessage badProto = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION,
					!cleanSession);
			ctx.writeAndFlush(badProto).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "bad protocol version:" + msg.variableHeader().version());
			return null;
		}

		// 判断当前连接客户端是否被限制访问
		String host = IpUtil.getRemoteHost(channel);
		try {
			// Authentication runs only when isHostLimit returns false for the remote host. When it
			// returns true, the connection continues without its credentials being checked. An
			// exception from either call refuses the connection as server unavailable.
			if (!NettyHttpUtil.isHostLimit(host)) {
				if (!authenticate(ctx, msg, clientId)) {
					LogUtil.debug(log, "valid false;clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e);
			MqttConnAckMessage serverUnavailable = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE,
					!cleanSession);
			ctx.writeAndFlush(serverUnavailable).addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		// 判断是否有过登录
		IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();
		IClientMappedEntity oldClientMappedEntity = mqttServerManager.getClientMappedEntity(clientId);
		// A client id that already has an entity means the same client is connecting again, so the
		// previous channel is closed first.
		if (oldClientMappedEntity != null) {
			// 关闭旧连接
			LogUtil.debug(log, "close old channel;clientId:" + clientId + ";traceId:"
					+ oldClientMappedEntity.getChannel().hashCode());
			// The release flag for the old channel's id is set to false before that channel is
			// closed. registerClienId below then unregisters the old entity and its subscriptions.
			MqttServerTool.setReleaseFlag(oldClientMappedEntity.getChannel().id(), false);
			oldClientMappedEntity.getChannel().close();
		}
		// Local registration comes before the cluster route step, and a route failure below still
		// refuses and closes the new connection.
		mqttServerManager.registerClienId(clientId, channel);

		try {
			if (PushConfig.isCluster()) {
				String localHost = IpUtil.getLocalHost(channel);
				RouteEntity routeData = new RouteEntity(clientId, localHost, MqttServer.getHttpPort());
				// A false result from registerRouteServer refuses the client as server
				// unavailable. An exception anywhere in this block is only logged, and the
				// connection is still accepted.
				if (!ServerRouteManager.registerRouteServer(clientId, routeData)) {
					MqttConnAckMessage serverUnavailable = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE,
							!cleanSession);
					ctx.writeAndFlush(serverUnavailable).addListener(ChannelFutureListener.CLOSE);
					LogUtil.debug(log, "cache client info error;clientId:" + clientId);
					return null;
				}
			}
		} catch (Exception e) {
			log.error("判断是否集群模式异常", e);
		}

		LogUtil.logConnect(log, channel);
		LogUtil.debug(log, "[clientId:" + clientId + "] build connAck Message success");
		LogUtil.debug(log, "channel status;active:" + ctx.channel().isActive() + ";registered:"
				+ ctx.channel().isRegistered() + ";open:" + ctx.channel().isOpen() + ";writable:"
				+ ctx.channel().isWritable());
		LogUtil.debug(log, channel, PushConstant.LogCode.connCode, msg.toString());

		return connAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, !cleanSession);
	}

	/**
	 * 客户端认证
	 * 
	 * @param ctx
	 * @param msg
	 * @param clientId
	 * @return
	 */
	private boolean authenticate(ChannelHandlerContext ctx, MqttConnectMessage msg, String clientId) {
		// A CONNECT without a user name is refused. With a user name, the authenticator from
		// AuthManager decides, getting the password string only when the password flag is set but
		// the raw password bytes in every case. A refusal writes a bad-credentials CONNACK and
		// closes the channel. On success the user name is saved on the channel and true is
		// returned.
		Channel channel = ctx.channel();
		boolean cleanSession = msg.variableHeader().isCleanSession();
		if (msg.variableHeader().hasUserName()) {
			IAuthenticator authenticator = AuthManager.getAuthenticator();
			String password = null;
			if (msg.variableHeader().hasPassword()) {
				password = msg.payload().password();
			}
			if (!authenticator.checkValid(channel, clientId, msg.payload().userName(), password,
					msg.payload().passwordInBytes())) {
				MqttConnAckMessage badUserOrPass = connAck(
						MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, !cleanSession);
				ctx.writeAndFlush(badUserOrPass).addListener(ChannelFutureListener.CLOSE);
				LogUtil.debug(log, "valid false;clientId:" + clientId + ",userName:" + msg.payload().userName());
				return false;
			}
			NettyAttrUtil.saveUserName(channel, msg.payload().userName());
		} else {
			MqttConnAckMessage badUserOrPass = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD,
					!cleanSession);
			ctx.writeAndFlush(badUserOrPass).addListener(ChannelFutureListener.CLOSE);
			LogUtil.debug(log, "valid false;clientId:" + clientId + ",userName is null,variableHeader:"
					+ msg.variableHeader().toString());
			return false;
		}
		return true;
	}

	/**
	 * 创建连接确认消息
	 * 
	 * @param returnCode
	 * @param sessionPresent
	 * @return
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
	}
}
