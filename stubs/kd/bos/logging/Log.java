// kd.bos 平台的替身：日志，交给 slf4j。
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t.getMessage()), t);
    }
}
