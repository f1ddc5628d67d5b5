package org.welmevex.traceino.core.api.trace.support;

/**
 * Hands out the one trace support provider, so that all views share its listeners and loaded
 * models.
 */
public class TraceSupportProviderFactory {

	private static TraceSupportProviderFactory _instance;

	private AbstractTraceSupportProvider provider;

	public static TraceSupportProviderFactory getInstance() {
		if (_instance == null) {
			_instance = new TraceSupportProviderFactory();
		}
		return _instance;
	}

	public synchronized AbstractTraceSupportProvider createTraceSupportProvider() {
		if (provider == null) {
			provider = new WorkspaceTraceSupportProvider();
		}
		return provider;
	}

}
