/*
 * Leaf of the element tree that wraps one EObject, which serves both as its adapted element and as
 * the source of its name.
 */
package org.welmevex.trace.tools.views.elements;

import org.eclipse.emf.ecore.EObject;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * A actual element in the tree viewer.
 * 
 */

public class ElementTreeItem extends AbstractElementTreeItem {
	
	private final EObject element;

	public ElementTreeItem(EObject element, ElementTreeNode parent) {
		super(parent);
		this.element = element;
	}
	
	@Override
	public String getName() {
		// The label is recomputed on every call, so getChild lookups by name match the element's
		// current label.
		return TraceinoUtil.getElementLabel(element, true, false);
	}
	
	public EObject getElement() {
		return element;
	}
	
	@Override
	public String toString() {
    	return "ElementTreeItem [" + getName() + "]";
    }
		
	@Override
	public EObject getAdaptedElement() {
		return getElement();
	}
	
}
