/*
 * Turns an IsRefToExpression into an SQL test on the reference-table id of the inner expression,
 * evaluated through the context as its REF_TABLE_ID column. Each referenced table is mapped to a
 * ref code by the context and then to an SQL constant by the injected generator.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlConstantGenerator;
import com._1c.dmf.internal.migrationbuilder.evaluation.IEvaluationContext;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.IBooleanExpressionEvaluator;
import com._1c.dmf.model.expressions.IsRefToExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SelectTableSource;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

public class IsRefToExpressionEvaluator implements
		IBooleanExpressionEvaluator<IsRefToExpression, SqlExpression, IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource>>
{

	@Inject
	private ISqlConstantGenerator constantGenerator;
	
	@Override
	public Class<IsRefToExpression> evaluableType()
	{
		return IsRefToExpression.class;
	}

	@Override
	public SqlExpression evaluate(IsRefToExpression expression,
			IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource> context)
	{
		expression.getExpression().getTypes().getSingleType();
		
		SqlExpression testExpression = context.evaluate(DataTypeColumnKind.REF_TABLE_ID, expression.getExpression());
        // One ref table gives an equality such as id = code; several give an IN test over all
        // their codes.
        if (expression.getRefTables().size() == 1)
        {
            return SqlExpressions.eq(testExpression,
                    constantGenerator.refCode(context.getRefCode(Iterables.getOnlyElement(expression.getRefTables()))));
        }
        else
        {
            // The codes are collected into an ImmutableSet, so duplicate codes appear once in the
            // IN list.
            return SqlExpressions.in(testExpression,
            		ImmutableSet.copyOf(expression.getRefTables().stream().map(rt -> constantGenerator.refCode(context.getRefCode(rt))).iterator()));
        }
	}

}
