/*
 * Lazily created singleton factory whose createViewer returns a new CanvasGraphViewer on each
 * call.
 */
package org.welmevex.traceino.core.api.graph;

public class GraphViewerFactory {

	private static GraphViewerFactory _instance;

	public static GraphViewerFactory getInstance() {
		if (_instance == null) {
			_instance = new GraphViewerFactory();
		}
		return _instance;
	}

	public IGraphViewer createViewer() {
		return new CanvasGraphViewer();
	}

}
