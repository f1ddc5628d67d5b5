/*
 * Loads a copy of the sample workspace, plus one file that is not valid XMI, through one
 * WorkspaceTraceSupportProvider that all the tests share. A listener records each load
 * notification in order. The tests then check the load order and which resources were kept. They
 * also check trace-link and candidate lookup with subtypes, models found by metamodel namespace,
 * and traces that link an element. Finally they check that saving and deleting a trace rewrite
 * traces.xmi, and that a property filter applies only when it is given a value.
 */
package org.welmevex.traceino.core.api.trace.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welmevex.model.tcore.TReference;
import org.welmevex.model.tcore.TTrace;
import org.welmevex.trace.tools.Workbench;
import org.welmevex.trace.tools.stubs.MinimumPriorityFilter;
import org.welmevex.traceino.core.api.evaluation.custom.CustomPropertyFilterFactory;

class WorkspaceTraceSupportProviderTest {

	/**
	 * Filled by the listener in the order the provider reports loads; the first test reads its
	 * first eight entries.
	 */
	private static final List<String> notifications = new ArrayList<String>();

	private static Path workspace;

	private static WorkspaceTraceSupportProvider provider;

	private static EPackage requirements;

	private static TTrace satisfies;

	@BeforeAll
	static void loadSampleWithABrokenFile() throws Exception {
		workspace = Workbench.copyWorkspace();
		// Written before the provider is created, so it is part of the workspace the provider
		// loads.
		Files.write(workspace.resolve("demo/broken.xmi"), "<not xmi".getBytes("UTF-8"));
		// Set before the provider is created, as Workbench.open also does, so the provider works
		// on this copy.
		System.setProperty("traceino.workspace", workspace.toString());
		provider = new WorkspaceTraceSupportProvider();
		provider.addListener(new ITraceSupportProviderListener() {
			@Override
			public void notifyResourceLoad(URI resourceURI) {
				notifications.add("load " + resourceURI.lastSegment());
			}

			@Override
			public void notifyResourceLoaded(URI resourceURI) {
				notifications.add("loaded " + resourceURI.lastSegment());
			}
		});
		// Called for its effect: the lookups below expect the demo packages to be in the global
		// registry once it returns.
		provider.getResourceSet();
		requirements = EPackage.Registry.INSTANCE.getEPackage("http://www.welmevex.org/demo/requirements");
		satisfies = (TTrace) EPackage.Registry.INSTANCE.getEPackage("http://www.welmevex.org/demo/satisfies").getEClassifier("Satisfies");
	}

	private static Resource resource(String fileName) {
		return provider.getResourceSet().getResource(URI.createPlatformResourceURI("/demo/" + fileName, true), false);
	}

	private static List<String> fileNames(Resource[] resources) {
		return Arrays.stream(resources).map(r -> r.getURI().lastSegment()).collect(Collectors.toList());
	}

	private static TReference reference(String name) {
		return (TReference) satisfies.getEStructuralFeature(name);
	}

	@Test
	void loadsMetamodelsFirstAndSkipsAFileThatDoesNotLoad() {
		// The three .ecore metamodels load before any model. broken.xmi still gets both a load and
		// a loaded notification, yet it is missing from the six resources kept afterwards.
		assertEquals(Arrays.asList("load components.ecore", "loaded components.ecore", "load requirements.ecore", "loaded requirements.ecore",
				"load satisfies.ecore", "loaded satisfies.ecore", "load broken.xmi", "loaded broken.xmi"), notifications.subList(0, 8));
		assertEquals(Arrays.asList("components.ecore", "requirements.ecore", "satisfies.ecore", "components.xmi", "requirements.xmi", "traces.xmi"),
				provider.getResourceSet().getResources().stream().map(r -> r.getURI().lastSegment()).collect(Collectors.toList()));
	}

	@Test
	void traceLinksAndCandidateElementsIncludeSubtypes() throws Exception {
		EClass safetyRequirement = (EClass) requirements.getEClassifier("SafetyRequirement");
		EPackage traceTypes = satisfies.getEPackage();
		// SafetyRequirement gets Satisfies and Refines, while Component gets Satisfies only, and
		// RequirementsModel gets none at all.
		assertArrayEquals(new Object[] { satisfies, traceTypes.getEClassifier("Refines") }, provider.getTraceLinks(safetyRequirement));
		assertArrayEquals(new Object[] { satisfies }, provider.getTraceLinks((EClass) EPackage.Registry.INSTANCE.getEPackage("http://www.welmevex.org/demo/components").getEClassifier("Component")));
		assertEquals(0, provider.getTraceLinks((EClass) requirements.getEClassifier("RequirementsModel")).length);

		// An empty options map means no property filters apply, so every matching element in
		// requirements.xmi is a candidate.
		EObject[] candidates = provider.getModelElements(reference("requirement"), new Resource[] { resource("requirements.xmi") },
				new HashMap<String, Object>());
		assertEquals(Arrays.asList("R1", "R2", "R3"), Arrays.stream(candidates).map(e -> e.eGet(e.eClass().getEStructuralFeature("name"))).collect(Collectors.toList()));
		// The third candidate is a SafetyRequirement, so instances of subtypes of the reference's
		// type are included.
		assertEquals(safetyRequirement, candidates[2].eClass());
	}

	@Test
	void modelsOfAMetamodelAreFoundByNamespace() throws Exception {
		// Only the model whose contents belong to the metamodel's namespace is returned, not every
		// model in the workspace.
		assertEquals(Arrays.asList("requirements.xmi"), fileNames(provider.getModels(resource("requirements.ecore"))));
		assertEquals(Arrays.asList("traces.xmi"), fileNames(provider.getModels(resource("satisfies.ecore"))));
	}

	@Test
	void tracesToAnElementAreThoseLinkingIt() throws Exception {
		// The second child of the root of requirements.xmi is linked by one trace, and the first
		// child by two.
		EObject r2 = resource("requirements.xmi").getContents().get(0).eContents().get(1);
		EObject[] traces = provider.getTracesToElement(r2);
		assertEquals(1, traces.length);
		assertEquals(2, provider.getTracesToElement(resource("requirements.xmi").getContents().get(0).eContents().get(0)).length);
	}

	@Test
	void savedTraceIsWrittenAndDeletedTraceRemoved() throws Exception {
		Resource traces = resource("traces.xmi");
		EObject trace = EcoreUtil.create(satisfies);
		traces.getContents().add(trace);
		trace.eSet(satisfies.getEStructuralFeature("tdescription"), "added by test");
		trace.eSet(reference("requirement"), Collections.singletonList(resource("requirements.xmi").getContents().get(0).eContents().get(2)));
		provider.saveTrace(trace);
		String saved = new String(Files.readAllBytes(workspace.resolve("demo/traces.xmi")), "UTF-8");
		assertTrue(saved.contains("<satisfies:Satisfies tdescription=\"added by test\">\n    <requirement href=\"requirements.xmi#//@requirements.2\"/>"), saved);

		provider.deleteTrace(trace);
		assertFalse(traces.getContents().contains(trace));
		// Deleting must also rewrite the file on disk, not only remove the trace from the
		// resource.
		assertFalse(new String(Files.readAllBytes(workspace.resolve("demo/traces.xmi")), "UTF-8").contains("added by test"));
	}

	@Test
	void propertyFilterAppliesOnlyWithAValueForIt() throws Exception {
		// Registered under "Requirement" and looked up through the global factory, so it applies
		// to the candidates of the requirement reference.
		CustomPropertyFilterFactory.getInstance().registerFilter("Requirement",
				new MinimumPriorityFilter());
		Map<String, Object> options = new HashMap<String, Object>();
		Map<String, Object> values = new HashMap<String, Object>();
		options.put("filterCProperties", values);
		Resource[] models = { resource("requirements.xmi") };
		// Options carry a filterCProperties map, but there is no value for this filter yet, so all
		// three elements remain.
		assertEquals(3, provider.getModelElements(reference("requirement"), models, options).length);
		// The value is keyed by the filter's class name; with 2 set, one of the three candidates
		// is left out.
		values.put(MinimumPriorityFilter.class.getName(), 2);
		assertEquals(2, provider.getModelElements(reference("requirement"), models, options).length);
	}

}
