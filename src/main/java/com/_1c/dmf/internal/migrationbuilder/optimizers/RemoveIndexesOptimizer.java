/*
 * Removes every non-temporary index present at the configured position from each non-temporary
 * table that is present only at that position. The position is fixed at construction and is never
 * null. Returns an empty set.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Удаляет избыточные индексы таблиц
 */
public class RemoveIndexesOptimizer
	implements IDbSpaceOptimizer
{
	private final DbPosition position;

	public RemoveIndexesOptimizer(DbPosition pPosition)
	{
		// Fails at construction, so optimize never works with a null position.
		Preconditions.checkNotNull(pPosition, "position must not be null");
		position = pPosition;
	}

	@Override
	public Set<IDbTable> optimize(IDbSpace pDbSpace)
	{
		for (IDbTable dbTable : pDbSpace.getTables())
		{
			if (!dbTable.presentOnlyIn(position) || dbTable.isTemporary())
			{
				continue;
			}
			// The indexes are gathered into a list first, so they are not removed from the
			// collection while it is being streamed.
			List<IDbIndex> indexesToDelete =
				dbTable.getIndexes().stream().filter(dbObject -> dbObject.presentIn(position) && !dbObject.isTemporary())
					.collect(Collectors.toList());
			indexesToDelete.forEach(dbTable::removeIndex);

		}

		return ImmutableSet.of();
	}
}
