package org.welmevex.trace.tools.model;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of a tree of everything one model element contains: the input's contents are the top
 * elements. (JFace asks for the input's elements again for any item equal to the input, so the
 * input itself cannot be an item.)
 */
public class EcoreModelTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof EObject ? getChildren(inputElement) : new Object[0];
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
