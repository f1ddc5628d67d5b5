package org.welmevex.traceino.core.api.editor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the installed model editors by id. Editors must be installed before the selection
 * dispatcher is first created.
 */
public class ToolAdapterFactory {

	private static ToolAdapterFactory _instance;

	private final Map<String, AbstractModelEditor> editors = new LinkedHashMap<String, AbstractModelEditor>();

	public static ToolAdapterFactory getInstance() {
		if (_instance == null) {
			_instance = new ToolAdapterFactory();
		}
		return _instance;
	}

	public Map<String, AbstractModelEditor> getInstalledModelEditors() {
		return editors;
	}

	public void installModelEditor(String id, AbstractModelEditor editor) {
		editors.put(id, editor);
	}

}
