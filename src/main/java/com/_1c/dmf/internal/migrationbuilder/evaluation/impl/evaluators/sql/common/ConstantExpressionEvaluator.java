/*
 * Evaluates a constant for one column kind. The constant's own value is used when that kind is a
 * value column for its types; otherwise the context's notStored value is used.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.evaluation.IValueExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.model.expressions.ConstantExpression;
import com._1c.dmf.sql.SqlExpression;
import com.google.inject.Inject;

public class ConstantExpressionEvaluator implements
		IValueExpressionEvaluator<ConstantExpression, SqlExpression, SqlEvaluationContext>
{
	@Inject
	private IDataTypeMapper dataTypeMapper;

	@Override
	public Class<ConstantExpression> evaluableType()
	{
		return ConstantExpression.class;
	}

	@Override
	public SqlExpression evaluate(DataTypeColumnKind columnKind, ConstantExpression expression,
			SqlEvaluationContext context)
	{
		// TYPE and REF_TABLE_ID describe a value's kind and referenced table, not the value
		// itself, so they always go to notStored. For a single kind or a single entity, that gives
		// the type constant or ref code. Any other kind missing from the mapping of the constant's
		// types gets a null constant.
		boolean holdsValue = columnKind != DataTypeColumnKind.TYPE && columnKind != DataTypeColumnKind.REF_TABLE_ID
				&& dataTypeMapper.getTypesMapping(expression.getTypes()).contains(columnKind);
		return holdsValue ? context.constant(columnKind, expression.getTypes(), expression.getValue())
				: context.notStored(columnKind, expression.getTypes());
	}
}
