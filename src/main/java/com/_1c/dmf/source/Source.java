package com._1c.dmf.source;

import com._1c.dmf.sql.operators.SelectOperator;
import com.google.common.base.Preconditions;

/**
 * A query over the source database whose rows are processed in the program.
 */
public class Source {
    private final SelectOperator query;

    public Source(SelectOperator query) {
        Preconditions.checkNotNull(query, "query must not be null");
        this.query = query;
    }

    public SelectOperator getQuery() {
        return query;
    }
}
