/*
 * Exposes the EMF object an item wraps; callers treat null as none.
 */
package org.welmevex.trace.tools.api;

import org.eclipse.emf.ecore.EObject;

public interface IModelElementAdapter {

	public EObject getAdaptedElement();

}
