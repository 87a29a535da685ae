package com.zentalin.glue;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <code>PosException</code> is the runtime exception of the framework.
 * caught Exception - throw to PosException
 * 
 */

public class PosException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for PosException.
	 * @param message
	 */
	public PosException(String message) {
		super(message);
	}

	/**
	 * Constructor for PosException.
	 * @param message
	 * @param cause
	 */
	public PosException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * getRootCause : exception type
	 * @return Throwable
	 */
	public Throwable getRootCause() {
		return this.getCause();
	}

	/**
	 * printStackTrace.
	 * @param ps PrintStream
	 */
	public void printStackTrace(PrintStream ps) {
		// Wraps the stream so output goes through the PrintWriter overload, which flushes after
		// printing.
		PrintWriter pw = new PrintWriter(ps);
		printStackTrace(pw);
	}
	
	/**
	 * printStackTrace.
	 * @param pw PrintWriter
	 */
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		pw.flush();
	}
	
	/**
	 * printStackTrace.
	 */
	public void printStackTrace() {
		// Routes to the PrintStream overload, so the default output also ends with a flush.
		printStackTrace(System.err);
	}

}
