/*
 * Adapts the PosLog calls to java.util.logging. Each level method forwards to the private log
 * method, which checks the level, takes the calling class and method from the current stack, and
 * passes them to logp so that records name the caller rather than this wrapper. Error and fatal
 * both map to SEVERE, so this backend cannot tell them apart.
 */
package com.zentalin.glue.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDK14 implementation of the PosLog interface.
 * It forwards all logging to a java.util.logging.Logger.
 */
public class PosJdk14Logger implements PosLog {

    /**
     * Reported as both source class and source method when the stack is too short to find the
     * caller.
     */
    private static final String UNKNOWN = "unknown";

    // Shortcut for the log levels we define
    private static final Level DEBUG_LEVEL = Level.FINE;
    private static final Level INFO_LEVEL = Level.INFO;
    private static final Level WARN_LEVEL = Level.WARNING;
    private static final Level ERROR_LEVEL = Level.SEVERE;
    /**
     * java.util.logging has no level above SEVERE, so fatal shares the error level.
     */
    private static final Level FATAL_LEVEL = Level.SEVERE;

    protected Logger jdk14Logger = null;

    public PosJdk14Logger(String name) {
        jdk14Logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        // Tests Level.FINE directly, the same level as DEBUG_LEVEL, so changing one mapping means
        // changing the matching isXEnabled check too.
        return jdk14Logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return jdk14Logger.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return jdk14Logger.isLoggable(Level.WARNING);
    }


    public boolean isErrorEnabled() {
        return jdk14Logger.isLoggable(Level.SEVERE);
    }

    public boolean isFatalEnabled() {
        return jdk14Logger.isLoggable(Level.SEVERE);
    }

    public void logDebug(Object message) {
        log(DEBUG_LEVEL, message, null);
    }

    public void logDebug(Object message, Throwable t) {
        log(DEBUG_LEVEL, message, t);
    }

    public void logInfo(Object message) {
        log(INFO_LEVEL, message, null);
    }

    public void logInfo(Object message, Throwable t) {
        log(INFO_LEVEL, message, t);
    }

    public void logWarn(Object message) {
        log(WARN_LEVEL, message, null);
    }


    public void logWarn(Object message, Throwable t) {
        log(WARN_LEVEL, message, t);
    }

    public void logFatal(Object message) {
        log(FATAL_LEVEL, message, null);
    }

    public void logFatal(Object message, Throwable t) {
        log(FATAL_LEVEL, message, t);
    }
    public void logError(Object message) {
        log(ERROR_LEVEL, message, null);
    }

    public void logError(Object message, Throwable t) {
        log(ERROR_LEVEL, message, t);
    }

    private void log(Level level, Object message, Throwable t) {
        // The level is checked before the Throwable is built, so calls at disabled levels skip the
        // cost of capturing the stack.
        if (jdk14Logger.isLoggable(level)) {
            String sourceMethod = UNKNOWN;
            String sourceClass = UNKNOWN;

            Throwable throwable = new Throwable(); // store the execution location (stack trace)
            StackTraceElement[] stElements = throwable.getStackTrace();
            if (stElements != null && stElements.length > 2) {
                // Frame 0 is this log method, frame 1 the public logX method and frame 2 its
                // caller. This holds only while every public method calls log directly; adding
                // another layer would shift the caller by one.
                StackTraceElement stElem = stElements[2];
                sourceMethod = stElem.getMethodName();
                sourceClass = stElem.getClassName();
            }

            if (t == null) {
                // A null message makes toString throw NullPointerException here.
                jdk14Logger.logp(level, sourceClass, sourceMethod, message.toString());
            } else {
                jdk14Logger.logp(level, sourceClass, sourceMethod, message.toString(), t);
            }
        }
    }

    public String getName() {
        return jdk14Logger.getName();
    }


}
