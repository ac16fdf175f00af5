package com._1c.dmf.internal.migrationbuilder.dbspace;

/**
 * A table at one position.
 */
public interface IDbTableProjection extends IDbObjectProjection {

    /**
     * Whether the table is local (its entity is not global).
     */
    boolean isLocal();
}
