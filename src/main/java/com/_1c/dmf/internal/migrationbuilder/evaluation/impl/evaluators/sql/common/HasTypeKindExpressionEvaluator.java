/*
 * Turns a HasTypeKindExpression into an SQL equality test. The context evaluates the inner
 * expression to its TYPE column. That value is compared with the SQL constant the injected
 * generator gives for the expression's type kind. evaluableType binds this evaluator to
 * HasTypeKindExpression.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlConstantGenerator;
import com._1c.dmf.internal.migrationbuilder.evaluation.IEvaluationContext;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.IBooleanExpressionEvaluator;
import com._1c.dmf.model.expressions.HasTypeKindExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SelectTableSource;
import com.google.inject.Inject;

public class HasTypeKindExpressionEvaluator implements
		IBooleanExpressionEvaluator<HasTypeKindExpression, SqlExpression, IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource>>
{
	/**
	 * Set by Guice field injection; evaluate needs it already injected.
	 */
	@Inject
	private ISqlConstantGenerator constantGenerator;
	
	@Override
	public Class<HasTypeKindExpression> evaluableType()
	{
		return HasTypeKindExpression.class;
	}

	@Override
	public SqlExpression evaluate(HasTypeKindExpression expression,
			IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource> context)
	{
		return SqlExpressions.eq(context.evaluate(DataTypeColumnKind.TYPE, expression.getExpression()), constantGenerator.type(expression.getTypeKind()));
	}
}
