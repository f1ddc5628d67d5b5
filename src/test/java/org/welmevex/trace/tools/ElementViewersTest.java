/*
 * Checks the viewers that ModelElementViewerFactory returns for "xmi" and "graph", each placed in
 * a throwaway 400×300 shell. The Ecore viewer must select the shown element, list it with its
 * sibling, and report both the shown element and the user's pick to its observers. The graph
 * viewer must keep a single canvas across repeated showElement calls and size it to the area. Each
 * test disposes its shell at the end.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.welmevex.trace.tools.Workbench.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.trace.tools.model.api.DefaultGraphModelElementViewer;
import org.welmevex.traceino.core.api.model.AbstractModelElementViewer;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;

class ElementViewersTest {

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
	}

	/**
	 * Opens a new shell holding a composite that fills it through GridLayout, so the viewer has
	 * real space to lay out in.
	 */
	private static Composite viewerArea() {
		Shell viewerShell = new Shell(display);
		viewerShell.setLayout(new GridLayout());
		Composite area = new Composite(viewerShell, SWT.NONE);
		area.setLayout(new GridLayout());
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewerShell.setSize(400, 300);
		viewerShell.open();
		return area;
	}

	@Test
	void ecoreViewerShowsAnElementAndReportsTheUsersSelection() {
		AbstractModelElementViewer viewer = ModelElementViewerFactory.getInstance().createViewer("xmi");
		Composite area = viewerArea();
		viewer.setComposite(area);
		List<Object> observed = new ArrayList<Object>();
		// The observer receives the element as its second argument, and the elements are recorded
		// in call order.
		viewer.addObserver((observable, element) -> observed.add(element));

		viewer.showElement(element("C2"));
		Tree tree = find(area, Tree.class, t -> true);
		assertEquals("Component C2", tree.getSelection()[0].getText());
		// Items are listed in model order, C2 first here, with C2 also selected by showElement.
		assertEquals(Arrays.asList("Component C2", "Component C1"), labels(tree.getItems()));

		select(tree, tree.getItem(1));
		assertSame(element("C1"), viewer.getSelectedElement());
		// The shown C2 comes first and the user's click on C1 second, so both showing and clicking
		// notify observers.
		assertEquals(Arrays.asList(element("C2"), element("C1")), observed);
		area.getShell().dispose();
	}

	@Test
	void graphViewerDrawsOnOneCanvas() {
		AbstractModelElementViewer viewer = ModelElementViewerFactory.getInstance().createViewer("graph");
		assertEquals(DefaultGraphModelElementViewer.class, viewer.getClass());
		Composite area = viewerArea();
		viewer.setComposite(area);
		viewer.showElement(element("C1"));
		viewer.showElement(element("C2"));
		// Lets the display run briefly so that layout and painting queued by showElement can
		// happen.
		pump(50);
		// Matching the exact class skips Canvas subclasses.
		Canvas canvas = find(area, Canvas.class, c -> c.getClass() == Canvas.class);
		// One child after two showElement calls means the second call reused the area instead of
		// adding to it.
		assertEquals(1, area.getChildren().length);
		// filling the area
		assertEquals(area.getClientArea().width - 10, canvas.getSize().x);
		area.getShell().dispose();
	}

}
