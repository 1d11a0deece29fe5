/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

public class IpuUtility {
    private static final ILogger log = IpuLoggerFactory.createLogger(IpuUtility.class);

    /**
     * Logs the error and returns, so the caller goes on.
     */
    public static void error(String msg) {
        log.error(msg);
    }
}
