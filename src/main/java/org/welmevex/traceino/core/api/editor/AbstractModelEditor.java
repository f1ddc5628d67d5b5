package org.welmevex.traceino.core.api.editor;

import java.util.Observable;

import org.eclipse.emf.ecore.EObject;

/**
 * Adapter to a host model editor. Observers are notified with the editor itself as argument
 * whenever its selected element changes.
 */
public abstract class AbstractModelEditor extends Observable {

	private EObject selectedElement;

	public EObject getSelectedElement() {
		return selectedElement;
	}

	protected void setSelectedElement(EObject selectedElement) {
		this.selectedElement = selectedElement;
		refreshSelection();
	}

	/**
	 * Tells the observers about the current selection again.
	 */
	public void refreshSelection() {
		setChanged();
		notifyObservers(this);
	}

}
