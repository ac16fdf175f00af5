/*
 * Removes column-less transfers from the db space. A column-less transfer that is not intra-table
 * aborts the build with a MigrationBuilderException naming its target table. Always returns an
 * empty set.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.IDbSpaceOptimizer;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class EmptyDbTransfersOptimizer implements IDbSpaceOptimizer
{
	@Override
	public Set<IDbTable> optimize(IDbSpace dbSpace)
	{
		List<IDbTransfer> emptyTransfers = Lists.newArrayList();
		for (IDbTransfer transfer : dbSpace.getTransfers())
		{
			if (transfer.getColumns().isEmpty())
			{
				if (!transfer.isIntraTable())
				{
					throw new MigrationBuilderException(
							IMessagesList.Messages.transfer_for_table_has_no_columns(transfer.getTargetTable()));
				}
				
				emptyTransfers.add(transfer);
			}
		}
		
		// Removal waits until after the loop, so the transfer collection is not changed while it
		// is being iterated.
		emptyTransfers.forEach(dbSpace::remove);
		
		return ImmutableSet.of();
	}

}
