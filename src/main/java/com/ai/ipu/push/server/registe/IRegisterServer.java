/*
 * Announces this server's host and both ports to the given registration URL.
 */
package com.ai.ipu.push.server.registe;

/**
 * 向推送管理服务注册本服务
 */
public interface IRegisterServer {
    void register(String url, String host, int mqttPort, int httpPort) throws Exception;
}
