/*
 * Static helpers for push actions: one creates an action instance through InstanceManager, and one
 * runs tasks on a shared pool of 100 daemon threads that the publish actions use to send messages
 * concurrently.
 */
package com.ai.ipu.push.server.action;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.util.PushServerException;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 推送服务管理类
 */
@NonJavaDoc
public class PushActionManager {
    //定义线程池,守护线程不会在服务关闭后阻止进程退出
    private static ExecutorService service = Executors.newFixedThreadPool(100, new DefaultThreadFactory(PushActionManager.class, true));

    /**
     * Always throws, so the class is used only through its static methods.
     */
    private PushActionManager() {
        throw new PushServerException("PushActionManager无法被实例化");
    }

    /**
     * 根据class创建push实体类
     *
     * @param clazz push实体类的class
     * @return push实体类
     */
    public static IPushAction createPushAction(Class<IPushAction> clazz) throws Exception {
        return (IPushAction) InstanceManager.createBean(clazz);
    }

    /**
     * 根据线程池处理推送任务
     *
     * @param run 推送任务
     */
    public static void executeActionByThreadPool(Runnable run) {
        // When all 100 threads are busy, further tasks wait in the fixed pool's queue.
        service.execute(run);
    }
}
