package org.welmevex.trace.tools.api;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.welmevex.traceino.core.api.browsing.IModelElementBrowser;
import org.welmevex.traceino.core.api.browsing.ModelElementBrowserFactory;
import org.welmevex.traceino.core.api.editor.AbstractModelEditor;
import org.welmevex.traceino.core.api.editor.ToolAdapterFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * Component responsible for observing the installed model editors and the
 * trace selections. When a selection changes this class immediately notifies
 * all its observers, passing the type of the changed selection as the
 * notification parameter.
 * 
 * 
 */
public class SelectionDispatcher extends Observable implements Observer {
	/**
	 * These values are the notification arguments sent to observers. Observers match them with
	 * equals, so each value must stay distinct.
	 */
	public static final Integer SELECTED_EDITOR_ELEMENT = 1;

	public static final Integer SELECTED_TRACE = 2;

	public static final Integer SELECTED_TRACE_SET = 3;

	public static final Integer SELECTED_ELEMENT_DOUBLE_CLICK = 4;

	// singleton
	private static SelectionDispatcher _instance;

	/**
	 * Reference to current selected element in newly active model editor
	 */
	private EObject selectedElement;

	/**
	 * Reference to current set of traces to a selected element in a newly
	 * active model editor
	 */
	private Set<EObject> selectedTraceSet;

	/**
	 * Reference to current selected trace in the trace trees
	 */
	private EObject selectedTrace;

	/**
	 * Reference to a selected element that has been double clicked in
	 * traceability tool view
	 */
	private EObject doubleClickedElement;

	/**
	 * Currently active model editor
	 */
	private AbstractModelEditor activeEditor;

	private SelectionDispatcher() {
		initialize();
	}

	/**
	 * Lazy and unsynchronized, so this expects calls from a single thread. Only editors installed
	 * when the first instance is created get this dispatcher as observer.
	 */
	public static SelectionDispatcher getInstance() {
		if (_instance == null) {
			_instance = new SelectionDispatcher();
		}
		return _instance;
	}

	private void initialize() {
		// register itself as observer on all installed model editors
		Map<String, AbstractModelEditor> editors = ToolAdapterFactory
				.getInstance().getInstalledModelEditors();
		for (AbstractModelEditor editor : editors.values()) {
			editor.addObserver(this);
		}
	}

	/**
	 * java.util.Observable delivers nothing unless the changed flag is set, so setChanged must
	 * come before every notifyObservers.
	 */
	private void _notifyObservers(Integer selectionType) {
		setChanged();
		notifyObservers(selectionType);
		// reset changed state after notification is sent
		clearChanged();
	}

	public EObject getSelectedElement() {
		return this.selectedElement;
	}

	/**
	 * Notifies the observers again about the current editor element
	 * selection.
	 */
	public void reselectElement() {
		_notifyObservers(SelectionDispatcher.SELECTED_EDITOR_ELEMENT);
	}

	public Set<EObject> getSelectedTraceSet() {
		return this.selectedTraceSet;
	}

	public void setSelectedTraceSet(Set<EObject> selectedTraceSet) {
		// Going from null to null is silent. Any other call notifies, even one that repeats the
		// same set.
		if ((this.selectedTraceSet == null) && (selectedTraceSet == null)) {
			return;
		}
		this.selectedTraceSet = selectedTraceSet;
		_notifyObservers(SelectionDispatcher.SELECTED_TRACE_SET);
		// Clearing the set also clears the trace. Observers then get SELECTED_TRACE_SET followed
		// by SELECTED_TRACE.
		if (selectedTraceSet == null) {
			setSelectedTrace(null);
		}
	}

	public EObject getSelectedTrace() {
		return this.selectedTrace;
	}

	public void setSelectedTrace(EObject selectedTrace) {
		// Null is accepted and clears the trace. A non-trace throws before any state changes or
		// observers are told.
		if ((selectedTrace != null) && (!TraceinoUtil.isTrace(selectedTrace))) {
			throw new RuntimeException("Element is not a trace: "
					+ selectedTrace);
		}
		this.selectedTrace = selectedTrace;
		_notifyObservers(SelectionDispatcher.SELECTED_TRACE);
	}

	/**
	 * Registered in all model editors. Once it is notified about changed
	 * editor's model selection, it queries the new edited EObject and triggers
	 * the observers.
	 */
	@Override
	public void update(Observable obs, Object editor) {
		// Editors pass themselves as the argument. Any other argument keeps the previous editor
		// and element, but observers are still notified.
		if (editor instanceof AbstractModelEditor) {
			this.activeEditor = (AbstractModelEditor) editor;
			this.selectedElement = this.activeEditor.getSelectedElement();
		} else {
			System.err
					.println("No model editor provided in observation event");
		}
		_notifyObservers(SelectionDispatcher.SELECTED_EDITOR_ELEMENT);
	}

	public AbstractModelEditor getActiveEditor() {
		return this.activeEditor;
	}

	/**
	 * Used to communicate with the model editors if user performs double click
	 * element in the traceability tool UI in order to navigate to the double
	 * clicked element.
	 */
	public void setDoubleClickElement(EObject element) {
		this.doubleClickedElement = element;
		// delegate to model editor helper
		String modelExtension = element.eResource().getURI().fileExtension();
		IModelElementBrowser browser = ModelElementBrowserFactory.getInstance()
				.getBrowser(modelExtension);
		if (browser != null) {
			browser.navigateToElement(element);
		}
	}
}
