/*
 * Leaf of the traced-elements tree that wraps one model element and collects the traces linking to
 * it. Its name is the element's label, and its trace count is what TracedElementsComparator sorts
 * on in column 1.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

public class TracedElementTreeItem extends AbstractTracedElementTreeItem {
	
	private final EObject element;
	/**
	 * Being a set, it counts a trace added twice only once.
	 */
	private final Set<EObject> relatedTraces;

	public TracedElementTreeItem(EObject element, TracedElementTreeNode parent) {
		super(parent);
		this.element = element;
		relatedTraces = new HashSet<EObject>();
	}

	@Override
	public String getName() {
		return TraceinoUtil.getElementLabel(element, true, false);
	}
	
	public EObject getElement() {
		return element;
	}
	
	
	@Override
	public String toString() {
		return "TracedElementTreeItem [" + getName() + "]";
	}

	public void addRelatedTrace(EObject trace) {
		relatedTraces.add(trace);
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public Set<EObject> getRelatedTraces() {
		return relatedTraces;
	}
	
	@Override
	public EObject getAdaptedElement() {
		return getElement();
	}
	
}
