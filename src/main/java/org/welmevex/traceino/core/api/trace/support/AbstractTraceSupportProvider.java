package org.welmevex.traceino.core.api.trace.support;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.traceino.core.api.evaluation.EvaluationException;

/**
 * Finds, stores and deletes traces, and the models and elements they link.
 */
public abstract class AbstractTraceSupportProvider {

	private final List<ITraceSupportProviderListener> listeners = new CopyOnWriteArrayList<ITraceSupportProviderListener>();

	public void addListener(ITraceSupportProviderListener listener) {
		listeners.add(listener);
	}

	protected void fireResourceLoad(URI resourceURI) {
		for (ITraceSupportProviderListener listener : listeners) {
			listener.notifyResourceLoad(resourceURI);
		}
	}

	protected void fireResourceLoaded(URI resourceURI) {
		for (ITraceSupportProviderListener listener : listeners) {
			listener.notifyResourceLoaded(resourceURI);
		}
	}

	/**
	 * The trace types with a reference that the given type can fill.
	 */
	public abstract TTrace[] getTraceLinks(EClass type) throws TraceException;

	public abstract EObject[] getTracesToElement(EObject element) throws TraceException;

	/**
	 * The models whose elements are instances of the given metamodel.
	 */
	public abstract Resource[] getModels(Resource metaModel) throws TraceException;

	/**
	 * The elements of the models that the reference can link, narrowed by the options
	 * "filterCProperties" and "filterConstraintLang" with "filterConstraint".
	 */
	public abstract EObject[] getModelElements(TReference reference, Resource[] models, Map<String, Object> options) throws EvaluationException;

	public abstract void saveTrace(EObject trace) throws TraceException;

	public abstract void deleteTrace(EObject trace) throws TraceException;

}
