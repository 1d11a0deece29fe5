/*
 * Starts one push server per JVM by running PushServer.start on a daemon thread with free ports,
 * and gives tests helpers around it. These include paho clients that queue what they receive, form
 * POSTs to the HTTP port, polling waits, two-thread races and runs in a child JVM. startServer
 * does nothing once mqttPort is set, so all callers share one server. After each test, close()
 * forcibly disconnects every Client created and waits until the server's channel count and client
 * map are empty, so the next test starts clean.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertTrue;

import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * One push server per JVM, started as main starts it, on free ports reached at 127.0.0.1; paho clients
 * and HTTP calls against it. Test classes that extend it share that server.
 */
public class PushTestSupport {
    /**
     * Zero means not started yet. startServer uses it as its flag.
     */
    static int mqttPort;
    static int httpPort;
    /**
     * Filled by each Client constructor and emptied by closeClients.
     */
    private static final List<Client> clients = new ArrayList<Client>();

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @After
    public void close() throws Exception {
        closeClients();
    }

    /**
     * Synchronized together with the mqttPort check, so the server starts at most once, and
     * extraArgs count only on the first call.
     */
    static synchronized void startServer(String... extraArgs) throws Exception {
        if (mqttPort != 0) {
            return;
        }
        mqttPort = freePort();
        httpPort = freePort();
        final List<String> args = new ArrayList<String>();
        args.add("--mqtt.port=" + mqttPort);
        args.add("--http.port=" + httpPort);
        for (String arg : extraArgs) {
            args.add(arg);
        }
        // PushServer.start runs on its own thread so this method can continue, as a daemon so it
        // does not keep the JVM alive.
        Thread server = new Thread() {
            @Override
            public void run() {
                PushServer.start(args.toArray(new String[0]));
            }
        };
        server.setDaemon(true);
        server.start();
        // Polls until both ports accept a connection.
        waitFor(() -> listening(mqttPort) && listening(httpPort));
        // the probes above have closed again
        waitFor(() -> ServerMetricsCollector.channelCount() == 0);
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a port. The socket is closed before return, so the port is free
        // but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static boolean listening(int port) {
        // Every successful probe opens a real channel on the server, which is why startServer then
        // waits for the count to drop.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks up to 100 times, 100 ms apart (about ten seconds), then asserts once more, so a
     * condition that never holds fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs body(0) on this thread and body(1) on another at the same time. */
    static void together(IntConsumer body) throws InterruptedException {
        Thread other = new Thread(() -> body.accept(1));
        other.start();
        body.accept(0);
        // Join means both bodies have finished before this returns.
        other.join();
    }

    /** A channel with no connection behind it, carrying a client id. */
    static Channel channel(String clientId) {
        Channel channel = new EmbeddedChannel();
        // The client id is stored on the channel, so the manager can read it as if a client had
        // connected.
        NettyAttrUtil.saveClientId(channel, clientId);
        return channel;
    }

    /** For each topic race0 to race19999 in step on two threads: a subscribes and unsubscribes, b subscribes. */
    static void subscribeInStep(IMqttServerManager manager, Channel a, Channel b) throws InterruptedException {
        // The barrier lines up each iteration, so both threads act on the same topic at the same
        // moment.
        CyclicBarrier barrier = new CyclicBarrier(2);
        together(t -> {
            for (int i = 0; i < 20000; i++) {
                try {
                    barrier.await();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                manager.subscribe(t == 0 ? a : b, "race" + i, MqttQoS.AT_MOST_ONCE);
                if (t == 0) {
                    manager.unsubscribe(a, "race" + i);
                }
            }
        });
    }

    static MqttConnectOptions options(String userName, String password) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // A null user name sends no credentials and leaves password unused.
        if (userName != null) {
            options.setUserName(userName);
            options.setPassword(password.toCharArray());
        }
        return options;
    }

    static Client connect(String clientId) throws MqttException {
        Client client = new Client(clientId);
        client.connect(options("push", "secret"));
        return client;
    }

    /** Disconnects every client and waits until the server has released them all. */
    static void closeClients() throws Exception {
        for (Client client : clients) {
            if (client.isConnected()) {
                // Zero timeouts drop the connection at once, without a DISCONNECT exchange.
                client.disconnectForcibly(0, 0, false);
            }
            client.close();
        }
        clients.clear();
        // Waits for both the channel metric and the manager's client map, because these are
        // released separately.
        waitFor(() -> ServerMetricsCollector.channelCount() == 0
                && MqttServerManagerFactory.getMqttServerManager().getClientMappedEntitys().isEmpty());
    }

    /** Posts action and data to the HTTP port as a form, as RegisterServer posts. */
    static JSONObject http(String action, String data) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", action);
        params.put("data", data);
        return JSON.parseObject(UnirestUtil.requestByPost("http://127.0.0.1:" + httpPort + "/", params));
    }

    /**
     * Runs main in a child JVM whose push.properties is the test one plus extraProperties;
     * returns its exit code.
     */
    static int fork(Class<?> main, String extraProperties, String... args) throws Exception {
        File dir = Files.createTempDirectory("push").toFile();
        // Reads the whole test resource as one string, using the "\\A" delimiter.
        String properties = new Scanner(PushTestSupport.class.getResourceAsStream("/push.properties"), "UTF-8")
                .useDelimiter("\\A").next();
        Files.write(new File(dir, "push.properties").toPath(), (properties + "\n" + extraProperties).getBytes("UTF-8"));
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        // dir comes first on the class path, so the child's /push.properties lookup finds this
        // copy before the test one.
        command.add(dir + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(main.getName());
        for (String arg : args) {
            command.add(arg);
        }
        File output = new File(dir, "output.log");
        // Standard error is merged into the log file with standard output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        boolean ended = process.waitFor(2, TimeUnit.MINUTES);
        // Killing the child anyway ensures a hung child does not outlive the test. ended then
        // fails the assertion.
        process.destroyForcibly();
        assertTrue(ended);
        // Copies the child's output here, so it shows up in this test's log.
        Files.copy(output.toPath(), System.out);
        return process.exitValue();
    }

    static class Client extends MqttClient implements MqttCallback {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        Client(String clientId) throws MqttException {
            // In-memory persistence writes no files.
            super("tcp://127.0.0.1:" + mqttPort, clientId, new MemoryPersistence());
            // The client is its own callback, so arrivals go straight into received.
            setCallback(this);
            clients.add(this);
        }

        /** The next message received, as "topic payload", or null after the wait. */
        String next(long millis) throws InterruptedException {
            return received.poll(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The message's text form is its payload, so the tests compare strings such as "news
            // hello".
            received.add(topic + " " + message);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
