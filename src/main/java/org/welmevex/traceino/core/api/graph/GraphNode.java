/*
 * Graph node whose id, label and attached data object are set at construction and only read
 * afterwards.
 */
package org.welmevex.traceino.core.api.graph;

public class GraphNode {

	private final int id;

	private final String label;

	private final Object data;

	public GraphNode(int id, String label, Object data) {
		this.id = id;
		this.label = label;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Object getData() {
		return data;
	}

}
