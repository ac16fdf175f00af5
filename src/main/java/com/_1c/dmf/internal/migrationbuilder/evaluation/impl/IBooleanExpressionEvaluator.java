/*
 * Condition counterpart of the value evaluator contract: evaluableType keys it in the context's
 * condition map, and evaluate needs no column kind.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl;

import com._1c.dmf.internal.migrationbuilder.evaluation.IEvaluationContext;
import com._1c.dmf.model.expressions.Expression;

/**
 * Evaluates conditions of one expression class
 */
public interface IBooleanExpressionEvaluator<E extends Expression, B, C extends IEvaluationContext<?, B, ?>>
{
	Class<E> evaluableType();

	B evaluate(E expression, C context);
}
