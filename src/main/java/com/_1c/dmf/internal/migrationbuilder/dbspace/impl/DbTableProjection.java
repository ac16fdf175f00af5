/*
 * Table projection with a non-null name and a local flag, both fixed at construction. It has no
 * setters, so changing either one means replacing the projection at its position.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * Implementation of {@link IDbTableProjection}.
 */
public class DbTableProjection implements IDbTableProjection {
    private final SqlIdentifier name;
    private final boolean local;

    public DbTableProjection(SqlIdentifier name, boolean local) {
        Preconditions.checkNotNull(name, "name must not be null");

        this.name = name;
        this.local = local;
    }

    @Override
    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public boolean isLocal() {
        return local;
    }
}
