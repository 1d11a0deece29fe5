/*
 * JUnit checks run in a child JVM configured with the standard server type, against
 * StandardMqttServerManager. The class does not extend PushTestSupport, so each test calls
 * startServer itself: the first call starts the server, and later calls reuse it. No @After closes
 * clients, so c1, c2 and c3 stay connected across tests in that JVM. The tests cover publish by
 * topic and query, a channel never registered under a client id, and concurrent topic and
 * subscription updates.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.PushTestSupport.*;
import static org.junit.Assert.*;

import com.ai.ipu.push.server.mqtt.entity.standard.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.manager.StandardMqttServerManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.junit.Test;

import java.util.Collections;

/**
 * Run by ModesTest in a JVM with mqttServerType=standard.
 */
public class StandardModeChecks {
    @Test
    public void subscribePublishByTopicAndQuery() throws Exception {
        startServer();
        // Confirms that the child's properties really selected the standard manager.
        assertTrue(MqttServerManagerFactory.getMqttServerManager() instanceof StandardMqttServerManager);
        Client c1 = connect("c1");
        Client c2 = connect("c2");
        c1.subscribe(new String[] {"news", "news2"});
        http("PublishByTopic", "{\"topic\":\"news\",\"msg\":\"hello\"}");
        assertEquals("news hello", c1.next(5000));
        assertNull(c2.next(500));
        String topics = http("QueryTopicById", "{\"client_id\":\"c1\"}").getString("topics");
        // Either order is accepted, because the order of the topic list is not fixed.
        assertTrue(topics, topics.equals("news,news2") || topics.equals("news2,news"));
    }

    @Test
    public void unregisteredChannelChangesNoTopic() throws Exception {
        startServer();
        connect("c3").subscribe("shared");
        StandardMqttServerManager manager = StandardMqttServerManager.getInstance();
        Channel stranger = channel("stranger");
        // This channel was never registered through registerClienId.
        manager.subscribe(stranger, "shared", MqttQoS.AT_MOST_ONCE);
        manager.unsubscribe(stranger, "shared");
        // Only c3's channel remains on the topic: the stranger's subscribe and unsubscribe left it
        // unchanged.
        assertEquals(1, manager.getTopicChannelEntity("shared").getChannels().size());
    }

    @Test
    public void subscribersOnTwoThreadsAreAllKept() throws Exception {
        startServer();
        StandardMqttServerManager manager = StandardMqttServerManager.getInstance();
        ClientMappedEntity entity = new ClientMappedEntity("many", channel("many"));
        for (int i = 0; i < 100000; i++) {
            manager.getTopicChannelEntitys().put("many" + i, new TopicChannelEntity("many" + i));
        }
        together(t -> {
            // One thread takes the even topics and the other the odd ones, so there are 100000
            // distinct adds in total, and every one must remain in the QoS map.
            for (int i = t; i < 100000; i += 2) {
                entity.addTopic("many" + i, MqttQoS.AT_MOST_ONCE);
            }
        });
        assertEquals(100000, entity.getQosMap().size());

        Channel a = channel("race-a");
        Channel b = channel("race-b");
        // Unlike the stranger above, both channels are registered, so their subscribes take
        // effect.
        manager.registerClienId("race-a", a);
        manager.registerClienId("race-b", b);
        subscribeInStep(manager, a, b);
        for (int i = 0; i < 20000; i++) {
            TopicChannelEntity topic = manager.getTopicChannelEntity("race" + i);
            // Each topic must hold exactly b's channel. A null or empty entity means a's
            // unsubscribe removed b as well.
            assertEquals("race" + i, Collections.singleton(b), topic == null ? null : topic.getChannels());
        }
    }
}
