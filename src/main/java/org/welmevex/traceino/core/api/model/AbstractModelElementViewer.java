package org.welmevex.traceino.core.api.model;

import java.util.Observable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one element of a model inside a given composite. Observers are told whenever the
 * element selected in the viewer changes.
 */
public abstract class AbstractModelElementViewer extends Observable {

	private Composite composite;

	private IModelLabelProvider labelProvider;

	private EObject selectedElement;

	public void setComposite(Composite composite) {
		this.composite = composite;
		createContents();
	}

	public Composite getComposite() {
		return composite;
	}

	public abstract void createContents();

	public abstract void showElement(EObject element);

	public IModelLabelProvider getLabelProvider() {
		return labelProvider;
	}

	public void setLabelProvider(IModelLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public EObject getSelectedElement() {
		return selectedElement;
	}

	public void setSelectedElement(EObject selectedElement) {
		this.selectedElement = selectedElement;
		setChanged();
		notifyObservers(selectedElement);
	}

	/**
	 * Every element is shown; a viewer may narrow it.
	 */
	public boolean filterObject(EObject element) {
		return true;
	}

}
