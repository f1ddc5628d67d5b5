/*
 * Lists the trace models shown for the chosen trace metamodel. First come the models the trace
 * support provider finds for the registered package's resource, then the models added with
 * addCreateTraceModel that it did not return. The viewer's input is ignored.
 */
package org.welmevex.trace.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.welmevex.traceino.core.api.trace.support.TraceException;
import org.welmevex.traceino.core.api.trace.support.TraceSupportProviderFactory;

/**
 * The trace models of one trace metamodel, plus the trace models created in the dialog.
 */
public class TraceModelViewContentProvider implements IStructuredContentProvider {

	private String traceMetaModelURI;

	private final List<Resource> createdTraceModels = new ArrayList<Resource>();

	public void setTraceMetaModelURI(String traceMetaModelURI) {
		this.traceMetaModelURI = traceMetaModelURI;
	}

	public void addCreateTraceModel(Resource traceModel) {
		createdTraceModels.add(traceModel);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// With no metamodel chosen, nothing is listed, not even the created models.
		if (traceMetaModelURI == null) {
			return new Object[0];
		}
		List<Resource> models = new ArrayList<Resource>();
		EPackage traceMetaModel = EPackage.Registry.INSTANCE.getEPackage(traceMetaModelURI);
		// If no package is registered under the URI, only the created models are listed.
		if (traceMetaModel != null) {
			try {
				models.addAll(Arrays.asList(TraceSupportProviderFactory.getInstance().createTraceSupportProvider().getModels(traceMetaModel.eResource())));
			} catch (TraceException e) {
				// Wrapped because getElements cannot throw a checked exception.
				throw new RuntimeException(e);
			}
		}
		for (Resource created : createdTraceModels) {
			if (!models.contains(created)) {
				models.add(created);
			}
		}
		return models.toArray();
	}

}
