/*
 * Lazily created single registry that maps constraint language names to evaluator classes and
 * keeps them in registration order. createEvaluator makes a new instance through the class's
 * no-argument constructor on every call.
 */
package org.welmevex.traceino.core.api.evaluation.constraint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Creates evaluators for the registered constraint languages.
 */
public class ConstraintEvaluatorFactory {

	private static ConstraintEvaluatorFactory _instance;

	private final Map<String, Class<? extends IConstraintEvaluator>> evaluators = new LinkedHashMap<String, Class<? extends IConstraintEvaluator>>();

	public static ConstraintEvaluatorFactory getInstance() {
		if (_instance == null) {
			_instance = new ConstraintEvaluatorFactory();
		}
		return _instance;
	}

	/**
	 * The languages in registration order.
	 */
	public Set<String> getAvailableLanguages() {
		// A live view of the map's keys; registering a language again replaces its class but keeps
		// its place in the order.
		return evaluators.keySet();
	}

	public void registerEvaluator(String language, Class<? extends IConstraintEvaluator> evaluatorClass) {
		evaluators.put(language, evaluatorClass);
	}

	public IConstraintEvaluator createEvaluator(String language) throws ConstraintEvaluationException {
		Class<? extends IConstraintEvaluator> evaluatorClass = evaluators.get(language);
		// An unregistered language is reported through the checked exception, never as a null
		// result.
		if (evaluatorClass == null) {
			throw new ConstraintEvaluationException("Unknown constraint language: " + language);
		}
		try {
			return evaluatorClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Covers a class with no no-argument constructor, one that cannot be accessed or
			// instantiated, and a constructor that throws.
			throw new ConstraintEvaluationException("Cannot create evaluator for " + language + ": " + e);
		}
	}

}
