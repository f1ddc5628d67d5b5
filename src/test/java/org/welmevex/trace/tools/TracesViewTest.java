/*
 * Checks the traces view and its use of SelectionDispatcher. Setting a trace set fills the combo,
 * selects the first trace, and shows its properties tree, description label and graph canvas; a
 * null set clears and disables the combo. A Refines trace added in memory checks the placeholder
 * description. Disposing a window that holds both views must return the dispatcher's observer
 * count to its earlier value.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welmevex.trace.tools.Workbench.*;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.trace.tools.api.SelectionDispatcher;
import org.welmevex.trace.tools.api.TracedElementsView;
import org.welmevex.trace.tools.api.TracesView;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;

class TracesViewTest {

	@BeforeAll
	static void openWorkbench() throws Exception {
		open();
	}

	@Test
	void traceSetFillsComboSelectsFirstTraceAndShowsItsProperties() throws Exception {
		selectInEditor("R1");
		EObject[] traces = TraceSupportProviderFactory.getInstance().createTraceSupportProvider().getTracesToElement(element("R1"));
		// LinkedHashSet keeps the provider's order, so the first trace the view should pick is
		// known.
		Set<EObject> traceSet = new LinkedHashSet<EObject>(Arrays.asList(traces));
		SelectionDispatcher.getInstance().setSelectedTraceSet(traceSet);
		settle();

		Combo combo = find(shell, Combo.class, c -> true);
		assertTrue(combo.isEnabled());
		// R1 has two traces in the demo data, one combo entry each.
		assertEquals(2, combo.getItemCount());
		EObject first = traceSet.iterator().next();
		assertEquals(first, SelectionDispatcher.getInstance().getSelectedTrace());
		assertEquals("Satisfies: Requirement R1 - Requirement R2 - Component C1", combo.getText());
		assertTrue(button(shell, "Edit...").isEnabled());

		// The properties tree is found by shape: no columns and a single root named after the
		// trace type.
		Tree properties = find(shell, Tree.class, t -> t.getColumnCount() == 0 && t.getItemCount() == 1 && "Satisfies".equals(t.getItem(0).getText()));
		// Each reference row shows its name and bounds: requirement allows many, component exactly
		// one.
		assertEquals(Arrays.asList("R1", "R2"), labels(item(properties, "Satisfies", "requirement (min: 1, max: *)").getItems()));
		assertEquals(Arrays.asList("C1"), labels(item(properties, "Satisfies", "component (min: 1, max: 1)").getItems()));
		assertNotNull(find(shell, Label.class, l -> "The brake controller handles R1 and R2.".equals(l.getText())));
		// A plain Canvas under the same container as the properties tree is the trace's graph.
		assertFalse(findAll(shell, Canvas.class, c -> c.getClass() == Canvas.class && c.getParent().getParent() == properties.getParent().getParent()).isEmpty());

		// an empty set clears and disables the combo
		SelectionDispatcher.getInstance().setSelectedTraceSet(null);
		settle();
		assertEquals(0, combo.getItemCount());
		assertFalse(combo.isEnabled());
	}

	@Test
	void traceOfATypeWithoutDescriptionShowsThePlaceholderTreeAndGraph() throws Exception {
		// The Refines class is looked up in the package registry by namespace URI. The trace is
		// built in memory with R1 as refined and R3 as refining.
		EClass refines = (EClass) EPackage.Registry.INSTANCE.getEPackage("http://www.welmevex.org/demo/satisfies").getEClassifier("Refines");
		EObject trace = EcoreUtil.create(refines);
		trace.eSet(refines.getEStructuralFeature("refined"), element("R1"));
		trace.eSet(refines.getEStructuralFeature("refining"), element("R3"));
		// The trace goes into the resource of R1's first trace so the provider can find it. The
		// finally block removes it so other tests never see it.
		Resource traces = TraceSupportProviderFactory.getInstance().createTraceSupportProvider().getTracesToElement(element("R1"))[0].eResource();
		traces.getContents().add(trace);
		try {
			selectInEditor("R1");
			Tree tracedTree = find(shell, Tree.class, t -> t.getColumnCount() == 2);
			// The new trace is what puts R3 under "Refinings" for R1, and selecting it shows that
			// trace's properties.
			select(tracedTree, item(tracedTree, "Refinings", "R3"));
			settle();

			Tree properties = find(shell, Tree.class, t -> t.getColumnCount() == 0 && t.getItemCount() == 1 && "Refines".equals(t.getItem(0).getText()));
			assertEquals(Arrays.asList("R3"), labels(item(properties, "Refines", "refining (min: 1, max: 1)").getItems()));
			// Refines carries no description, so the view shows its placeholder text.
			assertNotNull(find(shell, Label.class, l -> "No description available.".equals(l.getText())));
			assertFalse(findAll(shell, Canvas.class, c -> c.getClass() == Canvas.class && c.getParent().getParent() == properties.getParent().getParent()).isEmpty());
		} finally {
			traces.getContents().remove(trace);
		}
	}

	@Test
	void closingTheViewsDeregistersTheirComposites() {
		// Creating both views adds observers, and disposing the window that holds their composites
		// must remove them again.
		int observers = SelectionDispatcher.getInstance().countObservers();
		Shell window = new Shell(display);
		new TracedElementsView().createPartControl(new Composite(window, SWT.NONE));
		new TracesView().createPartControl(new Composite(window, SWT.NONE));
		window.dispose();
		assertEquals(observers, SelectionDispatcher.getInstance().countObservers());
	}

}
