/*
 * Describes an index as an immutable value: its name, the table it covers, uniqueness and
 * clustering flags, and an ordered list of column names. No equals is defined, so index
 * descriptions compare by identity.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * CREATE [UNIQUE] [CLUSTERED] INDEX name ON table (columns).
 */
public class CreateIndexOperator extends SqlNode {
    private final SqlIdentifier indexName;
    private final SqlIdentifier tableName;
    /**
     * When true, no two rows may share the same combination of values in the listed columns.
     */
    private final boolean unique;
    private final boolean clustered;
    private final List<SqlIdentifier> columns;

    public CreateIndexOperator(SqlIdentifier indexName, SqlIdentifier tableName, boolean unique, boolean clustered,
            List<SqlIdentifier> columns) {
        Preconditions.checkNotNull(indexName, "indexName must not be null");
        Preconditions.checkNotNull(tableName, "tableName must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");
        this.indexName = indexName;
        this.tableName = tableName;
        this.unique = unique;
        this.clustered = clustered;
        // Column order is kept because it sets the key order; the copy isolates the index from
        // later edits to the caller's list, null entries throw, and an empty list is not rejected.
        this.columns = ImmutableList.copyOf(columns);
    }

    public SqlIdentifier getIndexName() {
        return indexName;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isClustered() {
        return clustered;
    }

    public List<SqlIdentifier> getColumns() {
        return columns;
    }
}
