/*
 * Lists the trace references tied to one fixed EClass, ignoring the viewer input. Each call asks a
 * newly created trace-support provider for the trace links of that class. From each trace it
 * collects the references that exclude the class, or all of the trace's references when that
 * exclusion leaves none.
 */
package org.welmevex.trace.tools.views.elements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.traceino.core.api.trace.support.AbstractTraceSupportProvider;
import org.welmevex.traceino.core.api.trace.support.TraceException;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * Provides a content provider for the trace references of a selected element in the
 * {@link ElementsView}.
 * 
 * 
 */

public class MetaElementsViewContentProvider implements IStructuredContentProvider{
	
	/**
	 * When this is null, getElements returns an empty array without contacting any trace provider.
	 */
	private final EClass selectedType;
	
	public MetaElementsViewContentProvider(EClass selectedType){
		this.selectedType = selectedType;
	}

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object[] getElements(Object parent) {
		if(selectedType == null){
			return new Object[0];
		}
		// A provider is created on every call, so nothing is cached between refreshes.
		AbstractTraceSupportProvider traceProvider = TraceSupportProviderFactory.getInstance().createTraceSupportProvider();
		TTrace[] traceTypes;
		try {
			traceTypes = traceProvider.getTraceLinks(selectedType);
		} catch (TraceException e) {
			// The checked TraceException is rethrown unchecked, so a lookup failure propagates out
			// of the viewer refresh.
			throw new RuntimeException(e);
		}

		// A list rather than a set, so a reference returned for two traces appears twice.
		List<TReference> references = new ArrayList<TReference>();
		Set<EClass> excludeTypes = new HashSet<EClass>();
		excludeTypes.add(selectedType);
		for(TTrace traceType:traceTypes) {
			Set<TReference> tReferences = TraceinoUtil.getAllTraceReferencesExceptTypes(traceType, excludeTypes);
			// Fallback: when the exclusion leaves a trace with no references, all of its
			// references are added, so no trace is dropped from the list.
			if(!tReferences.isEmpty()){
				for(TReference reference:tReferences){
					references.add(reference);
				}
			} else {
				references.addAll(TraceinoUtil.getAllTraceReferences(traceType));
			}
		}
		// The typed array lets MetaElementsComparator cast every row to TReference.
		return references.toArray(new TReference[references.size()]);
	}	
}
