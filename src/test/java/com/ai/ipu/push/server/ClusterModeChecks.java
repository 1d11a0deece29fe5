/*
 * Starts an HTTP endpoint at the configured serverRegisterUrl that refuses the first registration
 * and accepts the next, then starts the push server. It checks the registration form carries the
 * action and the host, both ports and the register key, that a connected client's route is cached
 * with the HTTP port and a zero takePush count, and that disconnecting clears the route. The last
 * poll waits for the retry and requires the same form as the refused attempt.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.PushTestSupport.*;
import static org.junit.Assert.*;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.netty.handler.codec.http.QueryStringDecoder;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Run by ModesTest in a JVM with cluster=true; the push manager is an endpoint in this test.
 */
public class ClusterModeChecks {
    /**
     * Each received form is queued so the test thread can wait for it with a timeout.
     */
    private final BlockingQueue<Map<String, List<String>>> registrations = new LinkedBlockingQueue<Map<String, List<String>>>();

    /**
     * Counts posts so the endpoint can tell the first attempt from retries.
     */
    private final AtomicInteger posts = new AtomicInteger();

    @Test
    public void registersWithRetryAndKeepsClientRoutes() throws Exception {
        URL url = new URL(PushConfig.getValue("serverRegisterUrl"));
        HttpServer pushManager = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        pushManager.createContext(url.getPath(), exchange -> {
            // The \A delimiter makes next return the whole body up to end of stream.
            String form = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // the first registration is refused, the retry accepted
            byte[] reply = ("{\"X_RESULTCODE\":" + (posts.incrementAndGet() == 1 ? -1 : 0) + "}").getBytes("UTF-8");
            // Queued before replying, so the test can see the form before the server reads the
            // answer.
            registrations.add(new QueryStringDecoder(form, false).parameters());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Started before the server so the first registration attempt finds it listening.
        pushManager.start();
        startServer();

        // This is the refused first attempt; poll gives null on timeout, which then fails on the
        // next line.
        Map<String, List<String>> registration = registrations.poll(10, TimeUnit.SECONDS);
        assertEquals("RegisterPushServer", registration.get("action").get(0));
        JSONObject data = JSON.parseObject(registration.get("data").get(0));
        assertEquals(IpUtil.getHostAddress(), data.getString("host"));
        assertEquals(mqttPort, data.getIntValue("mqttPort"));
        assertEquals(httpPort, data.getIntValue("httpPort"));
        assertEquals("key1", data.getString("server_register_key"));

        final ICache cache = CacheFactory.getCache(ServerRouteManager.CLIENT_ROUTE_CACHE);
        Client client = connect("r1");
        RouteEntity route = JSON.parseObject((String) cache.get("r1"), RouteEntity.class);
        assertEquals(httpPort, route.getPort());
        // A newly connected client starts with a zero takePush count.
        assertEquals(0, cache.get("r1_takePush"));
        client.disconnect();
        // The route is removed after the disconnect is processed, so the check polls instead of
        // reading once.
        waitFor(() -> cache.get("r1") == null);

        // Waits for the retry that follows the refused attempt and requires it to resend the same
        // form.
        assertEquals(registration, registrations.poll(15, TimeUnit.SECONDS));
    }
}
