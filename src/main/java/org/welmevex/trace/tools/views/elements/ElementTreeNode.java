/*
 * Inner node of the element tree that keeps named children in insertion order and may carry a
 * related EObject, which it exposes as its adapted element. Children add themselves through their
 * constructors.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * A node in the tree viewer.
 * 
 */

public class ElementTreeNode extends AbstractElementTreeItem {
	
	private final List<AbstractElementTreeItem> children;
	private final String name;
	/**
	 * Stays null until setRelatedObject is called; while it is null, the label provider shows the
	 * node's name.
	 */
	private EObject relatedObject;

	public ElementTreeNode(String name, ElementTreeNode parent) {
		super(parent);
		this.name = name;
        children = new ArrayList<AbstractElementTreeItem>();
	}
	
	public void addChild(AbstractElementTreeItem item) {
        // The duplicate check uses equals, which the shown item classes do not override, so only
        // the same instance is skipped.
        if (!children.contains(item)) {
        	children.add(item);
        }
    }

	public AbstractElementTreeItem[] getChildren() {
		// A new array is returned, so callers cannot change the child list through it.
		return children.toArray(new AbstractElementTreeItem[children.size()]);
	}
	
	/**
	 * Returns the first child in insertion order whose name matches, or null if there is none; a
	 * null argument throws NullPointerException.
	 */
	public AbstractElementTreeItem getChild(String name) {
		for(AbstractElementTreeItem child:children){
			if(name.equals(child.getName())){
				return child;
			}
		}
		return null;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
    	return "ElementTreeNode [" + getName() + "]";
    }
	
	public EObject getRelatedObject() {
		return relatedObject;
	}
	
	public void setRelatedObject(EObject relatedObject) {
		this.relatedObject = relatedObject;
	}
	
	@Override
	public EObject getAdaptedElement() {
		return getRelatedObject();
	}
	
}
