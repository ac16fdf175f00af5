/*
 * Describes a table as its name and its ordered column list, the form in which schema
 * introspection reports tables.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * CREATE TABLE name (columns).
 */
public class CreateTableOperator extends SqlNode {
    private final SqlIdentifier tableName;
    private final List<Column> columns;

    public CreateTableOperator(SqlIdentifier tableName, List<Column> columns) {
        Preconditions.checkNotNull(tableName, "tableName must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");
        this.tableName = tableName;
        // Copied to an immutable list so the column order is fixed and later edits to the caller's
        // list have no effect; null columns throw, and an empty list passes.
        this.columns = ImmutableList.copyOf(columns);
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
