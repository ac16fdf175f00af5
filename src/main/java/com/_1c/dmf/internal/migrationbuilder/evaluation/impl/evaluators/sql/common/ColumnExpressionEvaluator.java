/*
 * Resolves a column of the model to a db column expression on the table reference the context
 * created for that column's row source. If the mapping has no column for the requested kind, it
 * falls back to the context's notStored value.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.evaluation.IValueExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.ColumnExpression;
import com._1c.dmf.model.rowsources.EntityRowSource;
import com._1c.dmf.model.rowsources.LeftJoinRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.sql.SqlExpression;
import com.google.common.collect.Iterables;

public class ColumnExpressionEvaluator implements
		IValueExpressionEvaluator<ColumnExpression, SqlExpression, SqlEvaluationContext>
{
	@Override
	public Class<ColumnExpression> evaluableType()
	{
		return ColumnExpression.class;
	}

	@Override
	public SqlExpression evaluate(DataTypeColumnKind columnKind, ColumnExpression expression,
			SqlEvaluationContext context)
	{
		String name = expression.getColumn();
		RowSource rowSource = expression.getRowSource();
		// This walks down through joins to the leaf that holds the name. The left side wins when
		// its getColumnTypes is non-null, otherwise the right side is taken. For example, with
		// join(A, join(B, C)) and a column only on C, A gives null, B gives null, and C is
		// reached.
		while (rowSource instanceof LeftJoinRowSource join)
		{
			rowSource = join.getLeft().getColumnTypes(name) != null ? join.getLeft() : join.getRight();
		}
		// Throws if the leaf is not a table of this context.
		DbTableReference reference = context.getTableReference(rowSource);
		Object key = name;
		// For an entity, the mapping key is a model object; for a named row source, it stays the
		// name string.
		if (rowSource instanceof EntityRowSource entityRowSource)
		{
			Entity entity = entityRowSource.getEntity();
			// If the entity has a parent named Doc, the column Doc_IDRRef keys on the parent
			// itself. Any other name must match an attribute, or Iterables.find throws
			// NoSuchElementException.
			key = entity.hasParent() && name.equals(entity.getParent().getName() + "_IDRRef") ? entity.getParent()
					: Iterables.find(entity.getAttributes(), a -> a.getName().equals(name));
		}
		IDbColumn column = context.getMapping().getColumn(reference.getDbTable(), key, columnKind);
		return column != null ? new DbColumnExpression(reference, column)
				: context.notStored(columnKind, expression.getTypes());
	}
}
