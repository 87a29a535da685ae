package com.zentalin.glue;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * PosException extends java.lang.RuntimeException and carries a message
 * together with an optional root cause. The root cause is of type
 * java.lang.Throwable so it can be any type that extends Throwable. It is
 * available through getRootCause as well as through Throwable's getCause.
 * 
 */
public class PosException extends RuntimeException {
    public PosException(String message) {
        super(message);
    }

    public PosException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    public Throwable getRootCause() {
        return getCause();
    }

    /**
     * Wraps the stream so output goes through the PrintWriter overload below and is flushed there.
     */
    public void printStackTrace(PrintStream out) {
        printStackTrace(new PrintWriter(out));
    }

    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        // A PrintWriter built on a stream does not flush on its own, so without this the trace
        // could stay in its buffer.
        out.flush();
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

}
