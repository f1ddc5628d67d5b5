/*
 * Tree content for ModelTreeNode items: the input and every node give their own children, and any
 * other object has none. Parents come from AbstractModelTreeItem; hasChildren builds the child
 * array to test it.
 */
package org.welmevex.trace.tools.views.models;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of trees of ModelTreeNodes: the input's children are the top elements.
 */
public class ModelsTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// So the input must itself be a ModelTreeNode for the tree to show anything.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ModelTreeNode) {
			return ((ModelTreeNode) parentElement).getChildren();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof AbstractModelTreeItem ? ((AbstractModelTreeItem) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

}
