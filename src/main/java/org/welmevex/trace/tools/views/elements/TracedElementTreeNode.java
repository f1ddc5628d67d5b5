/*
 * Grouping node of the traced-elements tree. It holds a name and an ordered list of children and
 * adapts to no element, so getAdaptedElement returns null.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class TracedElementTreeNode extends AbstractTracedElementTreeItem {

	private List<AbstractTracedElementTreeItem> children;
	private String name;

	public TracedElementTreeNode(String name, TracedElementTreeNode parent) {
		super(parent);
		this.name = name;
		this.children = new ArrayList<AbstractTracedElementTreeItem>();
	}

	/**
	 * Skips an item that is already present by equals; otherwise items keep their insertion order.
	 */
	public void addChild(AbstractTracedElementTreeItem item) {
		if (!children.contains(item)) {
			children.add(item);
		}
	}

	/**
	 * Returns a fresh array, so callers cannot change the list through it.
	 */
	public AbstractTracedElementTreeItem[] getChildren() {
		return children.toArray(new AbstractTracedElementTreeItem[children
				.size()]);
	}

	/**
	 * Linear search that returns the first non-null child whose name equals the given one, or null
	 * if there is none.
	 */
	public AbstractTracedElementTreeItem getChild(String name) {
		for (AbstractTracedElementTreeItem child : children) {
			if (child != null && name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String toString() {
		return "TracedElementTreeNode [" + getName() + "]";
	}

	@Override
	public EObject getAdaptedElement() {
		return null;
	}

}
