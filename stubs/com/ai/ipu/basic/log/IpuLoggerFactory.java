/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands logging on to java.util.logging; debug is logged at FINE.
 */
public class IpuLoggerFactory {
    public static ILogger createLogger(Class<?> clazz) {
        return createLogger(clazz.getName());
    }

    public static ILogger createLogger(String name) {
        final Logger logger = Logger.getLogger(name);
        return new ILogger() {
            @Override
            public void debug(String msg) {
                logger.fine(msg);
            }

            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String msg) {
                logger.severe(msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }
        };
    }
}
