/*
 * Checks three factories reached through getInstance. An unknown constraint language fails with a
 * fixed message. A property filter registered for a class name also applies to that class's
 * subclasses. A viewer registered under a null extension is the fallback for any extension, while
 * browsers have no such fallback.
 */
package org.welmevex.traceino.core.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.jupiter.api.Test;
import org.welmevex.trace.tools.model.api.DefaultEcoreModelElementViewer;
import org.welmevex.trace.tools.model.api.DefaultGraphModelElementViewer;
import org.welmevex.trace.tools.stubs.MinimumPriorityFilter;
import org.welmevex.traceino.core.api.browsing.ModelElementBrowserFactory;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluationException;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluatorFactory;
import org.welmevex.traceino.core.api.evaluation.custom.CustomPropertyFilterFactory;
import org.welmevex.traceino.core.api.model.ModelElementViewerFactory;

class FactoriesTest {

	@Test
	void unknownConstraintLanguageIsRefusedWithItsMessage() {
		ConstraintEvaluationException unknown = assertThrows(ConstraintEvaluationException.class,
				() -> ConstraintEvaluatorFactory.getInstance().createEvaluator("OCL"));
		// Refusing the language yields no list of problems, only the message.
		assertNull(unknown.getProblems());
		assertEquals("Unknown constraint language: OCL", unknown.getMessage());
		assertThrows(ConstraintEvaluationException.class, () -> ConstraintEvaluatorFactory.getInstance().createEvaluator(null));
	}

	@Test
	void propertyFiltersOfSuperTypesApply() {
		EClass base = EcoreFactory.eINSTANCE.createEClass();
		base.setName("Base");
		EClass derived = EcoreFactory.eINSTANCE.createEClass();
		derived.setName("Derived");
		// Derived inherits nothing itself; it is matched to the filter only through its supertype
		// Base.
		derived.getESuperTypes().add(base);
		MinimumPriorityFilter filter = new MinimumPriorityFilter();
		CustomPropertyFilterFactory.getInstance().registerFilter("Base", filter);
		assertArrayEquals(new Object[] { filter }, CustomPropertyFilterFactory.getInstance().getCustomPropertyFiltersForType(derived));
		// An unnamed class with no supertypes matches no registered filter and gets an empty
		// array, not null.
		assertEquals(0, CustomPropertyFilterFactory.getInstance().getCustomPropertyFiltersForType(EcoreFactory.eINSTANCE.createEClass()).length);
	}

	@Test
	void viewersFallBackToTheOneForEveryExtensionAndBrowsersDoNot() {
		ModelElementViewerFactory viewers = ModelElementViewerFactory.getInstance();
		// The null key registers the viewer used for extensions that have no viewer of their own,
		// such as "xmi" below.
		viewers.registerViewer(null, DefaultEcoreModelElementViewer.class);
		viewers.registerViewer("graph", DefaultGraphModelElementViewer.class);
		assertEquals(DefaultEcoreModelElementViewer.class, viewers.createViewer("xmi").getClass());
		assertEquals(DefaultGraphModelElementViewer.class, viewers.createViewer("graph").getClass());
		// The factory's label provider for an extension is the same one the viewer it creates for
		// that extension reports.
		assertEquals(viewers.getLabelProvider("xmi"), viewers.createViewer("xmi").getLabelProvider());
		assertNull(ModelElementBrowserFactory.getInstance().getBrowser("xmi"));
	}

}
