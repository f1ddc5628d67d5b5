/*
 * Tree content for TracedElementTreeNode items: the input and every node give their own children,
 * and any other object has none. Parents come from AbstractTracedElementTreeItem; hasChildren
 * builds the child array to test it.
 */
package org.welmevex.trace.tools.views.elements;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of trees of TracedElementTreeNodes: the input's children are the top elements.
 */
public class TracedElementsViewContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// So the input must itself be a TracedElementTreeNode for the tree to show anything.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof TracedElementTreeNode) {
			return ((TracedElementTreeNode) parentElement).getChildren();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof AbstractTracedElementTreeItem ? ((AbstractTracedElementTreeItem) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

}
