package com._1c.dmf.internal.migrationbuilder.dbspace;

/**
 * An index of a db-space table.
 */
public interface IDbIndex extends IDbObject<IDbIndexProjection> {
}
