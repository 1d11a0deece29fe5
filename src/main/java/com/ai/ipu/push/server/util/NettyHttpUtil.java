/*
 * Checks whether a host is listed in the comma-separated hostLimit setting.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

public class NettyHttpUtil {
    /**
     * 客户端地址是否在hostLimit(逗号分隔)中，这些地址无需用户名登录
     */
    public static boolean isHostLimit(String host) {
        // Each entry is trimmed before an exact match, so a setting of a, b matches host b.
        for (String limitHost : PushConfig.getValue("hostLimit", "").split(",")) {
            if (limitHost.trim().equals(host)) {
                return true;
            }
        }
        return false;
    }
}
