/*
 * Checks CanvasGraphViewer's default placement of nodes and its refusal of a layout number it does
 * not know.
 */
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

	private static CanvasGraphViewer viewer(GraphNode... nodes) {
		GraphModel model = new GraphModel();
		for (GraphNode node : nodes) {
			model.addNode(node);
		}
		CanvasGraphViewer viewer = new CanvasGraphViewer();
		viewer.setModel(model);
		return viewer;
	}

	@Test
	void viewerGivenNoLayoutCirclesTheOthersRoundTheFirst() {
		GraphNode a = new GraphNode(0, "a", null);
		GraphNode b = new GraphNode(1, "b", null);
		GraphNode c = new GraphNode(2, "c", null);
		// In a 300 by 90 area, the first node goes to the centre (150, 45). The other two go 30
		// above and 30 below it, half a turn apart on the circle.
		Map<GraphNode, Point> radial = viewer(a, b, c).computePositions(new Rectangle(0, 0, 300, 90));
		assertEquals(new Point(150, 45), radial.get(a));
		assertEquals(new Point(150, 15), radial.get(b));
		assertEquals(new Point(150, 75), radial.get(c));
	}

	@Test
	void unknownLayoutIsRefused() {
		Shell shell = new Shell(Display.getDefault());
		CanvasGraphViewer viewer = viewer();
		// Layout 3 is a number the viewer does not recognise, so layout is expected to throw
		// LayoutException instead of drawing.
		viewer.setLayout(3);
		assertThrows(LayoutException.class, () -> viewer.layout(shell));
		shell.dispose();
	}

}
