/*
 * Column object of the db space: it keeps projections per position through DbObject and adds a
 * temporary flag that is fixed when the column is created and reported by isTemporary.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;

/**
 * Implementation of {@link IDbColumn}.
 */
public class DbColumn extends DbObject<IDbColumnProjection> implements IDbColumn {

    private final boolean temporary;

    public DbColumn(DbPosition position, IDbColumnProjection baseProjection, boolean temporary) {
        super(position, baseProjection);
        this.temporary = temporary;
    }

    @Override
    public boolean isTemporary() {
        return temporary;
    }
}
