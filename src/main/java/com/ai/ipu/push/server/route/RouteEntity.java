/*
 * Bean recording which host and port a client id routes to; the no-argument constructor and
 * setters let JSON.parseObject fill it, as the cluster check does.
 */
package com.ai.ipu.push.server.route;

/**
 * 客户端路由信息：客户端所连接实例的地址和HTTP端口
 */
public class RouteEntity {
    private String clientId;
    private String host;
    /**
     * The cluster check expects the HTTP port here, not the MQTT port.
     */
    private int port;

    public RouteEntity() {
    }

    public RouteEntity(String clientId, String host, int port) {
        this.clientId = clientId;
        this.host = host;
        this.port = port;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
