/*
 * Runs a BaseSqlAggregator over the query of a Source and returns the aggregator's result.
 */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.Source;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Aggregates the query of a {@link Source} with an SQL aggregator.
 */
public class SqlSourceAggregator<T> {
    private final BaseSqlAggregator<T> sqlAggregator;

    public SqlSourceAggregator(BaseSqlAggregator<T> sqlAggregator) {
        Preconditions.checkNotNull(sqlAggregator, "sqlAggregator must not be null");
        this.sqlAggregator = sqlAggregator;
    }

    public T visit(@Nullable Source source) {
        // A null source is passed on as a null query, so the aggregator's own null handling
        // decides the result.
        return sqlAggregator.visit(source == null ? null : source.getQuery());
    }
}
