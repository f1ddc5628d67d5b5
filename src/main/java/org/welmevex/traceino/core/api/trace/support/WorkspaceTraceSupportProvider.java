/*
 * Keeps one EMF resource set holding the workspace files and answers trace queries by walking all
 * contents of its resources. The set is built by the first getResourceSet call, which queries over
 * all files reach through getLoadedResources. getResourceSet and every query, save and delete are
 * synchronized on the provider, so they do not interleave with each other or with the first load.
 * Saving writes back the whole resource that holds a trace.
 */
package org.welmevex.traceino.core.api.trace.support;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.model.tcore.TcorePackage;
import org.welmevex.traceino.core.api.evaluation.EvaluationException;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluatorFactory;
import org.welmevex.traceino.core.api.evaluation.constraint.IConstraintEvaluator;
import org.welmevex.traceino.core.api.evaluation.constraint.IExpression;
import org.welmevex.traceino.core.api.evaluation.custom.AbstractCustomPropertyFilter;
import org.welmevex.traceino.core.api.evaluation.custom.CustomPropertyFilterFactory;
import org.welmevex.traceino.core.api.util.TraceinoUtil;

/**
 * Trace support over a workspace folder (system property "traceino.workspace", by default the
 * working directory) whose files are addressed as platform:/resource/... URIs. On first use it
 * loads every .ecore file, registering its packages, then every other file.
 */
public class WorkspaceTraceSupportProvider extends AbstractTraceSupportProvider {

	/**
	 * Null until the first getResourceSet call. load assigns it before reading any file, so even a
	 * failed workspace walk leaves a set in place.
	 */
	private ResourceSet resourceSet;

	public synchronized ResourceSet getResourceSet() {
		if (resourceSet == null) {
			load();
		}
		return resourceSet;
	}

	private void load() {
		// Registers the trace metamodel globally first, so trace files using its namespace can be
		// parsed.
		EPackage.Registry.INSTANCE.put(TcorePackage.NS_URI, TcorePackage.eINSTANCE);
		File workspace = new File(System.getProperty("traceino.workspace", System.getProperty("user.dir"))).getAbsoluteFile();
		resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
		// Maps the platform:/resource/ prefix onto the workspace folder, so
		// platform:/resource/models/a.xmi is read from <workspace>/models/a.xmi.
		resourceSet.getURIConverter().getURIMap().put(URI.createPlatformResourceURI("/", true), URI.createFileURI(workspace.getPath() + File.separator));

		List<String> paths;
		try (Stream<Path> files = Files.walk(workspace.toPath())) {
			// Paths are made relative with '/' separators, as platform URIs need, and sorted so
			// files load in the same order on each run.
			paths = files.filter(Files::isRegularFile).map(p -> workspace.toPath().relativize(p).toString().replace(File.separatorChar, '/')).sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			// On a walk failure the set stays empty, and since it is no longer null it is not
			// loaded again.
			System.err.println("Cannot read workspace " + workspace + ": " + e);
			return;
		}
		// The first pass loads metamodels only, so their packages are in the global registry
		// before any instance file that refers to their namespace is read.
		for (String path : paths) {
			if (path.endsWith(".ecore")) {
				Resource resource = loadResource(path);
				if (resource != null) {
					for (EObject root : resource.getContents()) {
						if (root instanceof EPackage) {
							// Only the root packages of each .ecore file are registered under
							// their nsURI. A later file with the same nsURI replaces an earlier
							// one.
							EPackage.Registry.INSTANCE.put(((EPackage) root).getNsURI(), root);
						}
					}
				}
			}
		}
		for (String path : paths) {
			if (!path.endsWith(".ecore")) {
				loadResource(path);
			}
		}
	}

	/**
	 * Listeners get a load event before each attempt and, through finally, a loaded event after
	 * it, whether it failed or not. A file that fails to parse is removed from the set and null is
	 * returned, so no half-loaded resource stays behind.
	 */
	private Resource loadResource(String path) {
		URI uri = URI.createPlatformResourceURI(path, true);
		fireResourceLoad(uri);
		try {
			return resourceSet.getResource(uri, true);
		} catch (RuntimeException e) {
			System.err.println("Skipping " + uri + ": " + e.getMessage());
			Resource failed = resourceSet.getResource(uri, false);
			if (failed != null) {
				resourceSet.getResources().remove(failed);
			}
			return null;
		} finally {
			fireResourceLoaded(uri);
		}
	}

	private List<Resource> getLoadedResources() {
		// Copies the list, since resolving cross-file proxies while walking contents can load
		// resources and add them to the set.
		return new ArrayList<Resource>(getResourceSet().getResources());
	}

	@Override
	public synchronized TTrace[] getTraceLinks(EClass type) throws TraceException {
		// Trace types are TTrace classes found anywhere in the loaded files. The linked set drops
		// a type seen twice and keeps the order in which types were first found.
		Set<TTrace> traceTypes = new LinkedHashSet<TTrace>();
		for (Resource resource : getLoadedResources()) {
			TreeIterator<EObject> contents = resource.getAllContents();
			while (contents.hasNext()) {
				EObject object = contents.next();
				if (object instanceof TTrace && !TraceinoUtil.getTraceReferencesOfType((TTrace) object, type).isEmpty()) {
					traceTypes.add((TTrace) object);
				}
			}
		}
		return traceTypes.toArray(new TTrace[traceTypes.size()]);
	}

	@Override
	public synchronized EObject[] getTracesToElement(EObject element) throws TraceException {
		List<EObject> traces = new ArrayList<EObject>();
		for (Resource resource : getLoadedResources()) {
			TreeIterator<EObject> contents = resource.getAllContents();
			while (contents.hasNext()) {
				EObject object = contents.next();
				// An instance is a trace when its class is a TTrace. The break adds it once,
				// however many of its references link the element.
				if (TraceinoUtil.isTrace(object)) {
					for (TReference reference : TraceinoUtil.getAllTraceReferences((TTrace) object.eClass())) {
						if (TraceinoUtil.getTraceReferenceLinkedElements(object, reference).contains(element)) {
							traces.add(object);
							break;
						}
					}
				}
			}
		}
		return traces.toArray(new EObject[traces.size()]);
	}

	@Override
	public synchronized Resource[] getModels(Resource metaModel) throws TraceException {
		// Collects the nsURIs of all packages in the metamodel, nested ones included, since
		// getAllContents walks the whole tree.
		Set<String> nsURIs = new HashSet<String>();
		TreeIterator<EObject> metaModelContents = metaModel.getAllContents();
		while (metaModelContents.hasNext()) {
			EObject object = metaModelContents.next();
			if (object instanceof EPackage) {
				nsURIs.add(((EPackage) object).getNsURI());
			}
		}
		List<Resource> models = new ArrayList<Resource>();
		for (Resource resource : getLoadedResources()) {
			for (EObject root : resource.getContents()) {
				// A resource counts once when any root's class comes from one of those packages,
				// and the metamodel itself is left out. A metamodel declaring package "shop"
				// matches each file with a root shop element.
				if (resource != metaModel && nsURIs.contains(root.eClass().getEPackage().getNsURI())) {
					models.add(resource);
					break;
				}
			}
		}
		return models.toArray(new Resource[models.size()]);
	}

	@Override
	public synchronized EObject[] getModelElements(TReference reference, Resource[] models, Map<String, Object> options) throws EvaluationException {
		// The reference must be typed by an EClass. Elements of that class or any subclass are
		// gathered from each given model.
		EClass type = (EClass) reference.getEType();
		List<EObject> elements = new ArrayList<EObject>();
		for (Resource model : models) {
			TreeIterator<EObject> contents = model.getAllContents();
			while (contents.hasNext()) {
				EObject object = contents.next();
				if (type.isSuperTypeOf(object.eClass())) {
					elements.add(object);
				}
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> propertyValues = (Map<String, Object>) options.get("filterCProperties");
		if (propertyValues != null) {
			for (AbstractCustomPropertyFilter filter : CustomPropertyFilterFactory.getInstance().getCustomPropertyFiltersForType(type)) {
				if (propertyValues.containsKey(filter.getClass().getName())) {
					Object value = propertyValues.get(filter.getClass().getName());
					elements.removeIf(element -> !filter.accept(element, value));
				}
			}
		}

		String language = (String) options.get("filterConstraintLang");
		String constraint = (String) options.get("filterConstraint");
		// The constraint applies only when both language and text are given. It is parsed once
		// against the type and then evaluated on each remaining element.
		if (language != null && constraint != null) {
			IConstraintEvaluator evaluator = ConstraintEvaluatorFactory.getInstance().createEvaluator(language);
			IExpression expression = evaluator.createExpression(type, constraint);
			List<EObject> accepted = new ArrayList<EObject>();
			for (EObject element : elements) {
				if (evaluator.evaluateExpression(expression, element, false)) {
					accepted.add(element);
				}
			}
			elements = accepted;
		}
		return elements.toArray(new EObject[elements.size()]);
	}

	@Override
	public synchronized void saveTrace(EObject trace) throws TraceException {
		// Saves the whole resource holding the trace, including any other unsaved changes in it.
		save(trace.eResource());
	}

	@Override
	public synchronized void deleteTrace(EObject trace) throws TraceException {
		// The resource is taken before removal, because the removed trace no longer belongs to a
		// resource.
		Resource resource = trace.eResource();
		EcoreUtil.remove(trace);
		save(resource);
	}

	private void save(Resource resource) throws TraceException {
		try {
			// Null options means the resource's default save options. An IOException becomes a
			// TraceException that names the file.
			resource.save(null);
		} catch (IOException e) {
			throw new TraceException("Cannot save " + resource.getURI() + ": " + e.getMessage(), e);
		}
	}

}
