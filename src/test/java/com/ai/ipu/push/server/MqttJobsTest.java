/*
 * Exercises the MQTT side of the shared server in stable mode. It covers connect checks, duplicate
 * client ids, subscribe and unsubscribe bookkeeping, routing of publishes to the Plugins response
 * classes, release of closed connections, and keep-alive. Tests read the manager's maps directly
 * to see server state after paho calls. Two tests go below paho: one drives a TopicClientEntity
 * and the manager from two threads, and one writes raw MQTT bytes to a socket and checks the exact
 * reply.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StableMqttServerManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public class MqttJobsTest extends PushTestSupport {
    /**
     * The cast throws ClassCastException unless the server in this JVM uses the stable manager
     * type.
     */
    private final StableMqttServerManager manager = (StableMqttServerManager) MqttServerManagerFactory.getMqttServerManager();

    @Test
    public void startNeedsBothPortsAsNumbers() throws Exception {
        // The server is already up from @BeforeClass.
        assertTrue(listening(mqttPort) && listening(httpPort));
        int port = freePort();
        // Both calls run on this thread, so each must return rather than serve. One call has no
        // ports; the other has a non-numeric HTTP port, and neither may start listening on the
        // given MQTT port.
        PushServer.start(new String[0]);
        PushServer.start(new String[] {"--mqtt.port=" + port, "--http.port=abc"});
        assertFalse(listening(port));
    }

    @Test
    public void connectChecksUserClientIdAndHost() throws Exception {
        connect("c1");
        assertNotNull(manager.getClientMappedEntity("c1"));
        // A wrong password is refused with the authentication reason code.
        assertConnectRefused(new Client("c2"), options("push", "wrong"), MqttException.REASON_CODE_FAILED_AUTHENTICATION);
        // So is a connection that sends no credentials at all.
        assertConnectRefused(new Client("c2"), options(null, null), MqttException.REASON_CODE_FAILED_AUTHENTICATION);
        // An empty client id is refused with its own reason code.
        assertConnectRefused(new Client(""), options("push", "secret"), MqttException.REASON_CODE_INVALID_CLIENT_ID);
        // a host listed under hostLimit needs no user name
        Client limited = new Client("c3");
        MqttConnectOptions options = options(null, null);
        // Only the no-argument createSocket is expected to be used. The other overloads throw, so
        // any other path makes the connect fail.
        options.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket() throws java.io.IOException {
                Socket socket = new Socket();
                socket.bind(new InetSocketAddress("127.0.0.2", 0));
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(InetAddress host, int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) {
                throw new UnsupportedOperationException();
            }
        });
        limited.connect(options);
        assertTrue(limited.isConnected());
    }

    /**
     * Fails if the connect succeeds. A refusal must carry exactly the expected reason code, and
     * exceptions other than MqttException propagate.
     */
    private static void assertConnectRefused(Client client, MqttConnectOptions options, int reasonCode) {
        try {
            client.connect(options);
            fail("connected");
        } catch (MqttException e) {
            assertEquals(reasonCode, e.getReasonCode());
        }
    }

    @Test
    public void sameClientIdClosesTheFirstConnection() throws Exception {
        final Client first = connect("dup");
        Client second = connect("dup");
        waitFor(() -> !first.isConnected());
        // The pause gives any late close time to hit the second connection as well.
        Thread.sleep(300);
        assertTrue(second.isConnected());
        // The channel now stored under "dup" is the second connection's.
        assertTrue(manager.getChannel("dup").isActive());
    }

    @Test
    public void subscribeGrantsQosAndUnsubscribeRemovesTopic() throws Exception {
        Client client = connect("sub");
        assertEquals(1, client.subscribeWithResponse("news", 1).getGrantedQos()[0]);
        assertTrue(manager.getTopicClientEntity("news").getClientIds().contains("sub"));
        client.unsubscribe("news");
        // Removing the last subscriber removes the whole topic entity, not just the id.
        assertNull(manager.getTopicClientEntity("news"));
    }

    @Test
    public void subscribersOnTwoThreadsAreAllKept() throws Exception {
        final TopicClientEntity entity = new TopicClientEntity("t");
        together(t -> {
            for (int i = 0; i < 100000; i++) {
                // The ids "0-i" and "1-i" are distinct, so all 200000 must survive the concurrent
                // adds in both the id set and the QoS map.
                entity.addClient(t + "-" + i, MqttQoS.AT_MOST_ONCE);
            }
        });
        assertEquals(200000, entity.getClientIds().size());
        assertEquals(200000, entity.getQosMap().size());

        Channel b = channel("race-b");
        // For every topic, a subscribes and unsubscribes while b subscribes at the same moment.
        subscribeInStep(manager, channel("race-a"), b);
        for (int i = 0; i < 20000; i++) {
            TopicClientEntity topic = manager.getTopicClientEntity("race" + i);
            // Each topic must hold exactly b. A null or empty entity means a's removal dropped b's
            // subscription.
            assertEquals("race" + i, Collections.singleton("race-b"), topic == null ? null : topic.getClientIds());
            // Removes b again, so the shared server does not keep these 20000 topics for later
            // tests.
            manager.unsubscribe(b, "race" + i);
        }
    }

    @Test
    public void publishGoesToTheTopicClassOrTheDefault() throws Exception {
        // The queue is static and shared, so leftovers from earlier tests are dropped first.
        Plugins.responses.clear();
        Client client = connect("pub");
        client.publish("chat-room1", "hi".getBytes(), 0, false);
        // The prefix is the class that handled the topic: chat-room1 goes to Named, and "other"
        // falls through to Default.
        assertEquals("Named chat-room1 hi", Plugins.responses.poll(5, TimeUnit.SECONDS));
        client.publish("other", "yo".getBytes(), 0, false);
        assertEquals("Default other yo", Plugins.responses.poll(5, TimeUnit.SECONDS));
        // QoS 1 on a flush topic returns only once the PUBACK has arrived
        client.getTopic("chat").publish(new MqttMessage("ack".getBytes())).waitForCompletion(5000);
        assertEquals("Named chat ack", Plugins.responses.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void defineProcesserWrapsAndCanStopAMessage() throws Exception {
        Client client = connect("def");
        Plugins.defineCalls.clear();
        Plugins.responses.clear();
        client.publish("stop", "x".getBytes(), 0, false);
        client.publish("go", "y".getBytes(), 0, false);
        assertEquals("Default go y", Plugins.responses.poll(5, TimeUnit.SECONDS));
        // doEnd may be recorded after the response is queued, so this waits for all four calls
        // before comparing.
        waitFor(() -> Plugins.defineCalls.size() >= 4);
        // "stop" reaches only doStart, while "go" passes through all three hooks in order. Both
        // come from one connection, so the order is fixed.
        assertArrayEquals(new Object[] {"doStart stop", "doStart go", "doProcesser go", "doEnd go"},
                Plugins.defineCalls.toArray());
        // Nothing was queued for "stop", so a false doStart keeps the message from every response
        // class.
        assertTrue(Plugins.responses.isEmpty());
    }

    @Test
    public void closedConnectionIsReleased() throws Exception {
        Client client = connect("gone");
        // No DISCONNECT packet is sent; the server must still drop both the client map entry and
        // the channel.
        client.disconnectForcibly(0, 0, false);
        waitFor(() -> manager.getClientMappedEntity("gone") == null && manager.getChannel("gone") == null);
    }

    @Test
    public void pingKeepsAnIdleClientConnected() throws Exception {
        Client client = new Client("idle");
        MqttConnectOptions options = options("push", "secret");
        // With a one-second interval and three seconds idle, only pings travel, so the connection
        // must survive on them alone.
        options.setKeepAliveInterval(1);
        client.connect(options);
        Thread.sleep(3000);
        assertTrue(client.isConnected());
    }

    @Test
    public void disconnectIsAnsweredThenTheConnectionClosedAndReleased() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", mqttPort)) {
            // If the server never closes the socket, a read fails after five seconds instead of
            // hanging the test.
            socket.setSoTimeout(5000);
            // CONNECT (MQTT 3.1.1, client "bye", user push/secret), then DISCONNECT
            socket.getOutputStream().write(new byte[] {0x10, 29, 0, 4, 'M', 'Q', 'T', 'T', 4, (byte) 0xC2, 0, 60, 0, 3,
                    'b', 'y', 'e', 0, 4, 'p', 'u', 's', 'h', 0, 6, 's', 'e', 'c', 'r', 'e', 't', (byte) 0xE0, 0});
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads until the server closes the connection, so the assertion below also proves
            // that the close happened.
            for (int b; (b = socket.getInputStream().read()) != -1; ) {
                reply.write(b);
            }
            // The whole reply, up to the close, must be exactly these bytes with nothing extra.
            assertArrayEquals(new byte[] {0x20, 2, 0, 0, (byte) 0xE0, 0}, reply.toByteArray());
        }
        waitFor(() -> manager.getChannel("bye") == null);
    }
}
