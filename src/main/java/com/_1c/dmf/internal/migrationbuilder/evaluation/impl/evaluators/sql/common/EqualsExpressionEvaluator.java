package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.evaluation.IEvaluationContext;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.IBooleanExpressionEvaluator;
import com._1c.dmf.model.expressions.EqualsExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SelectTableSource;
import com.google.inject.Inject;

public class EqualsExpressionEvaluator implements
		IBooleanExpressionEvaluator<EqualsExpression, SqlExpression, IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource>>
{
	@Inject
	private IDataTypeMapper dataTypeMapper;

	@Override
	public Class<EqualsExpression> evaluableType()
	{
		return EqualsExpression.class;
	}

	@Override
	public SqlExpression evaluate(EqualsExpression expression,
			IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource> context)
	{
		return dataTypeMapper.getTypesMapping(expression.getLeft().getTypes())
			.stream()
			.<SqlExpression> map(k -> SqlExpressions.eq(context.evaluate(k, expression.getLeft()),
					context.evaluate(k, expression.getRight())))
			.reduce(SqlExpressions::and)
			.orElseThrow();
	}
}
