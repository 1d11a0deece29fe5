/*
 * Creates topic handlers by class name, returning null instead of throwing when none can be made.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;

/**
 * 主题处理类管理
 */
public class TopicResponseManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(TopicResponseManager.class);

    /**
     * 创建主题处理类，无法创建时返回null
     */
    public static ITopicResponse createTopicResponse(String className) {
        try {
            // Loading, instantiation and the cast are all inside the try, so a class that is not
            // an ITopicResponse also yields null after a logged error.
            return (ITopicResponse) InstanceManager.createBean(Class.forName(className));
        } catch (Exception e) {
            log.error("主题处理类[" + className + "]创建异常", e);
            return null;
        }
    }

    /**
     * 默认主题处理类(配置defaultTopicResponse)，未配置时返回null
     */
    public static ITopicResponse getDefaultTopicResponse() {
        String className = PushConfig.getValue("defaultTopicResponse", "");
        // A missing or empty defaultTopicResponse skips creation and logs nothing.
        return "".equals(className) ? null : createTopicResponse(className);
    }
}
