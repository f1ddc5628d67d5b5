package org.welmevex.traceino.core.api.graph;

import org.eclipse.swt.widgets.Composite;

/**
 * Draws a graph model into a composite. Layout 1 puts the nodes in a row, layout 2 puts the first
 * node in the middle and the others on a circle round it.
 */
public interface IGraphViewer {

	void setLayout(int layout);

	void setModel(GraphModel model);

	void layout(Composite parent) throws LayoutException;

}
