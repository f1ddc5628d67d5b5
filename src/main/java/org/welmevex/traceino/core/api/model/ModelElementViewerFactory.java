/*
 * Lazily created singleton that maps file extensions to viewer classes. createViewer builds the
 * matching class by reflection and hands it the label provider.
 */
package org.welmevex.traceino.core.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the label provider and the element viewer for a model file extension. The viewer
 * registered for null serves every extension that has none of its own.
 */
public class ModelElementViewerFactory {

	private static ModelElementViewerFactory _instance;

	private final IModelLabelProvider defaultLabelProvider = new EcoreModelLabelProvider();

	private final Map<String, Class<? extends AbstractModelElementViewer>> viewers = new HashMap<String, Class<? extends AbstractModelElementViewer>>();

	public static ModelElementViewerFactory getInstance() {
		if (_instance == null) {
			_instance = new ModelElementViewerFactory();
		}
		return _instance;
	}

	/**
	 * The extension is ignored: every caller gets the one shared EcoreModelLabelProvider.
	 */
	public IModelLabelProvider getLabelProvider(String fileExtension) {
		return defaultLabelProvider;
	}

	public void registerViewer(String fileExtension, Class<? extends AbstractModelElementViewer> viewerClass) {
		viewers.put(fileExtension, viewerClass);
	}

	public AbstractModelElementViewer createViewer(String fileExtension) {
		// containsKey, not a null check, decides the match, so an extension registered with a null
		// class does not fall back and ends in the exception below.
		Class<? extends AbstractModelElementViewer> viewerClass = viewers.containsKey(fileExtension) ? viewers.get(fileExtension) : viewers.get(null);
		if (viewerClass == null) {
			throw new RuntimeException("No model element viewer registered for: " + fileExtension);
		}
		try {
			// Needs a no-argument constructor; any reflective failure is rethrown unchecked.
			AbstractModelElementViewer viewer = viewerClass.getDeclaredConstructor().newInstance();
			viewer.setLabelProvider(getLabelProvider(fileExtension));
			return viewer;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

}
