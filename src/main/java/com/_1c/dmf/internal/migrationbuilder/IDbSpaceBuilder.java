package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Builds part of the db space
 */
public interface IDbSpaceBuilder
{
	void build(IDbSpace dbSpace, IChangesModelMapping mapping);
}
