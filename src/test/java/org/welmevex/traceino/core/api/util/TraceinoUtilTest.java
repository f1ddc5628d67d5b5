/*
 * Checks TraceinoUtil's helpers against a demo workspace that Workbench copies, covering wildcard
 * matching, plural labels, trace completeness, trace references by type, trace equality and
 * element labels. loadSample runs once before all tests and fills the static fields that the tests
 * share: a provider whose resource set holds the demo models, the requirements package and the
 * Satisfies trace type. traces and names turn the loaded trace contents and reference sets into
 * values that plain assertions can compare.
 */
package org.welmevex.traceino.core.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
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
import org.welmevex.traceino.core.api.trace.support.WorkspaceTraceSupportProvider;

class TraceinoUtilTest {

	private static WorkspaceTraceSupportProvider provider;

	private static EPackage requirements;

	private static TTrace satisfies;

	@BeforeAll
	static void loadSample() throws Exception {
		// The property points to a fresh copy of the sample and is set before any provider is
		// built, including the second provider built in tracesEqualTheirReloadedCopiesOnly.
		System.setProperty("traceino.workspace", Workbench.copyWorkspace().toString());
		provider = new WorkspaceTraceSupportProvider();
		// Called for its effect: the registry lookups below come after it and expect the demo
		// packages to be registered.
		provider.getResourceSet();
		requirements = EPackage.Registry.INSTANCE.getEPackage("http://www.welmevex.org/demo/requirements");
		satisfies = (TTrace) EPackage.Registry.INSTANCE.getEPackage("http://www.welmevex.org/demo/satisfies").getEClassifier("Satisfies");
	}

	/**
	 * With loadOnDemand false, EMF returns null for a resource that is not yet in the set, so this
	 * relies on the given provider having already loaded traces.xmi.
	 */
	private static List<EObject> traces(WorkspaceTraceSupportProvider loaded) {
		return loaded.getResourceSet().getResource(URI.createPlatformResourceURI("/demo/traces.xmi", true), false).getContents();
	}

	/**
	 * Keeps the set's iteration order, and the assertions compare ordered lists, so they rely on
	 * the returned sets keeping declaration order.
	 */
	private static List<String> names(Set<TReference> references) {
		return references.stream().map(TReference::getName).collect(Collectors.toList());
	}

	@Test
	void wildcardsMatchAnywhereIgnoringCaseAndTakeOtherCharactersLiterally() {
		// A pattern matches anywhere in the text, ignoring case. "?" stands for exactly one
		// character, so "comp?c1" fails: after "Comp" comes "onent C1", not one character and then
		// "C1". A "." matches only a literal dot.
		assertTrue(TraceinoUtil.matchesUsingWildcard("Component C1", "c1"));
		assertTrue(TraceinoUtil.matchesUsingWildcard("Component C1", "comp*c?"));
		assertFalse(TraceinoUtil.matchesUsingWildcard("Component C1", "comp?c1"));
		assertFalse(TraceinoUtil.matchesUsingWildcard("R21", "R.1"));
		assertTrue(TraceinoUtil.matchesUsingWildcard("R.1", "R.1"));
	}

	@Test
	void pluralLabelsFollowEnglishEndings() {
		// Endings are handled as follows: a consonant plus "y" becomes "ies", while "key" keeps
		// its "y". "x", "ch" and "ss" take "es". The flag capitalises the first letter.
		assertEquals("Requirements", TraceinoUtil.createPluralLabel("requirement", true));
		assertEquals("priorities", TraceinoUtil.createPluralLabel("priority", false));
		assertEquals("keys", TraceinoUtil.createPluralLabel("key", false));
		assertEquals("Boxes", TraceinoUtil.createPluralLabel("box", true));
		assertEquals("matches", TraceinoUtil.createPluralLabel("match", false));
		assertEquals("classes", TraceinoUtil.createPluralLabel("class", false));
	}

	@Test
	void completenessFollowsTheReferenceBounds() {
		EObject trace = EcoreUtil.create(satisfies);
		TReference requirement = (TReference) satisfies.getEStructuralFeature("requirement");
		TReference component = (TReference) satisfies.getEStructuralFeature("component");
		EObject sample = traces(provider).get(0);
		assertFalse(TraceinoUtil.isTraceReferenceComplete(trace, requirement));
		// The first sample trace links two requirements (R1 and R2, as its label shows), which is
		// enough to complete this reference.
		trace.eSet(requirement, TraceinoUtil.getTraceReferenceLinkedElements(sample, requirement));
		assertTrue(TraceinoUtil.isTraceReferenceComplete(trace, requirement));
		// The whole trace is complete only when each of its references is, and component is still
		// unset.
		assertFalse(TraceinoUtil.isTraceComplete(trace));
		trace.eSet(component, sample.eGet(component));
		assertTrue(TraceinoUtil.isTraceComplete(trace));
		assertEquals(2, TraceinoUtil.getTraceReferenceLinkedElements(trace, requirement).size());
		assertEquals(1, TraceinoUtil.getTraceReferenceLinkedElements(trace, component).size());
	}

	@Test
	void referencesOfATypeIncludeThoseTypedBySuperTypes() {
		EClass safetyRequirement = (EClass) requirements.getEClassifier("SafetyRequirement");
		assertEquals(Arrays.asList("requirement", "component"), names(TraceinoUtil.getAllTraceReferences(satisfies)));
		// The requirement reference is returned because SafetyRequirement is a subclass of the
		// type it references. RequirementsModel is unrelated, so it gives an empty result.
		assertEquals(Arrays.asList("requirement"), names(TraceinoUtil.getTraceReferencesOfType(satisfies, safetyRequirement)));
		assertEquals(Collections.emptyList(), names(TraceinoUtil.getTraceReferencesOfType(satisfies, (EClass) requirements.getEClassifier("RequirementsModel"))));
		assertEquals(Arrays.asList("component"),
				names(TraceinoUtil.getAllTraceReferencesExceptTypes(satisfies, Collections.singleton((EClass) requirements.getEClassifier("Requirement")))));
		assertEquals(Arrays.asList(safetyRequirement), Arrays.asList(TraceinoUtil.getAllKnownSubclasses((EClass) requirements.getEClassifier("Requirement")).toArray()));
	}

	@Test
	void tracesEqualTheirReloadedCopiesOnly() {
		// A second provider loads the same workspace into its own resource set, so it yields
		// distinct objects with equal content.
		WorkspaceTraceSupportProvider reloaded = new WorkspaceTraceSupportProvider();
		EObject first = traces(provider).get(0);
		EObject reloadedFirst = traces(reloaded).get(0);
		assertTrue(first != reloadedFirst);
		// Equality is decided by what the traces link, not by identity: the second trace and an
		// empty trace both differ from the first.
		assertTrue(TraceinoUtil.tracesEqual(first, reloadedFirst));
		assertFalse(TraceinoUtil.tracesEqual(first, traces(reloaded).get(1)));
		assertFalse(TraceinoUtil.tracesEqual(first, EcoreUtil.create(satisfies)));
	}

	@Test
	void labelsComeFromTheElementsNamesAndTypes() {
		EObject trace = traces(provider).get(0);
		// The trace type name comes first, then each linked element's label, joined by " - ".
		assertEquals("Satisfies: Requirement R1 - Requirement R2 - Component C1", TraceinoUtil.getTraceLabel(trace));
		// R3 is the third child of the root of requirements.xmi.
		EObject r3 = ((Resource) provider.getResourceSet().getResource(URI.createPlatformResourceURI("/demo/requirements.xmi", true), false)).getContents().get(0).eContents().get(2);
		assertEquals("R3", TraceinoUtil.getElementLabel(r3, false, false));
		// The first flag prefixes the type name, and the second prefixes the container's label
		// followed by "::".
		assertEquals("RequirementsModel Brake system requirements::SafetyRequirement R3", TraceinoUtil.getElementLabel(r3, true, true));
		// An element with no name set gives only its type name.
		assertEquals("Requirement", TraceinoUtil.getElementLabel(EcoreUtil.create((EClass) requirements.getEClassifier("Requirement")), true, false));
	}

}
