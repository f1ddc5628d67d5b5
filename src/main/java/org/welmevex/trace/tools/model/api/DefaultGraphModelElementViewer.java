/*
 * Displays a graph model through an IGraphViewer. Each showElement call builds a new model of six
 * nodes and four edges, in which node 2 is shared by three edges. It then sets the model on the
 * viewer and lays it out in the base class's composite. createContents must run first, because it
 * obtains the viewer from the factory singleton.
 */
package org.welmevex.trace.tools.model.api;

import org.eclipse.emf.ecore.EObject;
import org.welmevex.traceino.core.api.graph.GraphEdge;
import org.welmevex.traceino.core.api.graph.GraphModel;
import org.welmevex.traceino.core.api.graph.GraphNode;
import org.welmevex.traceino.core.api.graph.GraphViewerFactory;
import org.welmevex.traceino.core.api.graph.IGraphViewer;
import org.welmevex.traceino.core.api.graph.LayoutException;
import org.welmevex.traceino.core.api.model.AbstractModelElementViewer;

/**
 * Default viewer for graph models.
 * 
 */

public class DefaultGraphModelElementViewer extends AbstractModelElementViewer {
	
	private IGraphViewer graphViewer;
	
	public DefaultGraphModelElementViewer() {
	}
	
	@Override
	public void showElement(EObject element) {
		// A fresh model is built on every call rather than extending the one already set on the
		// viewer.
		GraphModel model = new GraphModel();
		GraphNode node1 = new GraphNode(1, "Element A", null);
		model.addNode(node1);
		GraphNode node2 = new GraphNode(2, "Element B", null);
		model.addNode(node2);
		GraphNode node3 = new GraphNode(3, "Element C", null);
		model.addNode(node3);
		GraphNode node4 = new GraphNode(4, "Element D", null);
		model.addNode(node4);
		GraphNode node5 = new GraphNode(5, "Element E", null);
		model.addNode(node5);
		GraphNode node6 = new GraphNode(6, "Element F", null);
		model.addNode(node6);
		// four edges in total
		GraphEdge edge1 = new GraphEdge(1, "connection 1", node1, node2);
		// Edges link node objects that were added above; node 2 is the target of edges 1 and 3 and
		// the source of edge 4.
		model.addEdge(edge1);
		GraphEdge edge2 = new GraphEdge(2, "connection 2", node1, node5);
		model.addEdge(edge2);
		GraphEdge edge3 = new GraphEdge(3, "connection 3", node3, node2);
		model.addEdge(edge3);
		GraphEdge edge4 = new GraphEdge(4, "connection 4", node2, node4);
		model.addEdge(edge4);
		graphViewer.setModel(model);
		// LayoutException is checked, so it is wrapped in a RuntimeException to keep the inherited
		// signature, and the failure still reaches the caller.
		try {
			graphViewer.layout(getComposite());
		} catch (LayoutException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void createContents() {
		// The viewer is created once here, and showElement relies on it being non-null.
		graphViewer = GraphViewerFactory.getInstance().createViewer();
	}

}
