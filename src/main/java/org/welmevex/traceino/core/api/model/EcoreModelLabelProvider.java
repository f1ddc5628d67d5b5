/*
 * Builds labels for any EMF element by reading its class reflectively, and qualified names by
 * walking up its containers. Every element gets the same icon.
 */
package org.welmevex.traceino.core.api.model;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.graphics.Image;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * Default label provider: an element is labelled by its "name" attribute, or by its class name
 * when it has none set.
 */
public class EcoreModelLabelProvider implements IModelLabelProvider {

	@Override
	public String getLabel(EObject element, Map<String, Object> displayOptions) {
		// Only an attribute counts as a name, so a reference called "name" is ignored and the
		// element falls back to its class name.
		Object name = null;
		EStructuralFeature nameFeature = element.eClass().getEStructuralFeature("name");
		if (nameFeature instanceof EAttribute) {
			name = element.eGet(nameFeature);
		}
		String className = element.eClass().getName();
		if (name == null) {
			return className;
		}
		// includeType must be exactly Boolean.TRUE. A null map or any other value gives the name
		// alone, and an unnamed element never shows its type twice.
		if (displayOptions != null && Boolean.TRUE.equals(displayOptions.get("includeType"))) {
			return className + " " + name;
		}
		return name.toString();
	}

	@Override
	public Image getImage(EObject element) {
		return TraceinoUtil.getImage("/org/welmevex/trace/tools/icons/EClass.gif", EcoreModelLabelProvider.class);
	}

	@Override
	public String getQualifiedName(EObject element, Map<String, Object> displayOptions) {
		String qualifiedName = getLabel(element, displayOptions);
		// Each container's label is prepended up to the root. For example, attribute "id" in class
		// "Part" in package "shop" gives "shop::Part::id".
		for (EObject container = element.eContainer(); container != null; container = container.eContainer()) {
			qualifiedName = getLabel(container, displayOptions) + "::" + qualifiedName;
		}
		return qualifiedName;
	}

}
