/*
 * Turns a CASE expression into an SQL CASE WHEN for one column kind. Each branch condition, each
 * branch result and the else expression are evaluated through the context with that same kind, so
 * a value stored over several columns gets one CASE per column.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.evaluation.IEvaluationContext;
import com._1c.dmf.internal.migrationbuilder.evaluation.IValueExpressionEvaluator;
import com._1c.dmf.model.expressions.CaseExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SelectTableSource;
import com.google.common.collect.ImmutableList;

public class CaseExpressionEvaluator implements
		IValueExpressionEvaluator<CaseExpression, SqlExpression, IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource>>
{
	@Override
	public Class<CaseExpression> evaluableType()
	{
		return CaseExpression.class;
	}

	@Override
	public SqlExpression evaluate(DataTypeColumnKind columnKind, CaseExpression expression,
			IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource> context)
	{
		// Branch order is kept, so the first true condition still wins in SQL. The else expression
		// is always evaluated, and nested expressions recurse through the context's evaluators.
		return SqlExpressions.caseWhen(
				expression.getWhens()
					.stream()
					.map(w -> SqlExpressions.when(context.evaluateCondition(w.getCondition()),
							context.evaluate(columnKind, w.getResult())))
					.collect(ImmutableList.toImmutableList()),
				context.evaluate(columnKind, expression.getElseExpression()));
	}
}
