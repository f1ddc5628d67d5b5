/*
 * Moves the host tool to a given model element.
 */
package org.welmevex.traceino.core.api.browsing;

import org.eclipse.emf.ecore.EObject;

public interface IModelElementBrowser {

	void navigateToElement(EObject element);

}
