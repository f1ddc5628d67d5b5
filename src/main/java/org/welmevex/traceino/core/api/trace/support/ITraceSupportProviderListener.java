package org.welmevex.traceino.core.api.trace.support;

import org.eclipse.emf.common.util.URI;

/**
 * Told before and after the provider loads a resource; may be called from any thread.
 */
public interface ITraceSupportProviderListener {

	void notifyResourceLoad(URI resourceURI);

	void notifyResourceLoaded(URI resourceURI);

}
