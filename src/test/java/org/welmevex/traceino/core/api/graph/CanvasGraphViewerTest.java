package org.welmevex.traceino.core.api.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CanvasGraphViewerTest {

	private static CanvasGraphViewer viewer(int layout, GraphNode... nodes) {
		GraphModel model = new GraphModel();
		for (GraphNode node : nodes) {
			model.addNode(node);
		}
		CanvasGraphViewer viewer = new CanvasGraphViewer();
		viewer.setLayout(layout);
		viewer.setModel(model);
		return viewer;
	}

	@Test
	void rowLayoutSpreadsNodesEvenlyAndRadialLayoutCirclesTheFirst() {
		GraphNode a = new GraphNode(0, "a", null);
		GraphNode b = new GraphNode(1, "b", null);
		GraphNode c = new GraphNode(2, "c", null);
		Rectangle area = new Rectangle(0, 0, 300, 90);
		Map<GraphNode, Point> row = viewer(1, a, b, c).computePositions(area);
		assertEquals(new Point(50, 45), row.get(a));
		assertEquals(new Point(150, 45), row.get(b));
		assertEquals(new Point(250, 45), row.get(c));

		Map<GraphNode, Point> radial = viewer(2, a, b, c).computePositions(area);
		assertEquals(new Point(150, 45), radial.get(a));
		assertEquals(new Point(150, 15), radial.get(b));
		assertEquals(new Point(150, 75), radial.get(c));
	}

	@Test
	void unknownLayoutIsRefused() {
		Shell shell = new Shell(Display.getDefault());
		assertThrows(LayoutException.class, () -> viewer(3).layout(shell));
		shell.dispose();
	}

}
