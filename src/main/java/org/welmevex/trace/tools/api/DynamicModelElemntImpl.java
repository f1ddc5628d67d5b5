/*
 * Subclass of EMF's EModelElementImpl that adds no members of its own.
 */
package org.welmevex.trace.tools.api;

import org.eclipse.emf.ecore.impl.EModelElementImpl;

public class DynamicModelElemntImpl extends EModelElementImpl {

}
