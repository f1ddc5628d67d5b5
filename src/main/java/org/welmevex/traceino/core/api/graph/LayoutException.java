/*
 * Checked exception a graph viewer's layout throws when it cannot lay out the graph.
 */
package org.welmevex.traceino.core.api.graph;

public class LayoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public LayoutException(String message) {
		super(message);
	}

}
