package org.welmevex.traceino.core.api.evaluation.constraint;

import org.welmevex.traceino.core.api.evaluation.EvaluationException;
import org.welmevex.traceino.core.api.evaluation.EvaluationProblem;

/**
 * A constraint that does not parse or evaluate. getProblems is null when only a message is
 * given.
 */
public class ConstraintEvaluationException extends EvaluationException {

	private static final long serialVersionUID = 1L;

	private final EvaluationProblem[] problems;

	public ConstraintEvaluationException(String message) {
		super(message);
		this.problems = null;
	}

	public ConstraintEvaluationException(EvaluationProblem[] problems) {
		super(problems.length > 0 ? problems[0].getProblem() : "");
		this.problems = problems;
	}

	public EvaluationProblem[] getProblems() {
		return problems;
	}

}
