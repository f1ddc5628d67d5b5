package org.welmevex.model.tcore;

import org.eclipse.emf.ecore.EReference;

/**
 * One end of a trace type, contained in its TTrace.
 */
public interface TReference extends EReference {

}
