/*
 * Index object of the db space: DbObject supplies its projections per position, and isTemporary
 * answers false for every index, unlike columns, whose flag is set per object.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;

/**
 * Implementation of {@link IDbIndex}; indexes are never temporary.
 */
public class DbIndex extends DbObject<IDbIndexProjection> implements IDbIndex {

    public DbIndex(DbPosition position, IDbIndexProjection baseProjection) {
        super(position, baseProjection);
    }

    @Override
    public boolean isTemporary() {
        return false;
    }
}
