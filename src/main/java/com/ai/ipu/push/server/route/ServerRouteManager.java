/*
 * Stores, in a shared cache named client_route, which server instance each client is connected to.
 * A route is written as fastjson text of a RouteEntity keyed by client id, together with a
 * companion clientId_takePush entry. Before deleting, removal checks that the stored route still
 * names this host and this instance's HTTP port.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;

/**
 * 路由管理控制器
 * <pre>
 * 存储客户端连接的实例的相关路由信息
 * </pre>
 *
 */
public class ServerRouteManager {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

    /**
     * Cache region name used by both registration and removal.
     */
    public static final String CLIENT_ROUTE_CACHE = "client_route";

    /**
     * 注册客户端的路由信息，并将推送标识设置为未推送
     */
    public static boolean registerRouteServer(String clientId, RouteEntity routeEntity) {
        // Stays true unless an exception is caught while serialising or writing to the cache, in
        // which case it becomes false after the error is logged.
        boolean isRegister = true;
        try {
            if (PushConfig.getEnableLog()) {
                log.debug("*****************write cache begin**********************");
            }
            String routeEntityJson = JSON.toJSONString(routeEntity);
            ICache cache;
            // When client_route is not configured as an IPU cache, a wadeMem cache of that name is
            // used instead. unregisterRouteServer picks the cache the same way, so both methods
            // use the same store.
            if (!CacheFactory.isIpuCache(CLIENT_ROUTE_CACHE)) {
                cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, CLIENT_ROUTE_CACHE);
            } else {
                cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
            }
            if (PushConfig.getEnableLog()) {
                log.debug("*****************write cache:[clientId]:[" + clientId + "],[route]:[" + routeEntityJson
                        + "]**********************");
            }
            cache.put(clientId, routeEntityJson);
            // 设置推送标识为未推送
            cache.put(clientId + "_takePush", 0);
            if (PushConfig.getEnableLog()) {
                log.debug("*****************write memcache end**********************");
            }
        } catch (Exception e) {
            log.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常", e);
            IpuUtility.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常");
            isRegister = false;
        }
        return isRegister;
    }

    /**
     * 注销客户端的路由信息，仅当路由指向本实例时才删除
     * 
     * @param clientId
     */
    public static void unregisterRouteServer(String clientId) {
        try {
            ICache cache;
            if (!CacheFactory.isIpuCache(CLIENT_ROUTE_CACHE)) {
                cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, CLIENT_ROUTE_CACHE);
            } else {
                cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
            }
            String routeEntityJson = (String) cache.get(clientId);
            // A missing entry means there is nothing to remove.
            if (routeEntityJson != null) {
                RouteEntity routeEntity = JSON.parseObject(routeEntityJson, RouteEntity.class);
                // Deletes only when the stored host equals this machine's address, ignoring case,
                // and the stored port equals this instance's HTTP port. A route naming any other
                // host or port is left in place and only logged.
                if (IpUtil.getHostAddress().equalsIgnoreCase(routeEntity.getHost())
                        && MqttServer.getHttpPort() == routeEntity.getPort()) {
                    // Only the route entry under the client id is removed; the clientId_takePush
                    // entry written at registration is not touched here.
                    cache.remove(clientId);
                } else {
                    log.info(MqttServer.getHttpPort() + "[" + clientId + "]信息被更改,路由无法生成");
                }
            }
        } catch (Exception e) {
            log.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常", e);
            IpuUtility.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常");
        }
    }
}
