/*
 * Registers this push server with a registry over HTTP POST, sending the host, the MQTT and HTTP
 * ports and a configured registration key. Each attempt runs on a new thread. A negative
 * X_RESULTCODE or any exception triggers failed, which waits ten seconds, increments the shared
 * attempt counter and calls register again. Once the counter reaches three, the server is shut
 * down and the JVM exits with -1.
 */
package com.ai.ipu.push.server.registe.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.IRegisterServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class RegisterServer implements IRegisterServer {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(RegisterServer.class);
    /**
     * Counts failed attempts so far; register and failed share it across the spawned threads.
     */
    private int count;
    private INettyServer nettyServer;

    public RegisterServer(INettyServer nettyServer) {
        this.nettyServer = nettyServer;
        count = 0;
    }

    @Override
    public void register(final String url, final String host, final int mqttPort, final int httpPort) throws Exception {
        // Trace: the first call runs with count 0. Three failed requests raise it to 3, so the
        // fourth call exits instead of sending, which gives three HTTP attempts in total.
        if (count >= 3) {
            log.error(MqttServer.getMqttPort() + " 推送管理服务注册失败，启动失败");
            try {
                nettyServer.shutdown();
            } catch (Exception e) {
                log.error(MqttServer.getMqttPort() + " " + e.getMessage());
            }
            // The exit happens even if shutdown threw, since that error is only logged.
            System.exit(-1);
            return;
        }
        final Map<String, Object> param = new HashMap<String, Object>();
        param.put("action", "RegisterPushServer");
        IData data = new DataMap();
        data.put("server_register_key", PushConfig.getValue("serverRegisterKey"));
        data.put("host", host);
        data.put("mqttPort", mqttPort);
        data.put("httpPort", httpPort);
        param.put("data", data.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = UnirestUtil.requestByPost(url, param);
                    IData result = new DataMap(response);
                    if (result.getInt("X_RESULTCODE") < 0) {
                        failed(url, host, mqttPort, httpPort);
                    } else {
                        if (PushConfig.getEnableLog()) {
                            log.info("推送服务[" + host + ":" + mqttPort + "]注册成功:" + result);
                        }
                    }
                } catch (Exception e) {
                    failed(url, host, mqttPort, httpPort);
                }
            }
        }).start();
    }

    @NonJavaDoc
    public void failed(String url, String host, int mqttPort, int httpPort) {
        try {
            Thread.sleep(10000L);
            count++;
            log.error("推送服务注册失败[" + host + ":" + httpPort + "]，再次尝试");
            register(url, host, mqttPort, httpPort);
        } catch (Exception e1) {
            log.error(MqttServer.getMqttPort() + " 注册服务异常", e1);
        }
    }
}
