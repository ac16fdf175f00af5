package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sql.SqlExpression;

/**
 * Checks that an SQL expression reads only one db table.
 */
public class UsedTablesCollector
	extends SpecialSqlAggregator<Boolean>
{
	private final IDbTable table;

	private UsedTablesCollector(IDbTable pTable)
	{
		super(true, (a, b) -> a && b);
		table = pTable;
	}

	/**
	 * Check if every db table reference of the expression is on the table
	 */
	public static boolean checkUsedTables(SqlExpression pExpression, IDbTable pTable)
	{
		return new UsedTablesCollector(pTable).visit(pExpression);
	}

	@Override
	protected Boolean visitDbTableReference(IDbTable pDbTable)
	{
		return pDbTable.equals(table);
	}
}
