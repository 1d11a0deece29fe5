/*
 * Loads push.properties from the classpath root once, as UTF-8, and serves trimmed values to the
 * rest of the server. One lookup throws on a missing key and the other falls back to a default;
 * the boolean helpers build on the second.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.PushServerException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 推送服务配置，读取classpath下的push.properties
 */
public class PushConfig {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(PushConfig.class);
    private static final Properties props = new Properties();

    static {
        // If the file is absent, the null stream fails the reader; the error is only logged and
        // props stays empty, so later required lookups throw.
        try (InputStream in = PushConfig.class.getResourceAsStream("/push.properties")) {
            props.load(new InputStreamReader(in, "UTF-8"));
        } catch (Exception e) {
            log.error("读取push.properties配置异常", e);
        }
    }

    /**
     * 获取配置值，配置不存在时抛出异常
     */
    public static String getValue(String key) {
        String value = props.getProperty(key);
        if (value == null) {
            throw new PushServerException("push.properties未配置[" + key + "]");
        }
        // Trimming means trailing spaces in the file never reach comparisons such as the
        // credential check.
        return value.trim();
    }

    /**
     * 获取配置值，配置不存在时返回默认值
     */
    public static String getValue(String key, String defaultValue) {
        String value = props.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public static boolean isCluster() {
        // Only a case-insensitive true enables this; a missing key or any other text reads as
        // false.
        return Boolean.parseBoolean(getValue("cluster", "false"));
    }

    public static boolean getEnableLog() {
        return Boolean.parseBoolean(getValue("enableLog", "false"));
    }
}
