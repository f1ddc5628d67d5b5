/*
 * Checks the sort order and direction switching of three comparators, each on two elements that
 * differ in name, trace count or type name.
 */
package org.welmevex.trace.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TcorePackage;
import org.welmevex.trace.tools.model.EcoreModelElementsComparator;
import org.welmevex.trace.tools.views.elements.MetaElementsComparator;
import org.welmevex.trace.tools.views.elements.TracedElementTreeItem;
import org.welmevex.trace.tools.views.elements.TracedElementTreeNode;
import org.welmevex.trace.tools.views.elements.TracedElementsComparator;

class ComparatorsTest {

	/**
	 * A class built by hand with a single "name" attribute, so test elements have a name for the
	 * label providers to read.
	 */
	private static final EClass PART = EcoreFactory.eINSTANCE.createEClass();

	static {
		PART.setName("Part");
		EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
		name.setName("name");
		name.setEType(EcorePackage.Literals.ESTRING);
		PART.getEStructuralFeatures().add(name);
		// Putting PART in a package gives EcoreUtil.create a factory to build instances with.
		EcoreFactory.eINSTANCE.createEPackage().getEClassifiers().add(PART);
	}

	private static EObject named(String name) {
		EObject element = EcoreUtil.create(PART);
		element.eSet(PART.getEStructuralFeature("name"), name);
		return element;
	}

	@Test
	void tracedElementsSortDescendingFirstThenToggleAndCountTraces() {
		TracedElementTreeNode group = new TracedElementTreeNode("Parts", null);
		TracedElementTreeItem a = new TracedElementTreeItem(named("a"), group);
		TracedElementTreeItem b = new TracedElementTreeItem(named("b"), group);
		a.addRelatedTrace(named("t1"));
		a.addRelatedTrace(named("t2"));
		b.addRelatedTrace(named("t1"));
		TracedElementsComparator comparator = new TracedElementsComparator();
		// The comparator starts in descending order on names, so "a" sorts after "b".
		assertTrue(comparator.compare(null, a, b) > 0);
		assertEquals(SWT.DOWN, comparator.getDirection());
		comparator.setColumn(0);
		// Choosing the current column again flips the order to ascending.
		assertEquals(SWT.UP, comparator.getDirection());
		assertTrue(comparator.compare(null, a, b) < 0);
		// A new column, the trace count, starts descending again: a, with two traces, comes before
		// b, with one.
		comparator.setColumn(1);
		assertEquals(SWT.DOWN, comparator.getDirection());
		assertTrue(comparator.compare(null, a, b) < 0);
		// A group node and an item compare as equal.
		assertEquals(0, comparator.compare(null, group, b));
	}

	@Test
	void ecoreElementsSortByLabelAndToggle() {
		EcoreModelElementsComparator comparator = new EcoreModelElementsComparator();
		EObject a = named("a");
		EObject b = named("b");
		// The default order puts "a" after "b". Each setColumn(0) reverses it, so two calls end in
		// descending order.
		assertTrue(comparator.compare(null, a, b) > 0);
		comparator.setColumn(0);
		assertTrue(comparator.compare(null, a, b) < 0);
		comparator.setColumn(0);
		assertEquals(SWT.DOWN, comparator.getDirection());
		// Column 3 gives no order, so the two elements compare as equal.
		comparator.setColumn(3);
		assertEquals(0, comparator.compare(null, a, b));
	}

	@Test
	void traceReferencesSortByTypeNameThenByPackage() {
		// The copy keeps PART's "name" attribute but is renamed "Assembly" in its own bare
		// package, so the two differ only in type name.
		EClass other = EcoreUtil.copy(PART);
		other.setName("Assembly");
		EcoreFactory.eINSTANCE.createEPackage().getEClassifiers().add(other);
		TReference part = (TReference) EcoreUtil.create(TcorePackage.TREFERENCE);
		part.setEType(PART);
		TReference assembly = (TReference) EcoreUtil.create(TcorePackage.TREFERENCE);
		assembly.setEType(other);
		MetaElementsComparator comparator = new MetaElementsComparator();
		// "Part" before "Assembly" shows a descending type-name order at the start; setColumn(0)
		// reverses it.
		assertTrue(comparator.compare(null, part, assembly) < 0);
		comparator.setColumn(0);
		assertTrue(comparator.compare(null, part, assembly) > 0);
		comparator.setColumn(2);
		assertEquals(SWT.DOWN, comparator.getDirection());
		// Column 2 finds no difference, since both classes sit in packages created without a name
		// or namespace.
		assertEquals(0, comparator.compare(null, part, assembly));
	}

}
