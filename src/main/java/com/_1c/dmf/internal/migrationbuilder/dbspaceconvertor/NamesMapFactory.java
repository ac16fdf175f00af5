/*
 * Builds a NamesMap that gives every table, index and column of a db space its name before and
 * after commit. It records each table first, then that table's indexes, then its columns. An
 * object missing on one side gets a placeholder name derived from the other side with a suffix. A
 * source-only index whose before-commit name is shared with a target-only index, and a column
 * existing on the same single side as its table, are each added with one name only.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

public class NamesMapFactory implements INamesMapFactory
{
	@Override
	public NamesMap createNamesMap(IDbSpace space)
	{
		Preconditions.checkNotNull(space, "space must not be null");
		NamesMap.NamesMapBuilder builder = NamesMap.builder();
		for (IDbTable table : space.getTables())
		{
			builder.addName(table, nameBeforeCommit(table), nameAfterCommit(table));
			ImmutableListMultimap<SqlIdentifier, IDbIndex> indexesByNameBeforeCommit =
					Multimaps.index(table.getIndexes(), this::nameBeforeCommit);
			for (IDbIndex dbIndex : table.getIndexes())
			{
				SqlIdentifier indexNameBeforeCommit = nameBeforeCommit(dbIndex);
				// The multimap built above groups indexes by the same before-commit rule, so it
				// finds target-only indexes that would take this source-only index's before-commit
				// name.
				if (dbIndex.presentOnlyInSource()
						&& indexesByNameBeforeCommit.get(indexNameBeforeCommit).stream()
								.anyMatch(IDbObject::presentOnlyInTarget))
				{
					builder.addName(dbIndex, indexNameBeforeCommit);
				}
				else
				{
					builder.addName(dbIndex, indexNameBeforeCommit, nameAfterCommit(dbIndex));
				}
			}
			for (IDbColumn dbColumn : table.getColumns())
			{
				// A column of a one-sided table, existing on that same side, keeps its single real
				// name and gets no before/after pair.
				if (table.presentOnlyInSource() && dbColumn.presentOnlyInSource())
				{
					builder.addName(dbColumn, dbColumn.onSource().getName());
				}
				else if (table.presentOnlyInTarget() && dbColumn.presentOnlyInTarget())
				{
					builder.addName(dbColumn, dbColumn.onTarget().getName());
				}
				else
				{
					builder.addName(dbColumn, nameBeforeCommit(dbColumn), nameAfterCommit(dbColumn));
				}
			}
		}
		return builder.build();
	}

	/**
	 * Source name if present in source, target name if temporary, otherwise the target name plus
	 * _NO; for example a new column AMOUNT becomes AMOUNT_NO before commit.
	 */
	private SqlIdentifier nameBeforeCommit(IDbObject<?> dbObject)
	{
		if (dbObject.presentInSource())
		{
			return dbObject.onSource().getName();
		}
		else if (dbObject.isTemporary())
		{
			return dbObject.onTarget().getName();
		}
		return SqlIdentifier.name(dbObject.onTarget().getName() + "_NO");
	}

	/**
	 * Target name if present in target or temporary, otherwise the source name plus _OO; for
	 * example a dropped table DOCS becomes DOCS_OO after commit.
	 */
	private SqlIdentifier nameAfterCommit(IDbObject<?> dbObject)
	{
		if (dbObject.presentInTarget() || dbObject.isTemporary())
		{
			return dbObject.onTarget().getName();
		}
		return SqlIdentifier.name(dbObject.onSource().getName() + "_OO");
	}

}
