package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.PushTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Settings that differ from the test push.properties, each in a child JVM of its own.
 */
public class ModesTest {
    @Test
    public void standardMode() throws Exception {
        // fork gives the child's exit code, and JUnitCore exits with 0 only when every test in the
        // checks class passed.
        assertEquals(0, fork(JUnitCore.class, "mqttServerType=standard", StandardModeChecks.class.getName()));
    }

    @Test
    public void clusterMode() throws Exception {
        // The register URL points at a port that was free when picked.
        assertEquals(0, fork(JUnitCore.class, "cluster=true\nserverRegisterKey=key1\nserverRegisterUrl=http://127.0.0.1:"
                + freePort() + "/push", ClusterModeChecks.class.getName()));
    }

    @Test
    public void defineServer() throws Exception {
        assertEquals(0, fork(JUnitCore.class, "", DefineServerChecks.class.getName()));
        // an unknown server class ends the process
        assertEquals(255, fork(PushServer.class, "", "--mqtt.port=" + freePort(), "--http.port=" + freePort(),
                "--define.server=no.SuchServer"));
        // once the servers stop, the process ends, though the push pool has run a task
        assertEquals(0, fork(PushServer.class, "", "--mqtt.port=" + freePort(), "--http.port=" + freePort(),
                "--define.server=" + Plugins.PoolServer.class.getName()));
    }
}
