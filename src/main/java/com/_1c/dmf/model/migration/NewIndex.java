/*
 * Describes an index to build: its name, its table, whether it is unique, its ordered key columns
 * and an optional index tablespace, all fixed at creation by the newIndex factory.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An index to create.
 */
public final class NewIndex {
    private final SqlIdentifier name;
    private final SqlIdentifier tableName;
    private final boolean unique;
    private final List<SqlIdentifier> columns;
    /**
     * Null when no tablespace is given.
     */
    private final String indexTableSpace;

    private NewIndex(SqlIdentifier name, SqlIdentifier tableName, boolean unique, List<SqlIdentifier> columns,
            String indexTableSpace) {
        this.name = name;
        this.tableName = tableName;
        this.unique = unique;
        this.columns = columns;
        this.indexTableSpace = indexTableSpace;
    }

    public static NewIndex newIndex(SqlIdentifier name, SqlIdentifier tableName, boolean unique,
            List<SqlIdentifier> columns, @Nullable String indexTableSpace) {
        // The columns are copied in order, so a null list or a null element throws
        // NullPointerException; the tablespace may be null, and the other values are stored
        // unchecked.
        return new NewIndex(name, tableName, unique, ImmutableList.copyOf(columns), indexTableSpace);
    }

    public SqlIdentifier getName() {
        return name;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<SqlIdentifier> getColumns() {
        return columns;
    }

    @Nullable
    public String getIndexTableSpace() {
        return indexTableSpace;
    }
}
