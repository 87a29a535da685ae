/*
 * Writes every log call as one line to System.err, with no level filtering, since every isXEnabled
 * check returns true. Each entry holds the current date, a level label, optionally the caller's
 * class, method and line number taken from the stack, the message and, when one is given, the
 * Throwable's frames. The caller location default comes from the
 * glue.logging.callerLocationInfoEnabled system property and can be set per instance through the
 * two-argument constructor.
 */
package com.zentalin.glue.util.log;

import java.util.Date;

/**
 * PosSimpleLogger: Most simple log implementation ever.
 * Just writes all its logging to System.err.
 * Meant to be used only when no provided logger implementation (Log4j, JDK14) is available.
 */
public class PosSimpleLogger implements PosLog {

    // Log levels
    private static final int FATAL = 0;
	/**
	 * These numbers only select the label in log; they are never compared, so their order does no
	 * filtering.
	 */
	private static final int ERROR = 1;
    private static final int WARN  = 2;
    private static final int INFO  = 3;
    private static final int DEBUG = 4;

    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case,
     * so by default the single-argument constructor omits the caller location.
     */
    private static final boolean DEFAULT_CALLER_LOCATION_INFO_ENABLED = Boolean.getBoolean("glue.logging.callerLocationInfoEnabled");
    public static StringBuffer bufferedLog = null;

    private boolean callerLocationInfoEnabled = true;

	// Name
	private String name;

	public PosSimpleLogger(String shortName) {
		this(shortName, DEFAULT_CALLER_LOCATION_INFO_ENABLED);
	}

	public PosSimpleLogger(String shortName, boolean logCallerLocationInfo) {
		this.name = shortName;
        this.callerLocationInfoEnabled = logCallerLocationInfo;
	}

    /**
     * This logger has no threshold, so guarding a call with this check never suppresses output.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public boolean isFatalEnabled() {
		return true;
	}

    public void logDebug(Object message) {
        log(DEBUG, message, null);
    }

    public void logDebug(Object message, Throwable t) {
        log(DEBUG, message, t);
    }

    public void logInfo(Object message) {
        log(INFO, message, null);
    }

    public void logInfo(Object message, Throwable t) {
        log(INFO, message, t);
    }

    public void logWarn(Object message) {
        log(WARN, message, null);
    }

    public void logWarn(Object message, Throwable t) {
        log(WARN, message, t);
    }

    public void logFatal(Object message) {
		log(FATAL, message, null);
	}

    public void logFatal(Object message, Throwable t) {
		log(FATAL, message, t);
	}

	public void logError(Object message) {
		log(ERROR, message, null);
	}

    public void logError(Object message, Throwable t) {
		log(ERROR, message, t);
	}


	private void log(final int type, Object message, Throwable t) {
		StringBuffer buf = new StringBuffer();

		// Append date-time
			buf.append(new Date().toString());
			buf.append(" ");

		// Append a readable representation of the log level
		switch(type) {
			case DEBUG: buf.append("DEBUG: "); break;
			case INFO:  buf.append("INFO: ");  break;
			case WARN:  buf.append("WARN: ");  break;
			case ERROR: buf.append("ERROR: "); break;
			case FATAL: buf.append("FATAL: "); break;
		}

        // Frame 0 is log, frame 1 the public logX method and frame 2 its caller, which is written
        // as, for example, "com.x.Foo.bar(42) ". There is no length check, so this relies on being
        // reached through a public method.
        if (this.callerLocationInfoEnabled) {
			Throwable throwable = new Throwable();
			StackTraceElement[] stackTrace= throwable.getStackTrace();
			buf.append(stackTrace[2].getClassName());
			buf.append(".");
			buf.append(stackTrace[2].getMethodName());
			buf.append("(");
			buf.append(stackTrace[2].getLineNumber());
			buf.append(") ");
		}

		// Append the message
		if(message != null) {
			buf.append(message.toString());
		}

		// Append stack trace if not null
		if(t != null) {
			buf.append("\n");
			buf.append("EXCEPTION STACK TRACE:");
			buf.append("\n");
			buf.append(t.toString());
            StackTraceElement[] stElements = t.getStackTrace();
            // Each frame goes on its own line after a tab and "at", as printStackTrace writes it;
            // only the Throwable's own frames are written, not its cause.
            for (int i = 0; i < stElements.length; i++) {
                buf.append("\n");
                buf.append("\tat ");
                buf.append(stElements[i]);
            }
		}
        // Print to System.err
                System.err.println(buf.toString());
	}

	public String getName() {
		return this.name;
	}
}
