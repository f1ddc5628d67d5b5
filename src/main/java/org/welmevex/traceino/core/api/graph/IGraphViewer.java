package org.welmevex.traceino.core.api.graph;

import org.eclipse.swt.widgets.Composite;

/**
 * Draws a graph model into a composite. Layout 2, the default, puts the first node in the middle and
 * the others on a circle round it; other layouts are refused.
 */
public interface IGraphViewer {

	void setLayout(int layout);

	void setModel(GraphModel model);

	void layout(Composite parent) throws LayoutException;

}
