/*
 * STAND-IN for a property filter that another plug-in would contribute: it keeps the sample's
 * requirements whose priority is at least the given number.
 */
package org.welmevex.trace.tools.stubs;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.welmevex.traceino.core.api.evaluation.custom.AbstractCustomPropertyFilter;

public class MinimumPriorityFilter extends AbstractCustomPropertyFilter {

	@Override
	public String getPropertyName() {
		return "Minimum priority";
	}

	@Override
	public int getPropertyType() {
		return 3;
	}

	@Override
	public boolean accept(EObject element, Object value) {
		EStructuralFeature priority = element.eClass().getEStructuralFeature("priority");
		return priority != null && ((Integer) element.eGet(priority)) >= (Integer) value;
	}

}
