/*
 * STAND-IN for the tool's constraint language (OCL), which no registry here serves. It evaluates
 * JEXL expressions (Apache Commons JEXL) with "self" bound to the element, whose features are read
 * by name: self.name == 'R1', self.priority > 2.
 */
package org.welmevex.trace.tools.stubs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.welmevex.traceino.core.api.evaluation.EvaluationProblem;
import org.welmevex.traceino.core.api.evaluation.constraint.ConstraintEvaluationException;
import org.welmevex.traceino.core.api.evaluation.constraint.IConstraintEvaluator;
import org.welmevex.traceino.core.api.evaluation.constraint.IExpression;

/**
 * Compiles constraint text once into a strict, non-silent JEXL expression and evaluates it against
 * a map of the element's feature values; only Boolean true passes, and JEXL failures become
 * ConstraintEvaluationException, or false when errors are not reported.
 */
public class JexlConstraintEvaluator implements IConstraintEvaluator {

	public static final String LANGUAGE = "JEXL";

	private static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).create();

	private static class JexlConstraint implements IExpression {

		private final JexlExpression expression;

		JexlConstraint(JexlExpression expression) {
			this.expression = expression;
		}
	}

	@Override
	public IExpression createExpression(EClass context, String text) throws ConstraintEvaluationException {
		try {
			return new JexlConstraint(JEXL.createExpression(text));
		} catch (JexlException e) {
			throw problem(e);
		}
	}

	@Override
	public boolean evaluateExpression(IExpression expression, EObject self, boolean reportErrors) throws ConstraintEvaluationException {
		Map<String, Object> features = new HashMap<String, Object>();
		for (EStructuralFeature feature : self.eClass().getEAllStructuralFeatures()) {
			features.put(feature.getName(), self.eGet(feature));
		}
		MapContext context = new MapContext();
		context.set("self", features);
		try {
			return Boolean.TRUE.equals(((JexlConstraint) expression).expression.evaluate(context));
		} catch (JexlException e) {
			if (reportErrors) {
				throw problem(e);
			}
			return false;
		}
	}

	private static ConstraintEvaluationException problem(JexlException e) {
		return new ConstraintEvaluationException(new EvaluationProblem[] { new EvaluationProblem(e.getMessage()) });
	}

}
