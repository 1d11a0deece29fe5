package com.ai.ipu.push.server;

/**
 * 推送服务接口
 */
public interface INettyServer {
    /**
     * 启动服务，服务运行期间阻塞
     */
    void start() throws Exception;

    /**
     * 关闭服务
     */
    void shutdown() throws Exception;
}
