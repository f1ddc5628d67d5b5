/*
 * Ordered nodes and edges of a graph. The getters return the lists themselves, and
 * CanvasGraphViewer draws the first node at the centre.
 */
package org.welmevex.traceino.core.api.graph;

import java.util.ArrayList;
import java.util.List;

public class GraphModel {

	private final List<GraphNode> nodes = new ArrayList<GraphNode>();

	private final List<GraphEdge> edges = new ArrayList<GraphEdge>();

	public void addNode(GraphNode node) {
		nodes.add(node);
	}

	public void addEdge(GraphEdge edge) {
		edges.add(edge);
	}

	public List<GraphNode> getNodes() {
		return nodes;
	}

	public List<GraphEdge> getEdges() {
		return edges;
	}

}
