package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.PushTestSupport.*;
import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StandardMqttServerManager;

import org.junit.Test;

/**
 * Run by ModesTest in a JVM with mqttServerType=standard.
 */
public class StandardModeChecks {
    @Test
    public void subscribePublishByTopicAndQuery() throws Exception {
        startServer();
        assertTrue(MqttServerManagerFactory.getMqttServerManager() instanceof StandardMqttServerManager);
        Client c1 = connect("c1");
        Client c2 = connect("c2");
        c1.subscribe(new String[] {"news", "news2"});
        http("PublishByTopic", "{\"topic\":\"news\",\"msg\":\"hello\"}");
        assertEquals("news hello", c1.next(5000));
        assertNull(c2.next(500));
        String topics = http("QueryTopicById", "{\"client_id\":\"c1\"}").getString("topics");
        assertTrue(topics, topics.equals("news,news2") || topics.equals("news2,news"));
    }
}
