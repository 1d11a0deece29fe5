/*
 * Runs an HTTP server that maps each request to an action class by name, runs it with JSON
 * parameters and writes the result back as JSON. start binds the port and blocks until the server
 * channel closes, so it needs its own thread; shutdown releases both event loop groups. Each
 * request is assembled whole, handled by ActionHandler, answered once and the connection is then
 * closed.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.alibaba.fastjson.JSON;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP服务：按参数action执行action.impl包下的[action]Action，参数data为JSON对象，结果以JSON返回
 */
public class NettyHttpServer {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(NettyHttpServer.class);
    private static final String ACTION_PACKAGE = "com.ai.ipu.push.server.action.impl.";
    private final int port;
    /**
     * Both groups are created together in start; shutdown tests only bossGroup for that reason.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * @param ssl 仅支持false(不启用SSL)
     */
    public NettyHttpServer(int port, boolean ssl) {
        this.port = port;
    }

    public void start() throws Exception {
        // One boss thread accepts connections; the worker group uses Netty's default thread count.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator joins request parts into one FullHttpRequest with at most
                        // 1 MiB of body; larger requests never reach ActionHandler.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1024 * 1024),
                                new ActionHandler());
                    }
                });
        // sync makes a bind failure, such as a port already in use, surface as an exception from
        // start.
        Channel channel = bootstrap.bind(port).sync().channel();
        log.info("HTTP服务启动,端口:" + port);
        // Blocks until the server channel closes, so start does not return while the server runs.
        channel.closeFuture().sync();
    }

    public void shutdown() throws Exception {
        // Null means start never ran; shutdownGracefully returns without waiting for the threads
        // to end.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * Handles one aggregated request: gathers parameters, resolves and runs the action, and writes
     * one JSON reply.
     */
    private static class ActionHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @SuppressWarnings("unchecked")
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            // 参数来自查询串或表单请求体
            Map<String, List<String>> params = new HashMap<String, List<String>>(
                    new QueryStringDecoder(request.uri()).parameters());
            // Body parameters are added after the query string, so a name in both keeps the body's
            // values: ?action=A with body action=B runs B. The false flag says the text has no
            // path part.
            params.putAll(new QueryStringDecoder(request.content().toString(CharsetUtil.UTF_8), false).parameters());
            String action = first(params, "action");
            String data = first(params, "data");
            // status and why are advanced before each risky step so the catch block knows which
            // step failed: an unknown class or bad JSON gives 400, a failure inside the action
            // gives 500.
            HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
            String why = "未知的action:" + action;
            try {
                // action=ChannelStatus loads
                // com.ai.ipu.push.server.action.impl.ChannelStatusAction; with no action the name
                // ends in nullAction and the 400 path follows.
                Class<IPushAction> actionClass = (Class<IPushAction>) Class.forName(ACTION_PACKAGE + action + "Action");
                why = "data不是JSON对象:" + data;
                // Missing data is read as an empty JSON object.
                IData actionParams = new DataMap(data == null ? "{}" : data);
                // From here the request itself is valid, so any failure is reported as a server
                // error.
                status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                why = action + "执行异常";
                IData result = PushActionManager.createPushAction(actionClass).doAction(actionParams);
                reply(ctx, HttpResponseStatus.OK, JSON.toJSONString(result));
            } catch (Exception e) {
                // Request errors are logged as one line; server errors keep the stack trace.
                if (status == HttpResponseStatus.BAD_REQUEST) {
                    log.error(why + ":" + e);
                } else {
                    log.error(why, e);
                }
                // Error bodies use code -1 in X_RESULTCODE and the reason with the exception in
                // X_RESULTINFO.
                IData error = new DataMap();
                error.put("X_RESULTCODE", -1);
                error.put("X_RESULTINFO", why + ":" + e);
                reply(ctx, status, error.toString());
            }
        }

        private static String first(Map<String, List<String>> params, String name) {
            List<String> values = params.get(name);
            // An absent name and an empty list both give null; of repeated values only the first
            // is used.
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        private static void reply(ChannelHandlerContext ctx, HttpResponseStatus status, String body) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            // Length comes from the encoded bytes, so non-ASCII text in the body is sized
            // correctly.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            // Closing after the write means each connection serves a single request.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
