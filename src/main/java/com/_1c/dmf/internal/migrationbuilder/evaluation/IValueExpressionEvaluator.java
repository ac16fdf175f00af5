/*
 * Value evaluator contract: evaluableType is the key under which the context finds this evaluator,
 * and evaluate gives the value for one column kind.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.model.expressions.Expression;

/**
 * Evaluates values of one expression class
 */
public interface IValueExpressionEvaluator<E extends Expression, T, C extends IEvaluationContext<T, ?, ?>>
{
	Class<E> evaluableType();

	T evaluate(DataTypeColumnKind columnKind, E expression, C context);
}
