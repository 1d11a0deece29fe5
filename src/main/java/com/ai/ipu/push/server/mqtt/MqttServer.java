/*
 * Runs the MQTT listener: each accepted connection gets a decoder, the encoder, a per-channel
 * metrics handler and the shared message handler. start binds the port, registers with the push
 * manager when cluster mode is on, then blocks until the server channel closes; shutdown releases
 * both event loop groups. The port getters read values saved in DefineServerManager, not this
 * instance's port field.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.metrics.ChannelMetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.registe.impl.RegisterServer;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

/**
 * MQTT服务
 */
public class MqttServer implements INettyServer {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);
    private final int port;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    public MqttServer(int port) {
        this.port = port;
    }

    @Override
    public void start() throws Exception {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        // One handler instance is added to every channel's pipeline, so it is shared by all
        // connections.
        final NettyMqttServerHandler handler = new NettyMqttServerHandler();
        ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Inbound bytes become MqttMessage objects before the metrics and message
                        // handlers see them; replies go back out through the encoder.
                        ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new ChannelMetricsHandler(), handler);
                    }
                });
        // sync makes a bind failure surface as an exception from start.
        Channel channel = bootstrap.bind(port).sync().channel();
        log.info("MQTT服务启动,端口:" + port);
        // 集群模式向推送管理服务注册本服务
        if (PushConfig.isCluster()) {
            // Runs only after the bind succeeded, so the advertised MQTT port is already open; the
            // HTTP port reads 0 unless DefineServerManager saved it earlier.
            new RegisterServer(this).register(PushConfig.getValue("serverRegisterUrl"), IpUtil.getHostAddress(), port,
                    getHttpPort());
        }
        // Blocks until the server channel closes.
        channel.closeFuture().sync();
    }

    @Override
    public void shutdown() throws Exception {
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    public static int getMqttPort() {
        return DefineServerManager.getServerPort();
    }

    public static int getHttpPort() {
        return DefineServerManager.getHttpPort();
    }
}
