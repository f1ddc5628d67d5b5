/*
 * Immutable holder for the text of one evaluation problem.
 */
package org.welmevex.traceino.core.api.evaluation;

public class EvaluationProblem {

	private final String problem;

	public EvaluationProblem(String problem) {
		this.problem = problem;
	}

	public String getProblem() {
		return problem;
	}

}
