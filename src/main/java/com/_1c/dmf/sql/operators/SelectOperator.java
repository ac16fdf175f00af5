/*
 * Represents a query as an immutable value of output columns, a table source, an optional filter
 * and an optional row limit.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlNode;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * SELECT columns FROM table source [WHERE condition] [LIMIT n].
 */
public class SelectOperator extends SqlNode {
    private final List<Assignment> columns;
    private final TableSource from;
    private final SqlExpression where;
    /**
     * Boxed so that null can mean no limit; a non-null value caps the number of rows returned.
     */
    private final Integer limit;

    public SelectOperator(List<Assignment> columns, TableSource from, @Nullable SqlExpression where,
            @Nullable Integer limit) {
        Preconditions.checkNotNull(columns, "columns must not be null");
        Preconditions.checkNotNull(from, "from must not be null");
        // The column list is copied, so later edits to the caller's list cannot change the query.
        this.columns = ImmutableList.copyOf(columns);
        this.from = from;
        this.where = where;
        this.limit = limit;
    }

    public List<Assignment> getColumns() {
        return columns;
    }

    public TableSource getFrom() {
        return from;
    }

    @Nullable
    public SqlExpression getWhere() {
        return where;
    }

    @Nullable
    public Integer getLimit() {
        return limit;
    }

    /**
     * The same query returning at most {@code rows} rows.
     */
    public SelectOperator limit(int rows) {
        // Returns a new operator sharing the same columns, source and condition, so q.limit(10)
        // leaves q unchanged; a zero or negative count is passed through unchecked.
        return new SelectOperator(columns, from, where, rows);
    }
}
