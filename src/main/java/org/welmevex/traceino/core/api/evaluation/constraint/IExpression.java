package org.welmevex.traceino.core.api.evaluation.constraint;

/**
 * A constraint expression as parsed by an evaluator.
 */
public interface IExpression {

}
