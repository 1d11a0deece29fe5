/*
 * Supplies the classes the server loads by name and records what they see in two static queues
 * that tests read. For each publish, responses gets "SimpleClassName topic payload". For each hook
 * call, defineCalls gets "hook topic". Named and Default are topic responses, Define is a
 * processer hook, and SocketServer and PoolServer serve as --define.server classes. The queues
 * outlive each test, so tests clear them before use.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.util.CharsetUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Classes that a deployment hands in, named in the test push.properties or arguments.
 */
public class Plugins {
    /**
     * Blocking queues let tests poll with a timeout while server threads add entries.
     */
    static final BlockingQueue<String> responses = new LinkedBlockingQueue<String>();
    static final BlockingQueue<String> defineCalls = new LinkedBlockingQueue<String>();

    public static class Named implements ITopicResponse {
        @Override
        public void doResponse(String topic, Channel channel, MqttPublishMessage message) {
            // getSimpleName reports the runtime class, so a Default instance logs "Default" even
            // though it inherits this method.
            responses.add(getClass().getSimpleName() + " " + topic + " " + message.payload().toString(CharsetUtil.UTF_8));
        }
    }

    public static class Default extends Named {
    }

    /** Stops every message published to topic "stop" at doStart. */
    public static class Define implements IMqttDefineProcesser {
        /**
         * The hooks read the topic from the publish header, so they expect publish messages.
         */
        private static String topic(MqttMessage msg) {
            return ((MqttPublishMessage) msg).variableHeader().topicName();
        }

        @Override
        public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
            defineCalls.add("doStart " + topic(msg));
            // Returning false for "stop" ends that message there. MqttJobsTest shows that no
            // further hook or response runs for it.
            return !"stop".equals(topic(msg));
        }

        @Override
        public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
            // add on this unbounded queue returns true, so processing goes on.
            return defineCalls.add("doProcesser " + topic(msg));
        }

        @Override
        public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
            defineCalls.add("doEnd " + topic(msg));
        }
    }

    /** A custom server for --define.server: listens on its port until shut down. */
    public static class SocketServer implements INettyServer {
        /**
         * Set when start runs, so code outside this object can read which port was bound.
         */
        static int startedPort;
        private final ServerSocket socket;

        public SocketServer(int port) throws Exception {
            // Bound in the constructor, so the port is taken before start is called.
            socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        }

        @Override
        public void start() throws Exception {
            startedPort = socket.getLocalPort();
            // accept throws once shutdown closes the socket, and that exception is the only way
            // out of this loop.
            while (true) {
                socket.accept().close();
            }
        }

        @Override
        public void shutdown() throws Exception {
            socket.close();
        }
    }

    /** A custom server for --define.server that, once the HTTP side is up, hands a task to the push pool and stops. */
    public static class PoolServer implements INettyServer {
        /**
         * Takes a port but does not use it.
         */
        public PoolServer(int port) {
        }

        @Override
        public void start() throws Exception {
            // Waits for the HTTP port, then hands a no-op task to the push pool and returns.
            // ModesTest expects the process to still exit with 0.
            PushTestSupport.waitFor(() -> PushTestSupport.listening(MqttServer.getHttpPort()));
            PushActionManager.executeActionByThreadPool(() -> { });
        }

        @Override
        public void shutdown() {
        }
    }
}
