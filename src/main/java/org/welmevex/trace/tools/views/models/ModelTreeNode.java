/*
 * Named grouping node of the models tree that keeps its children in insertion order.
 */
package org.welmevex.trace.tools.views.models;

import java.util.ArrayList;
import java.util.List;

public class ModelTreeNode extends AbstractModelTreeItem {

	private List<AbstractModelTreeItem> children;
	private String name;

	public ModelTreeNode(String name, ModelTreeNode parent) {
		super(parent);
		this.name = name;
		this.children = new ArrayList<AbstractModelTreeItem>();
	}

	/**
	 * Called from the AbstractModelTreeItem constructor. An item already present by equals is not
	 * added again.
	 */
	public void addChild(AbstractModelTreeItem item) {
		if (!children.contains(item)) {
			children.add(item);
		}
	}

	/**
	 * Returns a copy, so the list cannot be changed through the array.
	 */
	public AbstractModelTreeItem[] getChildren() {
		return children.toArray(new AbstractModelTreeItem[children.size()]);
	}

	/**
	 * Returns the first child whose name equals the given one, or null. Because a node and a model
	 * may share a name, callers check the type.
	 */
	public AbstractModelTreeItem getChild(String name) {
		for (AbstractModelTreeItem child : children) {
			if (name.equals(child.getName())) {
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
		return "ModelTreeNode [" + getName() + "]";
	}

}
