package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.operators.AliasedTableSource;
import com.google.common.base.Preconditions;

/**
 * A table source on a db-space table; each reference is a table source of its own (identity equality).
 */
public class DbTableReference extends AliasedTableSource {
    private final IDbTable dbTable;

    public DbTableReference(IDbTable dbTable) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");

        this.dbTable = dbTable;
    }

    public IDbTable getDbTable() {
        return dbTable;
    }
}
