/*
 * Names a table by a required identifier that is fixed at construction. Equality stays by
 * identity, so two references to one table name are distinct sources.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * A table by its name.
 */
public class TableReference extends AliasedTableSource {
    private final SqlIdentifier tableName;

    public TableReference(SqlIdentifier tableName) {
        Preconditions.checkNotNull(tableName, "tableName must not be null");
        this.tableName = tableName;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }
}
