package org.welmevex.traceino.core.api.evaluation.constraint;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Parses and evaluates the constraints of one language. A syntax error throws; an evaluation
 * error throws only when reportErrors is set, and is false otherwise. A non-boolean result is
 * false.
 */
public interface IConstraintEvaluator {

	IExpression createExpression(EClass context, String text) throws ConstraintEvaluationException;

	boolean evaluateExpression(IExpression expression, EObject self, boolean reportErrors) throws ConstraintEvaluationException;

}
