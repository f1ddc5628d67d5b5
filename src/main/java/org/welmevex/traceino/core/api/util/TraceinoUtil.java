package org.welmevex.traceino.core.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.traceino.core.api.model.IModelLabelProvider;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;

/**
 * Helpers on traces, trace types, labels and images.
 */
public final class TraceinoUtil {

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	private TraceinoUtil() {
	}

	public static boolean isTrace(EObject element) {
		return element.eClass() instanceof TTrace;
	}

	/**
	 * The references of the trace type and its super types, in declaration order.
	 */
	public static Set<TReference> getAllTraceReferences(TTrace trace) {
		Set<TReference> references = new LinkedHashSet<TReference>();
		for (EReference reference : trace.getEAllReferences()) {
			if (reference instanceof TReference) {
				references.add((TReference) reference);
			}
		}
		return references;
	}

	public static Set<TReference> getAllTraceReferencesExceptTypes(TTrace trace, Set<EClass> excludedTypes) {
		Set<TReference> references = getAllTraceReferences(trace);
		references.removeIf(reference -> excludedTypes.contains(reference.getEType()));
		return references;
	}

	/**
	 * The references that can link an element of the given type: typed by it or by one of its
	 * super types.
	 */
	public static Set<TReference> getTraceReferencesOfType(TTrace trace, EClass type) {
		Set<TReference> references = getAllTraceReferences(trace);
		references.removeIf(reference -> !(reference.getEType() instanceof EClass && ((EClass) reference.getEType()).isSuperTypeOf(type)));
		return references;
	}

	@SuppressWarnings("unchecked")
	public static Collection<EObject> getTraceReferenceLinkedElements(EObject trace, TReference reference) {
		Object value = trace.eGet(reference);
		List<EObject> elements = new ArrayList<EObject>();
		if (reference.isMany()) {
			elements.addAll((Collection<EObject>) value);
		} else if (value != null) {
			elements.add((EObject) value);
		}
		return elements;
	}

	/**
	 * Whether the number of linked elements lies within the reference's bounds (upper bound -1:
	 * unbounded).
	 */
	public static boolean isTraceReferenceComplete(EObject trace, TReference reference) {
		int count = getTraceReferenceLinkedElements(trace, reference).size();
		int upperBound = reference.getUpperBound();
		return count >= reference.getLowerBound() && (upperBound == ETypedElement.UNBOUNDED_MULTIPLICITY || count <= upperBound);
	}

	public static boolean isTraceComplete(EObject trace) {
		for (TReference reference : getAllTraceReferences((TTrace) trace.eClass())) {
			if (!isTraceReferenceComplete(trace, reference)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same trace type and, per reference, the same linked elements by URI, so that a reloaded
	 * copy of a trace equals the original.
	 */
	public static boolean tracesEqual(EObject trace1, EObject trace2) {
		EClass type1 = trace1.eClass();
		EClass type2 = trace2.eClass();
		if (!type1.getName().equals(type2.getName()) || !type1.getEPackage().getNsURI().equals(type2.getEPackage().getNsURI())) {
			return false;
		}
		for (TReference reference : getAllTraceReferences((TTrace) type1)) {
			EStructuralFeature other = type2.getEStructuralFeature(reference.getName());
			if (!(other instanceof TReference)
					|| !getURIs(getTraceReferenceLinkedElements(trace1, reference)).equals(getURIs(getTraceReferenceLinkedElements(trace2, (TReference) other)))) {
				return false;
			}
		}
		return true;
	}

	private static List<URI> getURIs(Collection<EObject> elements) {
		List<URI> uris = new ArrayList<URI>();
		for (EObject element : elements) {
			uris.add(EcoreUtil.getURI(element));
		}
		return uris;
	}

	public static String getElementLabel(EObject element, boolean includeType, boolean qualified) {
		Resource resource = element.eResource();
		IModelLabelProvider labelProvider = ModelElementViewerFactory.getInstance().getLabelProvider(resource != null ? resource.getURI().fileExtension() : null);
		Map<String, Object> displayOptions = new HashMap<String, Object>();
		displayOptions.put("includeType", includeType);
		if (qualified) {
			return labelProvider.getQualifiedName(element, displayOptions);
		}
		return labelProvider.getLabel(element, displayOptions);
	}

	/**
	 * The trace type's name and its linked elements, e.g. "Satisfies: Requirement R1 - Component
	 * C1".
	 */
	public static String getTraceLabel(EObject trace) {
		List<String> labels = new ArrayList<String>();
		for (TReference reference : getAllTraceReferences((TTrace) trace.eClass())) {
			for (EObject element : getTraceReferenceLinkedElements(trace, reference)) {
				labels.add(getElementLabel(element, true, false));
			}
		}
		return trace.eClass().getName() + ": " + joinStringCollection(labels, " - ");
	}

	public static void logTrace(EObject trace) {
		if (trace == null) {
			System.out.println("No trace set.");
		} else {
			System.out.println("Trace: " + getTraceLabel(trace));
		}
	}

	/**
	 * Case-insensitive match of a pattern anywhere in the text: '*' stands for any run of
	 * characters, '?' for one.
	 */
	public static boolean matchesUsingWildcard(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).find();
	}

	/**
	 * English plural of a name: "requirement" gives "requirements", "priority" "priorities",
	 * "box" "boxes".
	 */
	public static String createPluralLabel(String name, boolean upperCaseFirst) {
		String plural;
		if (name.matches(".*[^aeiou]y")) {
			plural = name.substring(0, name.length() - 1) + "ies";
		} else if (name.matches(".*(s|x|ch|sh)")) {
			plural = name + "es";
		} else {
			plural = name + "s";
		}
		return upperCaseFirst ? upperCaseFirst(plural) : plural;
	}

	public static String upperCaseFirst(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	public static String joinStringCollection(Collection<String> strings, String separator) {
		return String.join(separator, strings);
	}

	/**
	 * The trace type's "tdescription" feature, or null when it has none.
	 */
	public static EStructuralFeature getTraceDescriptionFeature(EObject trace) {
		return trace.eClass().getEStructuralFeature("tdescription");
	}

	/**
	 * Runs a change of the resource set's models.
	 */
	public static void executeOperationOnResourceSet(ResourceSet resourceSet, Runnable operation) throws Exception {
		operation.run();
	}

	public static boolean resourceSetContainsResourceWithURI(ResourceSet resourceSet, URI uri) {
		for (Resource resource : resourceSet.getResources()) {
			if (uri.equals(resource.getURI())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The classes having the given class as a super type, among the packages of the global
	 * registry and of the class's resource set.
	 */
	public static Set<EClass> getAllKnownSubclasses(EClass type) {
		Set<EPackage> packages = new LinkedHashSet<EPackage>();
		for (String nsURI : new ArrayList<String>(EPackage.Registry.INSTANCE.keySet())) {
			packages.add(EPackage.Registry.INSTANCE.getEPackage(nsURI));
		}
		if (type.eResource() != null && type.eResource().getResourceSet() != null) {
			for (Resource resource : type.eResource().getResourceSet().getResources()) {
				for (EObject root : resource.getContents()) {
					if (root instanceof EPackage) {
						packages.add((EPackage) root);
					}
				}
			}
		}
		Set<EClass> subclasses = new LinkedHashSet<EClass>();
		for (EPackage ePackage : packages) {
			for (EClassifier classifier : ePackage.getEClassifiers()) {
				if (classifier instanceof EClass && ((EClass) classifier).getEAllSuperTypes().contains(type)) {
					subclasses.add((EClass) classifier);
				}
			}
		}
		return subclasses;
	}

	/**
	 * The image at the class's resource path, loaded once; null when there is none.
	 */
	public static Image getImage(String path, Class<?> c) {
		synchronized (IMAGES) {
			if (!IMAGES.containsKey(path)) {
				Image image = null;
				try (InputStream stream = c.getResourceAsStream(path)) {
					if (stream != null) {
						image = new Image(Display.getDefault(), stream);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				IMAGES.put(path, image);
			}
			return IMAGES.get(path);
		}
	}

}
