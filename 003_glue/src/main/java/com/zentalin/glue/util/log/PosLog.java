/*
 * Defines the logging contract the implementations in this package share: enabled checks that let
 * callers skip building costly messages, a message-only and a message-with-Throwable method for
 * each of five levels, and the logger's name.
 */
package com.zentalin.glue.util.log;

public interface PosLog {

    public boolean isDebugEnabled();

    public boolean isInfoEnabled();

    public boolean isWarnEnabled();

    public boolean isErrorEnabled();

    public boolean isFatalEnabled();

    public void logDebug(Object message);

    public void logDebug(Object message, Throwable t);

    public void logInfo(Object message);

    public void logInfo(Object message, Throwable t);

    public void logWarn(Object message);

    public void logWarn(Object message, Throwable t);

    public void logError(Object message);

    public void logError(Object message, Throwable t);

    public void logFatal(Object message);

    public void logFatal(Object message, Throwable t);

    public String getName();

}
