package com._1c.dmf.internal.migrationbuilder.dbspace;

/**
 * A column of a db-space table.
 */
public interface IDbColumn extends IDbObject<IDbColumnProjection> {
}
