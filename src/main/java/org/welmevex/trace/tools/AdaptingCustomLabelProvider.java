/*
 * Labels tree items. An item that adapts a model element is labelled by the given
 * IModelLabelProvider, which also gets the display options held by the parent class. Any other
 * item, or an adapter whose adapted element is null, gets the parent's text and image.
 */
package org.welmevex.trace.tools;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.graphics.Image;
import org.welmevex.trace.tools.api.IModelElementAdapter;
import org.welmevex.trace.tools.views.elements.ElementsTreeLabelProvider;
import org.welmevex.traceino.core.api.model.IModelLabelProvider;

/**
 * Labels adapted elements with a given model label provider, everything else as its parent.
 */
public class AdaptingCustomLabelProvider extends ElementsTreeLabelProvider {

	private final IModelLabelProvider labelProvider;

	public AdaptingCustomLabelProvider(IModelLabelProvider labelProvider, Map<String, Object> displayOptions) {
		super(displayOptions);
		this.labelProvider = labelProvider;
	}

	/**
	 * Null for anything that is not an adapter, which sends the caller to the parent's label.
	 */
	private EObject getAdaptedElement(Object element) {
		return element instanceof IModelElementAdapter ? ((IModelElementAdapter) element).getAdaptedElement() : null;
	}

	@Override
	public String getText(Object element) {
		EObject adapted = getAdaptedElement(element);
		return adapted != null ? labelProvider.getLabel(adapted, displayOptions) : super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		EObject adapted = getAdaptedElement(element);
		return adapted != null ? labelProvider.getImage(adapted) : super.getImage(element);
	}

}
