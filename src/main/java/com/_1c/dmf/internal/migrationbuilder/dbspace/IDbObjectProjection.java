package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

/**
 * What a db-space object is at one position.
 */
public interface IDbObjectProjection {

    SqlIdentifier getName();
}
