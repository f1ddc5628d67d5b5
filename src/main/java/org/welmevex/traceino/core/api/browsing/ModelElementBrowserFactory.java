package org.welmevex.traceino.core.api.browsing;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the browser that navigates to elements of models with a given file extension.
 */
public class ModelElementBrowserFactory {

	private static ModelElementBrowserFactory _instance;

	private final Map<String, IModelElementBrowser> browsers = new HashMap<String, IModelElementBrowser>();

	public static ModelElementBrowserFactory getInstance() {
		if (_instance == null) {
			_instance = new ModelElementBrowserFactory();
		}
		return _instance;
	}

	/**
	 * Null when no browser is registered for the extension.
	 */
	public IModelElementBrowser getBrowser(String fileExtension) {
		return browsers.get(fileExtension);
	}

	public void registerBrowser(String fileExtension, IModelElementBrowser browser) {
		browsers.put(fileExtension, browser);
	}

}
