package org.welmevex.model.tcore;

import org.eclipse.emf.ecore.EClass;

/**
 * A trace type: an EClass whose TReferences are the ends of the trace.
 */
public interface TTrace extends EClass {

	String getDescription();

}
