/*
 * Builds the client authenticator named by the authenticator setting and turns any failure into an
 * unchecked PushServerException.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.PushServerException;

/**
 * 认证管理
 */
public class AuthManager {
    /**
     * 创建配置authenticator指定的认证类
     */
    public static IAuthenticator getAuthenticator() {
        // A missing setting throws here, outside the try, so its message names the key rather than
        // a class.
        String className = PushConfig.getValue("authenticator");
        try {
            return (IAuthenticator) InstanceManager.createBean(Class.forName(className));
        } catch (Exception e) {
            // Covers class loading, instantiation and the cast, so a class that is not an
            // IAuthenticator also ends here.
            throw new PushServerException("认证类[" + className + "]创建异常:" + e);
        }
    }
}
