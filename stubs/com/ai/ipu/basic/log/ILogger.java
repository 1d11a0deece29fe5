/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.basic.log;

public interface ILogger {
    void debug(String msg);

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
