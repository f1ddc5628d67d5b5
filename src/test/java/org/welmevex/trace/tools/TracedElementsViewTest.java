/*
 * Checks the traced elements view, found as the main shell's only two-column tree. The tests cover
 * the loading status, grouping a selected element's linked elements under plural reference names
 * with counts, and the wildcard filter. They also cover selecting and double-clicking an element,
 * and a selection cleared before its queued loader runs.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.trace.tools.api.SelectionDispatcher;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

class TracedElementsViewTest {

	private static Tree tracedTree;

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
		tracedTree = find(shell, Tree.class, t -> t.getColumnCount() == 2);
	}

	@Test
	void statusShowsEachResourceWhileItLoads() {
		assertTrue(loadingMessages.contains("Loading resource: platform:/resource/demo/traces.xmi"), loadingMessages.toString());
		// After loading ends, the status label, a child of the same container as the filter, must
		// be empty.
		assertEquals("", find(shell, Label.class, l -> l.getParent() == tracedTree.getParent().getParent()).getText());
	}

	@Test
	void editorSelectionFillsTheTreeByPluralReferenceNamesWithCountsAndHidesTheSource() {
		selectInEditor("R1");
		// R1 is the source, so the Requirements group lists only R2 and never R1 itself.
		assertEquals(Arrays.asList("Requirements", "Components"), labels(tracedTree.getItems()));
		TreeItem requirements = item(tracedTree, "Requirements");
		assertEquals(Arrays.asList("R2"), labels(requirements.getItems()));
		// Column 1 holds the count shown for R2, 1.
		assertEquals("1", requirements.getItem(0).getText(1));
		assertEquals(Arrays.asList("C2", "C1"), labels(item(tracedTree, "Components").getItems()));
	}

	@Test
	void filterTextNarrowsTheElements() {
		selectInEditor("R1");
		// The filter text is the first child of the tree's grandparent. KeyUp is sent after each
		// setText as the event that makes the view filter again.
		Text filter = (Text) tracedTree.getParent().getParent().getChildren()[0];
		// ? matches one character, so "c?" keeps C1 and C2 while no requirement matches; "*1"
		// below keeps only C1.
		filter.setText("c?");
		filter.notifyListeners(SWT.KeyUp, new Event());
		assertEquals(Arrays.asList("C2", "C1"), labels(item(tracedTree, "Components").getItems()));
		assertEquals(0, item(tracedTree, "Requirements").getItemCount());
		filter.setText("*1");
		filter.notifyListeners(SWT.KeyUp, new Event());
		assertEquals(Arrays.asList("C1"), labels(item(tracedTree, "Components").getItems()));
		// Clearing the filter leaves the tree unfiltered for later tests.
		filter.setText("");
		filter.notifyListeners(SWT.KeyUp, new Event());
	}

	@Test
	void selectingAnElementSetsItsTracesAndDoubleClickSelectsItInTheEditor() {
		selectInEditor("R1");
		TreeItem c1 = item(tracedTree, "Components", "C1");
		select(tracedTree, c1);
		// Selecting C1 sets the dispatcher's trace set to the one trace that links C1 with R1.
		Set<EObject> traces = SelectionDispatcher.getInstance().getSelectedTraceSet();
		assertEquals(1, traces.size());
		assertEquals("Satisfies: Requirement R1 - Requirement R2 - Component C1", TraceinoUtil.getTraceLabel(traces.iterator().next()));

		Event doubleClick = new Event();
		doubleClick.item = c1;
		// DefaultSelection with item set stands in for a double-click on C1.
		tracedTree.notifyListeners(SWT.DefaultSelection, doubleClick);
		List<?> selected = ((IStructuredSelection) editor.getTreeViewer().getSelection()).toList();
		assertEquals(Arrays.asList(element("C1")), selected);
		// the editor's new selection reloads the view for C1: its requirements, C1 itself hidden
		settle();
		// item returns null for a missing path, so C1 must be absent from its own view.
		assertNull(item(tracedTree, "Components", "C1"));
	}

	@Test
	void aSelectionClearedBeforeItsLoaderRunsLeavesTheTreeEmpty() {
		selectInEditor("R1");
		// The queue is held so that both selection changes happen before any loader runs. After
		// release, R2's loader runs with the selection already empty, and the tree must end with
		// no items.
		CountDownLatch queueBusy = blockQueue();
		editor.getTreeViewer().setSelection(new StructuredSelection(element("R2")));
		editor.getTreeViewer().setSelection(StructuredSelection.EMPTY);
		queueBusy.countDown();
		settle();
		assertEquals(0, tracedTree.getItemCount());
	}

}
