/*
 * Base class of the models tree. Constructing an item with a non-null parent at once registers it
 * as a child of that parent.
 */
package org.welmevex.trace.tools.views.models;

public abstract class AbstractModelTreeItem {

	private ModelTreeNode parent;

	public AbstractModelTreeItem(ModelTreeNode parent) {
		this.parent = parent;
		if (this.parent != null) {
			this.parent.addChild(this);
		}
	}

	public ModelTreeNode getParent() {
		return parent;
	}

	/**
	 * The root's path is empty and its name is left out, so a model a.xmi under the node Workspace
	 * gets the path Workspace/a.xmi.
	 */
	public final String getPath() {
		String path = null;
		if (this.parent != null) {
			String parentPath = this.parent.getPath();
			if (!"".equals(parentPath)) {
				parentPath += "/";
			}
			path = parentPath + getName();
		} else {
			path = "";
		}
		return path;
	}

	public abstract String getName();

}
