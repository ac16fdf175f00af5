/*
 * For each transfer with an SQL row source, follows the join chain down its left side to the
 * leftmost table reference. For every inner join on the way, it reads the equalities in the join
 * condition, joined only through AND. When one side reads only that leftmost table and the other
 * side does not, the other side is mapped to it. Every column expression of the transfer is then
 * cloned by Replacer, which puts the mapped side in place of each matching subexpression. Returns
 * an empty set.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.operators.JoinedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Если условие внутреннего соединения содержит выражение <таблица1>.кол = <таблица2>.кол, то в загружаемых выражениях
 * SQL-выражение <таблица2>.кол заменяется на <таблица1>.кол.
 */
public class SimplifyJoinedExpressionsOptimizer
	implements IDbSpaceOptimizer
{

	@Override
	public Set<IDbTable> optimize(IDbSpace pDbSpace)
	{
		for (IDbTransfer dbTransfer : pDbSpace.getTransfers())
		{
			if (!dbTransfer.hasSqlRowSource())
			{
				continue;
			}
			Map<SqlExpression, SqlExpression> equivalentExpressions = Maps.newHashMap();

			findEquivalentExpression(dbTransfer.getSqlRowSource(), equivalentExpressions);
			// If no equality was found, the transfer's expressions are left as they are.
			if (equivalentExpressions.isEmpty())
			{
				continue;
			}
			Replacer replacer = new Replacer(equivalentExpressions);
			// Only columns with an SQL expression are rewritten, and setColumnExpression stores
			// the rewritten clone.
			dbTransfer.getColumns().stream().filter(dbTransfer::hasSqlExpression)
				.forEach(column -> dbTransfer.setColumnExpression(column,
					replacer.visit(dbTransfer.getColumnExpression(column))));
		}

		return ImmutableSet.of();
	}

	/**
	 * Returns the leftmost table reference of a left-nested join chain, or null when the source is
	 * not a join. Example: for (A JOIN B) JOIN C, the inner call returns A, and the conditions of
	 * both joins are checked against A.
	 */
	private DbTableReference findEquivalentExpression(
		TableSource pTableSource,
		Map<SqlExpression, SqlExpression> pEquivalentExpressions)
	{
		if (pTableSource instanceof JoinedTable)
		{
			JoinedTable joinedTable = (JoinedTable) pTableSource;
			DbTableReference dbTableReference = joinedTable.getLeftSource() instanceof DbTableReference
				 ? (DbTableReference) joinedTable.getLeftSource()
				 : findEquivalentExpression(joinedTable.getLeftSource(), pEquivalentExpressions);
			// Outer joins are skipped, because their equalities do not hold for unmatched rows.
			if (dbTableReference != null && joinedTable.getJoinType() == JoinedTable.JoinType.INNER)
			{
				findEquivalentExpression(joinedTable.getJoinCondition(), new OnlyTableChecker(dbTableReference),
					pEquivalentExpressions);
			}
			return dbTableReference;
		}

		return null;
	}

	private void findEquivalentExpression(SqlExpression pSqlExpression, OnlyTableChecker pOnlyTableChecker,
		Map<SqlExpression, SqlExpression> pEquivalentExpressions)
	{
		// Only a bare equality or an AND is examined; any other operator adds nothing.
		if (pSqlExpression instanceof EqSqlExpression)
		{
			// только eq в условии
			SqlExpression left = ((EqSqlExpression) pSqlExpression).getLeft();
			SqlExpression right = ((EqSqlExpression) pSqlExpression).getRight();
			boolean onlyLeft = pOnlyTableChecker.visit(left);
			boolean onlyRight = pOnlyTableChecker.visit(right);
			// Example: with A as the anchor, A.id = B.a_id maps B.a_id to A.id, while B.x = 5 maps
			// B.x to 5, because a constant has no table reference and so passes the check. If both
			// sides or neither side pass, nothing is added, and a later equality on the same key
			// overwrites an earlier one.
			if (onlyLeft && !onlyRight)
			{
				pEquivalentExpressions.put(right, left);
			}
			else if (!onlyLeft && onlyRight)
			{
				pEquivalentExpressions.put(left, right);
			}
		}
		else if (pSqlExpression instanceof AndSqlExpression)
		{	// только and в условии
			AndSqlExpression andSqlExpression = (AndSqlExpression) pSqlExpression;
			findEquivalentExpression(andSqlExpression.getLeft(), pOnlyTableChecker, pEquivalentExpressions);
			findEquivalentExpression(andSqlExpression.getRight(), pOnlyTableChecker, pEquivalentExpressions);
		}
	}

	private static class OnlyTableChecker
		extends SpecialSqlAggregator<Boolean>
	{
		private final DbTableReference checkedTable;

		OnlyTableChecker(DbTableReference pCheckedTable)
		{
			// Starts from true and combines with AND, so an expression with no table reference
			// also passes.
			super(true, (a, b) -> a && b);
			checkedTable = pCheckedTable;
		}

		@Override
		public Boolean visit(@Nullable TableSource pTableSource)
		{
			if (pTableSource instanceof DbTableReference)
			{
				// A table reference passes only if it equals the anchor reference.
				return checkedTable.equals(pTableSource);
			}

			return super.visit(pTableSource);
		}
	}

	private static class Replacer
		extends SpecialCloneSqlVisitor
	{
		final Map<SqlExpression, SqlExpression> replacementMap;

		Replacer(Map<SqlExpression, SqlExpression> pReplacementMap)
		{
			replacementMap = pReplacementMap;
		}

		@Override
		public SqlExpression visit(@Nullable SqlExpression pSqlExpression)
		{
			// Whole subexpressions are looked up before descending, so a match is replaced as a
			// unit, and the stored replacement is returned as it is, without being visited or
			// cloned.
			if (replacementMap.containsKey(pSqlExpression))
			{
				return replacementMap.get(pSqlExpression);
			}
			return super.visit(pSqlExpression);
		}

		@Override
		public TableSource visit(@Nullable TableSource pTableSource)
		{
			// Table references are returned as they are, not cloned.
			if (pTableSource instanceof DbTableReference)
			{
				return pTableSource;
			}
			return super.visit(pTableSource);
		}
	}
}
