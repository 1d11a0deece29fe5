package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.PushTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Run by ModesTest in a JVM of its own, since the server is one per JVM.
 */
public class DefineServerChecks {
    @Test
    public void startsTheNamedServerOnTheMqttPort() throws Exception {
        // The named class replaces the MQTT server and is started on the MQTT port; HTTP still
        // answers, with no channels counted.
        startServer("--define.server=" + Plugins.SocketServer.class.getName());
        assertEquals(mqttPort, Plugins.SocketServer.startedPort);
        assertEquals(0, http("ChannelStatus", "{}").getIntValue("channel_count"));
    }
}
