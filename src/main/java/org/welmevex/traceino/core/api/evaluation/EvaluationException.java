/*
 * Checked exception for evaluation failures that carries only a message.
 */
package org.welmevex.traceino.core.api.evaluation;

public class EvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}

}
