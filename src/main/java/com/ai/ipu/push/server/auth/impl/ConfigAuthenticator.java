/*
 * Admits a client only when both its user name and its password equal the configured values.
 */
package com.ai.ipu.push.server.auth.impl;

import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

/**
 * 按push.properties中的userName和password认证
 */
public class ConfigAuthenticator implements IAuthenticator {
    @Override
    public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordInBytes) {
        // equals is called on the configured value, so a null user name or password from the
        // client gives false, while a missing setting throws.
        return PushConfig.getValue("userName").equals(userName) && PushConfig.getValue("password").equals(password);
    }
}
