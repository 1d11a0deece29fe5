/*
 * Exercises the HTTP action endpoint of the shared push server. Each test connects paho clients
 * over MQTT and calls an action by name with JSON data, either through http() as a form POST or
 * through get() as a raw query. It then checks the reply's fields, the "topic payload" strings the
 * clients received, or whether they are still connected. PushTestSupport closes every client after
 * each test, so the counts below start from zero.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.metrics.ServerMetricsCollector;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

public class HttpActionsTest extends PushTestSupport {
    @Test
    public void channelStatusCountsChannelsClientsAndTopics() throws Exception {
        connect("c1").subscribe("t1");
        // The startup probes and earlier tests' clients have already been released, so these
        // counts reflect only c1 and its single topic.
        JSONObject status = http("ChannelStatus", "{}");
        assertEquals(1, status.getIntValue("channel_count"));
        assertEquals(1, status.getIntValue("channel_entity_count"));
        assertEquals(1, status.getIntValue("topic_entity_count"));
    }

    @Test
    public void publishAllReachesEveryClientOnTopicAll() throws Exception {
        Client c1 = connect("c1");
        Client c2 = connect("c2");
        // Neither client subscribed to "all", yet both must receive it, so this delivery does not
        // depend on a subscription.
        http("PublishAll", "{\"msg\":\"hello\"}");
        assertEquals("all hello", c1.next(5000));
        assertEquals("all hello", c2.next(5000));
    }

    @Test
    public void publishByIdReachesThatClientAlone() throws Exception {
        Client c1 = connect("c1");
        Client c2 = connect("c2");
        // The counter is shared by the whole JVM, so the assertion compares the change across this
        // one publish, not an absolute value.
        long sentBytes = ServerMetricsCollector.bizWriteByteCount();
        http("PublishById", "{\"client_id\":\"c1\",\"msg\":\"hello\"}");
        assertEquals("c1 hello", c1.next(5000));
        // the five bytes of the payload, not the size of its buffer
        assertEquals(sentBytes + 5, ServerMetricsCollector.bizWriteByteCount());
        // A null after 500 ms means nothing arrived in that window.
        assertNull(c2.next(500));
        // For an unknown id the reply's msg names that id in brackets.
        assertTrue(http("PublishById", "{\"client_id\":\"nobody\",\"msg\":\"x\"}").getString("msg").contains("[nobody]客户端不存在"));
    }

    @Test
    public void publishByTopicReachesSubscribersAlone() throws Exception {
        Client c1 = connect("c1");
        Client c2 = connect("c2");
        c1.subscribe("news", 1);
        http("PublishByTopic", "{\"topic\":\"news\",\"msg\":\"hello\"}");
        assertEquals("news hello", c1.next(5000));
        assertNull(c2.next(500));
        // A topic that nobody subscribed to must give exactly this message.
        assertEquals("无推送主题", http("PublishByTopic", "{\"topic\":\"none\",\"msg\":\"x\"}").getString("msg"));
    }

    @Test
    public void queryTopicByIdListsTheClientsTopics() throws Exception {
        connect("c1").subscribe(new String[] {"a", "b"});
        String topics = http("QueryTopicById", "{\"client_id\":\"c1\"}").getString("topics");
        // Compared as sets, because the order of topics in the comma-separated list is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(Arrays.asList(topics.split(","))));
        assertTrue(http("QueryTopicById", "{\"client_id\":\"nobody\"}").getString("msg").contains("[nobody]客户端不存在"));
        // With client_id missing, the id is reported as null instead of the call failing.
        assertTrue(http("QueryTopicById", "{}").getString("msg").contains("[null]客户端不存在"));
    }

    @Test
    public void disconnectByIdClosesThatClient() throws Exception {
        final Client c1 = connect("c1");
        Client c2 = connect("c2");
        http("DisconnectById", "{\"client_id\":\"c1\"}");
        // Disconnection happens asynchronously, so this polls instead of checking once.
        waitFor(() -> !c1.isConnected());
        assertTrue(c2.isConnected());
    }

    @Test
    public void disconnectAllClosesEveryClient() throws Exception {
        final Client c1 = connect("c1");
        final Client c2 = connect("c2");
        http("DisconnectAll", "{}");
        waitFor(() -> !c1.isConnected() && !c2.isConnected());
    }

    @Test
    public void disconnectByTopicClosesSubscribersAlone() throws Exception {
        final Client c1 = connect("c1");
        Client c2 = connect("c2");
        c1.subscribe("news");
        // A topic with no subscriber names the topic in its message and closes nothing. It runs
        // first, so c1 is still connected for the real call.
        assertEquals("[none]无断开连接", http("DisconnectByTopic", "{\"topic\":\"none\"}").getString("msg"));
        http("DisconnectByTopic", "{\"topic\":\"news\"}");
        waitFor(() -> !c1.isConnected());
        assertTrue(c2.isConnected());
    }

    @Test
    public void errorsSayWhy() throws Exception {
        connect("c1");
        // Raw queries let these cases send an unknown action and malformed data that the form
        // helper would not produce.
        assertTrue(get("?action=Nope").contains("未知的action:Nope"));
        assertTrue(get("?action=PublishById&data=xx").contains("data不是JSON对象"));
        // The data is valid JSON but has no msg, so the action itself fails and the reply names
        // the action.
        assertTrue(get("?action=PublishById&data=%7B%22client_id%22:%22c1%22%7D").contains("PublishById执行异常"));
    }

    private static String get(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/" + query).openConnection();
        // HttpURLConnection throws from getInputStream on an error status, so the body of a
        // non-200 reply comes from the error stream.
        InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter makes the whole body one token. Only the X_RESULTINFO field is
        // returned.
        return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("X_RESULTINFO");
    }
}
