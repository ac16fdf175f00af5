/*
 * Builds the equality condition for two model expressions whose values may span several columns.
 * For each chosen column kind it evaluates both sides for that kind, compares them, and joins the
 * comparisons with AND.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.evaluation.IEvaluationContext;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.IBooleanExpressionEvaluator;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.EqualsExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SelectTableSource;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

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

	/**
	 * Compares TYPE where a side has it, REF_TABLE_ID where a side has it and both are references, and the value
	 * columns of the kinds both sides hold; sides that share no kind are never equal
	 */
	@Override
	public SqlExpression evaluate(EqualsExpression expression,
			IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource> context)
	{
		DataTypeList leftTypes = expression.getLeft().getTypes();
		DataTypeList rightTypes = expression.getRight().getTypes();
		if (Collections.disjoint(leftTypes.getKinds(), rightTypes.getKinds()))
		{
			// When the kinds share nothing, the result is the constant condition 0 = 1 and no
			// column is evaluated.
			return SqlExpressions.eq(SqlExpressions.constant(0), SqlExpressions.constant(1));
		}
		List<DataTypeColumnKind> left = dataTypeMapper.getTypesMapping(leftTypes);
		List<DataTypeColumnKind> right = dataTypeMapper.getTypesMapping(rightTypes);
		// The candidate kinds are the union of both mappings with duplicates removed. If left maps
		// to [TYPE, REF_TABLE_ID, REF_ID] and right to [REF_ID], all three kinds are kept. TYPE is
		// always kept, REF_TABLE_ID is kept because both sides have REF_ID, and REF_ID is kept
		// because both sides hold it. The right side's TYPE and REF_TABLE_ID then come from its
		// evaluator's fallback. If no kind survives, orElseThrow throws NoSuchElementException.
		return Stream.concat(left.stream(), right.stream())
			.distinct()
			.filter(k -> k == DataTypeColumnKind.TYPE || left.contains(k) && right.contains(k)
					|| k == DataTypeColumnKind.REF_TABLE_ID && left.contains(DataTypeColumnKind.REF_ID)
							&& right.contains(DataTypeColumnKind.REF_ID))
			.<SqlExpression> map(k -> SqlExpressions.eq(context.evaluate(k, expression.getLeft()),
					context.evaluate(k, expression.getRight())))
			.reduce(SqlExpressions::and)
			.orElseThrow();
	}
}
