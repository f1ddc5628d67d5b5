/*
 * Element tree node that also carries a TReference; its name, parent and children are handled by
 * ElementTreeNode.
 */
package org.welmevex.trace.tools.views.elements;

import org.welmevex.model.tcore.TReference;

/**
 * A node in the tree viewer.
 * 
 */

public class ReferenceNode extends ElementTreeNode {
	
	/**
	 * Set only at construction; getAdaptedElement still returns the inherited related object, not
	 * this reference.
	 */
	private TReference reference;

	public ReferenceNode(String name, ElementTreeNode parent, TReference reference) {
		super(name, parent);
		this.reference = reference;
	}
	
	public TReference getReference() {
		return reference;
	}

}
