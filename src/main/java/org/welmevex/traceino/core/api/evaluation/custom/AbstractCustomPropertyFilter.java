package org.welmevex.traceino.core.api.evaluation.custom;

import org.eclipse.emf.ecore.EObject;

/**
 * A named property by which candidate elements of a type can be filtered. Property types: 1
 * boolean, 2 text, 3 integer.
 */
public abstract class AbstractCustomPropertyFilter {

	public abstract String getPropertyName();

	public abstract int getPropertyType();

	public abstract boolean accept(EObject element, Object value);

}
