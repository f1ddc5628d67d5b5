/*
 * Immutable labelled edge between two nodes; CanvasGraphViewer draws it only when both ends were
 * placed as nodes of the model.
 */
package org.welmevex.traceino.core.api.graph;

public class GraphEdge {

	private final int id;

	private final String label;

	private final GraphNode source;

	private final GraphNode target;

	public GraphEdge(int id, String label, GraphNode source, GraphNode target) {
		this.id = id;
		this.label = label;
		this.source = source;
		this.target = target;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public GraphNode getSource() {
		return source;
	}

	public GraphNode getTarget() {
		return target;
	}

}
