/*
 * Checked exception for failed trace lookups and saves, built from a message and the causing
 * exception.
 */
package org.welmevex.traceino.core.api.trace.support;

public class TraceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TraceException(String message, Throwable cause) {
		super(message, cause);
	}

}
