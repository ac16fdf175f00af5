/*
 * Goes through every non-temporary table present only at the configured position. For each of its
 * non-temporary columns present there, it deletes the projection at that position. The db space is
 * changed in place, and an empty set is always returned.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DeleteColumnsProjectionsOptimizer implements IDbSpaceOptimizer
{
	private final DbPosition position;
	
	public DeleteColumnsProjectionsOptimizer(DbPosition position)
	{
		Preconditions.checkNotNull(position, "position must not be null");
		this.position = position;
	}

	@Override
	public Set<IDbTable> optimize(IDbSpace dbSpace)
	{
		dbSpace.getTables().stream()
		.filter(t->t.presentOnlyIn(position) && !t.isTemporary())
		.flatMap(t->t.getColumns().stream())
		.filter(c->c.presentIn(position) && !c.isTemporary())
		.forEach(c->c.deleteProjection(position));
		return ImmutableSet.of();
	}

}
