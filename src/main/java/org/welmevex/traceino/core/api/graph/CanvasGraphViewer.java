/*
 * Draws a GraphModel on an SWT canvas that it creates inside the parent passed to layout. layout
 * checks the layout kind, makes the canvas once and asks for a repaint. Each paint computes node
 * centres from the current client area, draws the edges, then draws the node boxes over them.
 */
package org.welmevex.traceino.core.api.graph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Paints the graph on one SWT canvas: edges as labelled lines, nodes as labelled boxes.
 */
public class CanvasGraphViewer implements IGraphViewer {

	/**
	 * The only layout kind accepted; any other value makes layout throw.
	 */
	private static final int LAYOUT_RADIAL = 2;

	private int layout = LAYOUT_RADIAL;

	private GraphModel model = new GraphModel();

	private Canvas canvas;

	@Override
	public void setLayout(int layout) {
		this.layout = layout;
	}

	@Override
	public void setModel(GraphModel model) {
		// Nothing is repainted here; the new model appears on the next paint, such as the one
		// layout asks for.
		this.model = model;
	}

	@Override
	public void layout(Composite parent) throws LayoutException {
		if (layout != LAYOUT_RADIAL) {
			throw new LayoutException("Unknown graph layout: " + layout);
		}
		// A disposed canvas is replaced and a live one is reused.
		if (canvas == null || canvas.isDisposed()) {
			canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
			if (parent.getLayout() instanceof GridLayout) {
				canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			}
			canvas.addPaintListener(this::paint);
			// Lays out the parent again so the new canvas gets a size.
			parent.layout(true);
		}
		canvas.redraw();
	}

	/**
	 * The centre of each node within the given area: the first in the middle, the others on a
	 * circle round it.
	 */
	Map<GraphNode, Point> computePositions(Rectangle area) {
		Map<GraphNode, Point> positions = new HashMap<GraphNode, Point>();
		List<GraphNode> nodes = model.getNodes();
		int centerY = area.y + area.height / 2;
		if (!nodes.isEmpty()) {
			int centerX = area.x + area.width / 2;
			positions.put(nodes.get(0), new Point(centerX, centerY));
			// For a 300 by 300 area at the origin, the centre is (150,150) and the radius is 100.
			int radius = Math.min(area.width, area.height) / 3;
			// With a single node this is zero, but then the loop never runs, so nothing is divided
			// by it.
			int others = nodes.size() - 1;
			for (int i = 1; i < nodes.size(); i++) {
				// Starts straight above the centre and steps evenly; with two other nodes in that
				// area they land at (150,50) and (150,250).
				double angle = 2 * Math.PI * (i - 1) / others - Math.PI / 2;
				positions.put(nodes.get(i), new Point(centerX + (int) (radius * Math.cos(angle)), centerY + (int) (radius * Math.sin(angle))));
			}
		}
		return positions;
	}

	private void paint(PaintEvent event) {
		GC gc = event.gc;
		Map<GraphNode, Point> positions = computePositions(canvas.getClientArea());
		gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		// Edges are drawn before nodes so the filled boxes cover the line ends.
		for (GraphEdge edge : model.getEdges()) {
			Point source = positions.get(edge.getSource());
			Point target = positions.get(edge.getTarget());
			// An edge is skipped when either end has no position, that is, is not among the
			// model's nodes.
			if (source == null || target == null) {
				continue;
			}
			gc.drawLine(source.x, source.y, target.x, target.y);
			gc.drawString(edge.getLabel(), (source.x + target.x) / 2, (source.y + target.y) / 2, true);
		}
		gc.setForeground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		for (Map.Entry<GraphNode, Point> entry : positions.entrySet()) {
			Point extent = gc.textExtent(entry.getKey().getLabel());
			// Pads the text by 4 pixels left and right and 3 above and below, centred on the
			// node's point.
			Rectangle box = new Rectangle(entry.getValue().x - extent.x / 2 - 4, entry.getValue().y - extent.y / 2 - 3, extent.x + 8, extent.y + 6);
			gc.fillRectangle(box);
			gc.drawRectangle(box);
			gc.drawString(entry.getKey().getLabel(), box.x + 4, box.y + 3, true);
		}
	}

}
