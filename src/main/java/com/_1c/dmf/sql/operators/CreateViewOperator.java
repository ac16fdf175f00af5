/*
 * Describes a view by its name, an ordered list of column names, and the SELECT that defines its
 * rows.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * CREATE VIEW name (columns) AS select.
 */
public class CreateViewOperator extends SqlNode {
    /**
     * Held as a plain String, unlike the SqlIdentifier names of tables and indexes.
     */
    private final String name;
    private final List<SqlIdentifier> columns;
    private final SelectOperator select;

    public CreateViewOperator(String name, List<SqlIdentifier> columns, SelectOperator select) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");
        Preconditions.checkNotNull(select, "select must not be null");
        this.name = name;
        // Copied immutably; nothing checks that the count matches the SELECT's columns, so an
        // empty list is also accepted.
        this.columns = ImmutableList.copyOf(columns);
        this.select = select;
    }

    public String getName() {
        return name;
    }

    public List<SqlIdentifier> getColumns() {
        return columns;
    }

    public SelectOperator getSelect() {
        return select;
    }
}
