/*
 * Starts the push service from command-line arguments. It parses --mqtt.port, --http.port and an
 * optional --define.server, records the calling class, and checks a license when running from
 * inside a jar. It then builds one PushServer that holds a message server and an HTTP server. The
 * HTTP server runs on a daemon thread, while the message server starts on the caller's thread.
 * Once that call returns or throws, both servers are shut down. The main class saved by init is
 * what the jar and license checks read, so init must run before start(int, int, String).
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.util.MainUtil;
import com.ai.ipu.push.server.http.NettyHttpServer;
import com.ai.ipu.push.server.license.LicenseVertify;
import com.ai.ipu.push.server.metrics.MetricsManager;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ailk.org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.Date;

/**
 * 推送服务
 */
public class PushServer implements INettyServer {
    protected final static transient ILogger log = IpuLoggerFactory.createLogger(PushServer.class);
    /**
     * Lazily created singleton: getInstance sets it once, and later calls reuse it.
     */
    private static PushServer pushServer;
    /**
     * The message server, which is MqttServer by default or the class registered under the
     * --define.server name.
     */
    private INettyServer nettyServer = null;
    private NettyHttpServer httpServer = null;
    public static final String LIC_PATH = "ipu.lic.path";

    public static void main(String[] args) {
        start(args);
    }

    /**
     * Builds the message server for serverPort. A defineServer name is resolved through
     * DefineServerManager, and its class is instantiated reflectively with the port as the only
     * constructor argument. Any failure there is logged and ends the process with status -1.
     */
    private PushServer(int serverPort, int httpPort, String defineServer) {
        if (defineServer == null) {
            nettyServer = new MqttServer(serverPort);
        } else {
            Class<? extends INettyServer> serverClass = DefineServerManager.takeDefineServer(defineServer);
            try {
                nettyServer = (INettyServer) ReflectUtil.newInstance(serverClass, new Object[]{serverPort});
            } catch (Exception e) {
                log.error(defineServer + "服务启动异常~");
                System.exit(-1);
            }
        }

        httpServer = new NettyHttpServer(httpPort, false);
    }

    /**
     * Not synchronized. The ports are saved to DefineServerManager only when the instance is first
     * made; later calls return that first instance and ignore their arguments.
     */
    private static PushServer getInstance(int serverPort, int httpPort, String defineServer) {
        if (pushServer == null) {
            pushServer = new PushServer(serverPort, httpPort, defineServer);
            DefineServerManager.saveServerPort(serverPort);
            DefineServerManager.saveHttpPort(httpPort);
        }
        return pushServer;
    }

    public static void start(String[] args) {
        try {
            // An empty or short argument list is only logged. Parsing still runs, and the port
            // check below is what stops startup.
            if (ArrayUtils.isEmpty(args)) {
                log.error("启动失败:无启动参数.");
            } else if (args.length < 2) {
                log.error("启动失败:启动参数不足,至少需要配置mqtt端口和http端口.");
            }

            int mqttPort = 0;
            int httpPort = 0;
            String defineServer = null; //自定义服务名称

            for (String arg : args) {
                if (arg.contains("--mqtt.port")) {
                    // Each value is the text after the first '=', so "--mqtt.port=1883" gives
                    // 1883. A non-numeric value throws NumberFormatException, which the outer
                    // catch logs.
                    mqttPort = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                } else if (arg.contains("--http.port")) {
                    httpPort = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                } else if (arg.contains("--define.server")) {
                    defineServer = arg.substring(arg.indexOf("=") + 1);
                }
            }

            // Both ports must lie in 1 to 65534. A flag that is missing leaves its port at 0 and
            // fails here.
            if (0 < mqttPort && mqttPort < 65535 && 0 < httpPort && httpPort < 65535) {
                // init picks a fixed frame from the stack, so it must be called directly from this
                // method for that frame to be this method's caller.
                init();
                start(mqttPort, httpPort, defineServer);
            } else {
                log.error("启动失败:启动参数不足,至少需要配置mqtt端口和http端口.");
            }
        } catch (Exception e) {
            log.error(args[0] + "启动异常", e);
        }
    }

    public static void start(int serverPort, int httpPort, String defineServer) {
        PushServer server = null;
        try {
            //先检测当前是否开发模式运行还是jar包运行
            if (JarUtil.getJarPath(MainUtil.takeMainClass()).contains(".jar!")) {
                // The license path comes from the system property ipu.lic.path; a missing property
                // or missing file ends the process with status 0.
                String licPath = System.getProperty(LIC_PATH);
                if (licPath == null) {
                    log.error("需要指定ipu license文件,启动参数格式[-Dipu.lic.path]");
                    System.exit(0);
                } else if (!new File(licPath).exists()) {
                    log.error("ipu license文件不存在,启动参数格式[-Dipu.lic.path]");
                    System.exit(0);
                }
                //校验
                if (MainUtil.takeMainClass() == null){
                    log.error("验证非法!");
                    System.exit(0);
                }
                String appName = JarUtil.getJarName(MainUtil.takeMainClass());
                // The license is checked against the name of the jar that holds the main class.
                LicenseVertify license = new LicenseVertify(licPath, appName);
                license.vertify(); //license的校验只有jar包才会进行,本地测试默认通过
            }
            server = getInstance(serverPort, httpPort, defineServer);
            server.start();
        } catch (Exception e) {
            log.error(serverPort + "启动异常", e);
        } finally {
            //服务器关闭
            try {
                // Runs after server.start() returns or throws, and closes both servers.
                server.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() throws Exception {
        Thread httpServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpServer.start();
                } catch (Exception e) {
                    log.error("http服务启动异常~", e);
                }
            }
        });
        // A daemon thread, so the HTTP server alone does not keep the JVM running.
        httpServerThread.setDaemon(true);
        httpServerThread.start();

        MetricsManager.recordStartDate(new Date());
        // Runs on the calling thread after the HTTP thread is launched; the static start shuts
        // everything down once this call returns.
        nettyServer.start();
    }

    @Override
    public void shutdown() throws Exception {
        if (nettyServer != null) {
            nettyServer.shutdown();
        }
        if (httpServer != null) {
            httpServer.shutdown();
        }
    }

    private static void init() {
        // In this trace, index 0 is init, 1 is start(String[]), and 2 is whoever called that
        // method, such as main. That caller's class is saved as the main class used by the jar and
        // license checks.
        Throwable ex = new Throwable();
        StackTraceElement[] stackElements = ex.getStackTrace();
        if (stackElements != null && stackElements.length > 2) {
            try {
                MainUtil.saveMainClass(Class.forName(stackElements[2].getClassName()));
            } catch (ClassNotFoundException e) {
                log.error("服务初始化启动异常", e);
            }
        }
    }
}
