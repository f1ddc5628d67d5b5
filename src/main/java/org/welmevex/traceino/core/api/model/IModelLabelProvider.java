package org.welmevex.traceino.core.api.model;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.graphics.Image;

/**
 * Labels and images of the elements of one kind of model. The display option "includeType"
 * (Boolean) puts the element's class name before its label.
 */
public interface IModelLabelProvider {

	String getLabel(EObject element, Map<String, Object> displayOptions);

	Image getImage(EObject element);

	String getQualifiedName(EObject element, Map<String, Object> displayOptions);

}
