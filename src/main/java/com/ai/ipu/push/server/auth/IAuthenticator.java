/*
 * Decides whether a connecting client's credentials are accepted; true admits the client.
 */
package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

/**
 * 客户端认证
 */
public interface IAuthenticator {
    boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordInBytes);
}
