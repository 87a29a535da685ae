/*
 * Adapts the PosLog calls to a log4j Logger, either fetched by name or supplied directly. Each
 * logging method uses the log4j overload that takes a wrapper class name, so that log4j skips this
 * class when it works out the caller's location.
 */
package com.zentalin.glue.util.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Log4j implementation of the PosLog interface.
 * The fully qualified class name of this wrapper is passed to log4j, because the Logger is a wrapper
 * around the log4j logger, so without it the location fetched by log4j would always be inside the Logger.
 */
public class PosLog4JLogger implements PosLog {

    /**
     * Derived from the class itself, so it stays correct if the class is renamed or moved; log4j
     * reports the frame just after this name as the caller.
     */
    private static final String FQCN = PosLog4JLogger.class.getName();

    protected Logger log4jLogger;

    /**
     * Leaves log4jLogger null, so every method throws NullPointerException until the protected
     * field is set.
     */
    public PosLog4JLogger() {
    }

    public PosLog4JLogger(String name) {
        this.log4jLogger = Logger.getLogger(name);
    }

    public PosLog4JLogger(Logger logger) {
        this.log4jLogger = logger;
    }

    public boolean isDebugEnabled() {
        return log4jLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log4jLogger.isInfoEnabled();
    }
    public boolean isWarnEnabled() {
        // log4j's Logger has dedicated checks only for the lower levels, so WARN, ERROR and FATAL
        // go through isEnabledFor.
        return log4jLogger.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return log4jLogger.isEnabledFor(Level.ERROR);
    }

    public boolean isFatalEnabled() {
        return log4jLogger.isEnabledFor(Level.FATAL);
    }

    public void logDebug(Object message) {
        // log4j checks the level inside this call, so no explicit isDebugEnabled check is needed;
        // a null Throwable logs the message alone.
        log4jLogger.log(FQCN, Level.DEBUG, message, null);
    }

    public void logDebug(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.DEBUG, message, t);
    }

    public void logInfo(Object message) {
        log4jLogger.log(FQCN, Level.INFO, message, null);
    }

    public void logInfo(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.INFO, message, t);
    }

    public void logWarn(Object message) {
        log4jLogger.log(FQCN, Level.WARN, message, null);
    }

    public void logWarn(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.WARN, message, t);
    }

    public void logFatal(Object message) {
        log4jLogger.log(FQCN, Level.FATAL, message, null);
    }

    public void logFatal(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.FATAL, message, t);
    }

    public void logError(Object message) {
        log4jLogger.log(FQCN, Level.ERROR, message, null);
    }

    public void logError(Object message, Throwable t) {
        log4jLogger.log(FQCN, Level.ERROR, message, t);
    }

    public String getName() {
        return this.log4jLogger.getName();
    }

}
