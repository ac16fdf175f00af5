package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.model.expressions.Expression;

/**
 * Evaluates changes-model expressions over one row source to values T, conditions B and row sources S
 */
public interface IEvaluationContext<T, B, S>
{
	T evaluate(DataTypeColumnKind columnKind, Expression expression);

	B evaluateCondition(Expression condition);

	/**
	 * The reference code of a source model entity
	 */
	int getRefCode(String entity);
}
