package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Chooses the names of db-space objects before and after the commit.
 */
public interface INamesMapFactory {

    NamesMap createNamesMap(IDbSpace space);
}
