package org.welmevex.trace.tools.model;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of a tree of one model element and everything it contains.
 */
public class EcoreModelTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof EObject ? new Object[] { inputElement } : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return ((EObject) parentElement).eContents().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((EObject) element).eContainer();
	}

	@Override
	public boolean hasChildren(Object element) {
		return !((EObject) element).eContents().isEmpty();
	}

}
